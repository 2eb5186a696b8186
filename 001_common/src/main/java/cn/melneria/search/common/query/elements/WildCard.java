/*
 * Models a field query whose value may be wrapped in `*` wildcards. It renders that value as a
 * query expression and round-trips the flags and value through a JSON object, on top of the field
 * data the parent class serializes.
 */
package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONObject;

public class WildCard extends FieldQuery {
	private Object value;
	private boolean prefixWild;
	private boolean posfixWild;
	
	public WildCard() {
		super();
	}

	public WildCard(String field,Object value,boolean prefixWild,boolean posfixWild){
		super(field);
		this.value = value;
		this.prefixWild = prefixWild;
		this.posfixWild = posfixWild;
	}
	
	public void setPosfixWild(boolean posfixWild) {
		this.posfixWild = posfixWild;
	}

	public boolean isPrefixWild() {
		return prefixWild;
	}

	public void setPrefixWild(boolean prefixWild) {
		this.prefixWild = prefixWild;
	}

	public boolean isPosfixWild() {
		return posfixWild;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String getValueExpr() {
		if(this.value == null)
			return "*";
		StringBuilder builder = new StringBuilder();
		if(this.prefixWild)
			builder.append("*");
		builder.append(this.value);
		if(this.posfixWild)
			builder.append("*");
		return builder.toString();
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return ElementSerializeType.WILD_CARD;
	}

	@Override
	public void serialize(JSONObject output) {
		// Parent fields are written first, and the keys used here must match the ones deserialize
		// reads back.
		super.serialize(output);
		output.put("posWild", this.isPosfixWild());
		output.put("preWild", this.isPrefixWild());
		output.put("v", this.getValue());
	}
	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		this.setPosfixWild(input.getBooleanValue("posWild"));
		this.setPrefixWild(input.getBooleanValue("preWild"));
		this.setValue(input.get("v"));
	}
}
