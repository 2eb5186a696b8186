/*
 * Builds a Solr phrase query on one field from its values, and adds the slop to TextQuery's JSON
 * form.
 */
package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A phrase on a field: the values joined by spaces, printed as 'field:"a b"~slop' (no "~" for
 * slop 0).
 */
public class Pharse extends TextQuery {

	private int slop;

	/**
	 * @see SerializeUtil
	 */
	Pharse() {
	}

	public Pharse(String field, int slop, Object... values) {
		super(field, values);
		this.slop = slop;
	}

	public int getSlop() {
		return slop;
	}

	@Override
	protected String getValueExpr() {
		Object[] values = getValues();
		if (ArrayUtils.isEmpty(values)) {
			return "*";
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again. For example, values a and b"c with slop 2 give "a b\"c"~2.
		String text = StringUtils.join(values, ' ').replace("\\", "\\\\").replace("\"", "\\\"");
		return "\"" + text + "\"" + (slop > 0 ? "~" + slop : "");
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return ElementSerializeType.PHRASE;
	}

	@Override
	public void serialize(JSONObject output) {
		super.serialize(output);
		if (slop != 0) {
			output.put("slop", slop);
		}
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		// A missing "slop" reads as 0, which matches serialize leaving out a slop of 0.
		slop = input.getIntValue("slop");
	}
}
