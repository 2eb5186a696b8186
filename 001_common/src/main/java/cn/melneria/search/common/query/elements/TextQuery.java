/*
 * Text query on one field that holds any number of values. getValueExpr supplies the value part
 * that FieldQuery.toString places after "field:", and the values are carried in the JSON under
 * "vs".
 */
package cn.melneria.search.common.query.elements;

import cn.melneria.search.common.util.QueryUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * Plain text on a field; the text is analyzed by the field. Several values are OR'd.
 */
public class TextQuery extends FieldQuery {

	private Object[] values;

	/**
	 * @see SerializeUtil
	 */
	TextQuery() {
	}

	public TextQuery(String field, Object... values) {
		super(field);
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}

	@Override
	protected String getValueExpr() {
		// With no values, whether null or empty, it falls back to "*", the same match-any form as
		// a bare FieldQuery.
		if (ArrayUtils.isEmpty(values)) {
			return "*";
		}
		if (values.length == 1) {
			// A single value is escaped so that query syntax inside it is taken literally: a:b
			// becomes a\:b.
			return QueryUtil.escapeQStr(values[0].toString());
		}
		return InQuery.orExpr(Arrays.asList(values));
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return ElementSerializeType.TEXT;
	}

	@Override
	public void serialize(JSONObject output) {
		super.serialize(output);
		if (ArrayUtils.isNotEmpty(values)) {
			JSONArray arr = new JSONArray();
			for (Object v : values) {
				arr.add(v);
			}
			output.put("vs", arr);
		}
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		JSONArray arr = input.getJSONArray("vs");
		if (arr != null) {
			// Without "vs" the values stay null, and getValueExpr then prints "*".
			values = arr.toArray();
		}
	}
}
