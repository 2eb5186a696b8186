package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONObject;

/**
 * A range on a field, "field:[low TO up]"; a null end prints "*" (open), an excluded end uses
 * "{" or "}". Both ends are included unless the JSON says otherwise.
 */
public class Range extends FieldQuery {

	private Object low;
	private Object up;
	private boolean includeLow = true;
	private boolean includeUp = true;

	/**
	 * @see SerializeUtil
	 */
	Range() {
	}

	public Range(String field, Object low, Object up) {
		super(field);
		this.low = low;
		this.up = up;
	}

	public Object getLow() {
		return low;
	}

	public Object getUp() {
		return up;
	}

	public boolean isIncludeLow() {
		return includeLow;
	}

	public boolean isIncludeUp() {
		return includeUp;
	}

	@Override
	protected String getValueExpr() {
		return (includeLow ? "[" : "{") + (low == null ? "*" : low) + " TO "
				+ (up == null ? "*" : up) + (includeUp ? "]" : "}");
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return ElementSerializeType.RANGE;
	}

	@Override
	public void serialize(JSONObject output) {
		super.serialize(output);
		output.put("low", low);
		output.put("up", up);
		output.put("incLow", includeLow);
		output.put("incUp", includeUp);
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		low = input.get("low");
		up = input.get("up");
		// Missing flags read back as included.
		includeLow = !Boolean.FALSE.equals(input.getBoolean("incLow"));
		includeUp = !Boolean.FALSE.equals(input.getBoolean("incUp"));
	}
}
