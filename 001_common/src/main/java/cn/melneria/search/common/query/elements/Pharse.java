package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A phrase on a field: the values joined by spaces, printed as 'field:"a b"~slop' (no "~" for
 * slop 0).
 */
public class Pharse extends FieldQuery {

	private Object[] values;
	private int slop;

	/**
	 * @see SerializeUtil
	 */
	Pharse() {
	}

	public Pharse(String field, int slop, Object... values) {
		super(field);
		this.slop = slop;
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}

	public int getSlop() {
		return slop;
	}

	@Override
	protected String getValueExpr() {
		if (ArrayUtils.isEmpty(values)) {
			return "*";
		}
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
		if (ArrayUtils.isNotEmpty(values)) {
			JSONArray arr = new JSONArray();
			for (Object v : values) {
				arr.add(v);
			}
			output.put("vs", arr);
		}
		if (slop != 0) {
			output.put("slop", slop);
		}
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		JSONArray arr = input.getJSONArray("vs");
		if (arr != null) {
			values = arr.toArray();
		}
		slop = input.getIntValue("slop");
	}
}
