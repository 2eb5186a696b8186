/*
 * Span element pairing a field name with a value. It is serialized as "_f" and "_v", and its
 * display form is SpanText(field:value).
 */
package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONObject;

public class SpanText extends Span {

	private String field;
	private Object value;

	SpanText() {
	}

	public SpanText(String field, Object value) {
		super();
		this.field = field;
		this.value = value;
	}

	@Override
	protected String toNormalString() {
		return "SpanText(" + field + ":" + value + ")";
	}

	public String getField() {
		return field;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public void serialize(JSONObject output) {
		super.serialize(output);
		output.put("_f", field);
		output.put("_v", value);
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		this.field = input.getString("_f");
		// The value keeps whatever type fastjson parsed, so a JSON number comes back as a number
		// rather than a string.
		this.value = input.get("_v");
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return ElementSerializeType.SPANTEXT;
	}
	
}
