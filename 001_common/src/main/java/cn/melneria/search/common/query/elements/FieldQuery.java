package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONObject;

/**
 * A query on one field, printed as "field:value". On its own it matches any value of the field
 * (MATCH_ALL, "field:*", or "*:*" without a field) or the empty value (MATCH_EMPTY, 'field:""');
 * subclasses give the value through getValueExpr.
 */
public class FieldQuery extends Element {

	private String key;
	private ElementSerializeType matchType = ElementSerializeType.MATCH_ALL;

	public FieldQuery() {
	}

	public FieldQuery(String field) {
		this.key = field;
	}

	public static FieldQuery newMatchFieldQ(String field) {
		return new FieldQuery(field);
	}

	public static FieldQuery newMatchEmptyFieldQ(String field) {
		FieldQuery q = new FieldQuery(field);
		q.matchType = ElementSerializeType.MATCH_EMPTY;
		return q;
	}

	public String getKey() {
		return key;
	}

	protected String getValueExpr() {
		return matchType == ElementSerializeType.MATCH_EMPTY ? "\"\"" : "*";
	}

	@Override
	public String toString(boolean forQuery) {
		String boost = getBoostString();
		return (key == null ? "*" : key) + ":" + getValueExpr() + (boost == null ? "" : "^" + boost);
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return matchType;
	}

	@Override
	public void serialize(JSONObject output) {
		super.serialize(output);
		if (key != null) {
			output.put("_f", key);
		}
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		this.key = input.getString("_f");
	}
}
