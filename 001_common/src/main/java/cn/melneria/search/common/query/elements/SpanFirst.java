/*
 * Span element holding an int position and one inner span, serialized as "pos" and a nested JSON
 * object "span" through SerializeUtil.
 */
package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONObject;

public class SpanFirst extends Span {

	private int pos;
	private Span span;

	SpanFirst() {
	}

	public SpanFirst(int pos, Span span) {
		this.pos = pos;
		this.span = span;
	}

	public int getPos() {
		return pos;
	}

	public Span getSpan() {
		return span;
	}

	@Override
	public void serialize(JSONObject output) {
		super.serialize(output);
		output.put("pos", pos);
		output.put("span", SerializeUtil.serializeAsJson(span));
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		// fastjson's getIntValue reads a missing "pos" as 0.
		this.pos = input.getIntValue("pos");
		JSONObject span = input.getJSONObject("span");
		if(span == null)throw new IllegalArgumentException("Span can't be null");
		// The nested object must decode to a Span; any other element kind, such as a Tree, makes
		// the cast throw ClassCastException.
		this.span = Span.class.cast(SerializeUtil.deserialize(span));
	}

	@Override
	protected String toNormalString() {
		return "SpanFisrt("+span+","+pos+")";
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return ElementSerializeType.SPANFIRST;
	}

}
