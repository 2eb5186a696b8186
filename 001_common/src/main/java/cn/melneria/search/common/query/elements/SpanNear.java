/*
 * Span element grouping child spans with a slop and an in-order flag. The children are written as
 * the JSON array "spans" next to "order" and "slop", each through SerializeUtil, and read back in
 * the same order. An empty child list is refused in both directions.
 */
package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class SpanNear extends Span {

	private boolean inOrder;
	private int slop;
	private List<Span> spans;

	SpanNear() {
	}

	public SpanNear(boolean inOrder, int slop) {
		super();
		this.inOrder = inOrder;
		this.slop = slop;
	}

	/**
	 * The list is created on the first add, so getSpans returns null until a span is added.
	 */
	public void addSpan(Span span) {
		if (spans == null) {
			spans = new LinkedList<Span>();
		}
		spans.add(span);
	}

	public List<Span> getSpans() {
		return spans;
	}

	public int getSlop() {
		return slop;
	}

	public boolean isInOrder() {
		return inOrder;
	}

	@Override
	protected String toNormalString() {
		return "SpanNear(" + spans + "," + slop + "," + inOrder + ")";
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return ElementSerializeType.SPANNEAR;
	}

	@Override
	public void serialize(JSONObject output) {
		// The check runs before super.serialize, so the output is left untouched when it fails.
		if (CollectionUtils.isEmpty(spans))
			throw new IllegalStateException("Spans can't be empty");
		super.serialize(output);
		output.put("order", inOrder);
		output.put("slop", slop);
		JSONArray arr = new JSONArray(spans.size());
		for (Span s : spans) {
			arr.add(SerializeUtil.serializeAsJson(s));
		}
		output.put("spans", arr);
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		JSONArray arr = input.getJSONArray("spans");
		if (CollectionUtils.isEmpty(arr))
			throw new IllegalStateException("Spans can't be empty");
		// A missing "order" reads as false and a missing "slop" reads as 0, following fastjson's
		// primitive getters.
		this.inOrder = input.getBooleanValue("order");
		this.slop = input.getIntValue("slop");
		for (int i = 0; i < arr.size(); i++) {
			// Each child must decode to a Span subclass; anything else makes the cast throw
			// ClassCastException.
			addSpan((Span) SerializeUtil.deserialize(arr.getJSONObject(i)));
		}
	}

}
