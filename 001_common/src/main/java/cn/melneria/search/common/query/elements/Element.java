package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONObject;

/**
 * Base of every query element: a boost (1 = none), the Solr query text and the JSON form that
 * SerializeUtil writes and reads.
 */
public abstract class Element {

	private float boost = 1.0f;

	public Element() {
	}

	public Element(float boost) {
		this.boost = boost;
	}

	public float getBoost() {
		return boost;
	}

	public void setBoost(float boost) {
		this.boost = boost;
	}

	/**
	 * null when the boost is 1, so no "^" suffix is printed.
	 */
	public String getBoostString() {
		return boost == 1 ? null : String.valueOf(boost);
	}

	/**
	 * forQuery asks for the Solr query text; otherwise a readable form.
	 */
	public abstract String toString(boolean forQuery);

	@Override
	public String toString() {
		return toString(false);
	}

	public abstract ElementSerializeType getElementSerializeType();

	/**
	 * Writes the type under "_st_" and the boost under "_b" (left out when it is 1).
	 */
	public void serialize(JSONObject output) {
		output.put(SerializeUtil.SERIALIZE_TYPE_KEY, getElementSerializeType().name());
		if (boost != 1) {
			output.put("_b", boost);
		}
	}

	public void deserialize(JSONObject input) {
		if (input.containsKey("_b")) {
			this.boost = input.getFloatValue("_b");
		}
	}
}
