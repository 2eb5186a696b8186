/*
 * Element holding a value, an insertion-ordered map from field names to Float weights, and an
 * ExpandType of DISJUNCTION or BOOLEAN. The parts are written as "_v", "_fs" and "_et". Serialize
 * and deserialize both refuse an empty field map. As a SerializeOnlyElement it has no query-string
 * form.
 */
package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ExpandQuery extends SerializeOnlyElement {

	private Map<String,Float> expandFields;
	private Object value;
	private ExpandType expandType;
	
	/**
	 * @see SerializeUtil
	 */
	ExpandQuery(){}

	public ExpandQuery(Object value,ExpandType expandType) {
		super();
		this.value = value;
		this.expandType = expandType;
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return ElementSerializeType.EXPAND;
	}

	@Override
	protected String toNormalString() {
		// With fields {title=2.0} and value x, the result is "{title=2.0}:x"; with no fields
		// added, it is "null:x".
		return String.valueOf(expandFields+":"+value);
	}
	
	public Map<String, Float> getExpandFields() {
		return expandFields;
	}

	/**
	 * Adding a field that is already present replaces its weight but keeps its original position.
	 */
	public void addField(String field,Float bst) {
		if(expandFields == null){
			expandFields = new LinkedHashMap<>();
		}
		expandFields.put(field, bst);
	}

	public ExpandType getExpandType() {
		return expandType;
	}

	public Object getValue() {
		return value;
	}
	
	@Override
	public void serialize(JSONObject output) {
		// The check runs before super.serialize, so nothing is written to the output when it
		// fails.
		if(MapUtils.isEmpty(expandFields))throw new IllegalStateException("expandFields can't be empty");
		super.serialize(output);
		output.put("_et", expandType);
		output.put("_v", value);
		output.put("_fs", expandFields);
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		// A missing "_et" makes Enum.valueOf throw NullPointerException, and an unknown name makes
		// it throw IllegalArgumentException.
		expandType = ExpandType.valueOf(input.getString("_et"));
		// The value stays whatever type fastjson parsed, such as a number or a string.
		value = input.get("_v");
		JSONObject fields = input.getJSONObject("_fs");
		if(MapUtils.isEmpty(fields))throw new IllegalStateException("expandFields can't be empty");
		for (String f : fields.keySet()) {
			addField(f, fields.getFloat(f));
		}
	}

	public static enum ExpandType{
		DISJUNCTION,BOOLEAN
	}
	
}
