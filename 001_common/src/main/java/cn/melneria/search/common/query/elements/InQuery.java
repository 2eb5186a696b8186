/*
 * Field query whose value expression lists several values, each escaped, joined by OR inside
 * parentheses, or "*" when there are none. The values travel through JSON as the array "vs". The
 * field part is handled by FieldQuery.
 */
package cn.melneria.search.common.query.elements;

import cn.melneria.search.common.util.QueryUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class InQuery extends FieldQuery {

	private List<Object> values;

	/**
	 * @see SerializeUtil
	 */
	InQuery(){ }
	
	public InQuery(String field) {
		super(field);
	}

	public InQuery(String field, Object... values) {
		this(field);
		this.values = new LinkedList<Object>();
		// Copies the array as given, nulls included, unlike addValue, which drops nulls.
		CollectionUtils.addAll(this.values, values);
	}

	public InQuery(String field, Collection values) {
		this(field);
		this.values = new LinkedList<Object>();
		// The collection is copied through its iterator, so later changes to the caller's
		// collection do not reach this query.
		CollectionUtils.addAll(this.values, values.iterator());
	}

	public void addValue(Object value) {
		if (value == null)
			return;
		if (values == null) {
			values = new LinkedList<Object>();
		}
		values.add(value);
	}

	public List<Object> getValues() {
		return values;
	}

	@Override
	protected String getValueExpr() {
		if (CollectionUtils.isEmpty(values)) {
			return "*";
		}
		// For values 1 and 2 the result is "(" + escaped "1" + " OR " + escaped "2" + ")", with
		// each value passed through QueryUtil.escapeQStr.
		return orExpr(values);
	}

	/**
	 * The values, each escaped, joined with OR inside parentheses.
	 */
	static String orExpr(Collection<?> values) {
		StringBuilder sb = new StringBuilder("(");
		boolean first = true;
		for (Object obj : values) {
			if (!first)
				sb.append(" OR ");
			// obj.toString() is called on each value, so every value must be non-null.
			sb.append(QueryUtil.escapeQStr(obj.toString()));
			first = false;
		}
		sb.append(")");
		return sb.toString();
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return ElementSerializeType.IN;
	}

	@Override
	public void serialize(JSONObject output) {
		super.serialize(output);
		// "vs" is left out when there are no values. Deserialize then finds no array and leaves
		// values null, which getValueExpr renders as "*", the same as an empty list.
		if(CollectionUtils.isNotEmpty(this.values)){
			JSONArray arr = new JSONArray();
			for (Object object : values) {
				arr.add(object);
			}
			output.put("vs", arr);
		}
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		JSONArray arr = input.getJSONArray("vs");
		if(CollectionUtils.isNotEmpty(arr)){
			for (Object object : arr) {
				// Entries go through addValue, so null entries in the array are dropped.
				addValue(object);
			}
		}
	}
	
}
