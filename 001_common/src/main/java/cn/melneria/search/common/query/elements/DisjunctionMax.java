/*
 * Query element holding a tie-breaker and a list of child elements. It is written to JSON as "tb"
 * and "qs", with each child encoded through its own serialize and rebuilt through
 * SerializeUtil.deserialize. Being a SerializeOnlyElement, its text form is for display only.
 */
package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DisjunctionMax extends SerializeOnlyElement {

	private float tieBreaker;
	private List<Element> querys;

	/**
	 * The no-argument constructor is used by ElementSerializeType.DJ_MAX.newElement, which leaves
	 * the fields for deserialize to fill.
	 */
	DisjunctionMax(){ }
	
	public DisjunctionMax(float tieBreaker) {
		super();
		this.tieBreaker = tieBreaker;
	}

	public float getTieBreaker() {
		return tieBreaker;
	}

	
	/**
	 * The list is created on the first add, so getQuerys returns null until a child is added.
	 */
	public void addElement(Element e) {
		if (querys == null) {
			querys = new LinkedList<Element>();
		}
		querys.add(e);
	}

	
	public List<Element> getQuerys() {
		return querys;
	}

	@Override
	public ElementSerializeType getElementSerializeType() {
		return ElementSerializeType.DJ_MAX;
	}

	@Override
	public void serialize(JSONObject output) {
		super.serialize(output);
		output.put("tb", tieBreaker);
		// "qs" is left out when no child was ever added.
		if (querys != null) {
			JSONArray arr = new JSONArray(querys.size());
			for (Element e : querys) {
				JSONObject element = new JSONObject();
				e.serialize(element);
				arr.add(element);
			}
			output.put("qs", arr);
		}
	}

	@Override
	public void deserialize(JSONObject input) {
		super.deserialize(input);
		// "tb" is required and "qs" is optional; children are read only when "tb" is present, and
		// without "tb" the method throws.
		if(input.containsKey("tb")){
			this.tieBreaker = input.getFloatValue("tb");
			if(input.containsKey("qs")){
				JSONArray arr = input.getJSONArray("qs");
				if(CollectionUtils.isNotEmpty(arr)){
					for(int i=0;i<arr.size();i++){
						addElement(SerializeUtil.deserialize(arr.getJSONObject(i)));
					}
				}
			}
		}else{
			throw new IllegalArgumentException("DisjunctionMax need a tieBreaker!");
		}
	}

	@Override
	protected String toNormalString() {
		// For children a and b, tieBreaker 0.1 and boost 1, the result is
		// "DisjunctionMax(a|b~0.1)"; any other boost appends "^" and the boost string.
		return "DisjunctionMax("+ StringUtils.join(querys, "|") +"~"+tieBreaker+")" + (getBoost() == 1 ? "" : "^" + getBoostString());
	}

}
