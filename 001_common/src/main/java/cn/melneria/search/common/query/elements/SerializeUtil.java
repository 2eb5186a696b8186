/*
 * Converts elements to and from fastjson objects. Serialization delegates to the element's own
 * serialize. Deserialization reads the kind name under "_st_", builds a blank element from
 * ElementSerializeType, checks that it reports that kind, and then lets it read the rest of the
 * object.
 */
package cn.melneria.search.common.query.elements;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class SerializeUtil {
	
	public static final String SERIALIZE_TYPE_KEY = "_st_";

	public static final Element deserialize(JSONObject json){
		// MapUtils.isEmpty treats null as empty, so both null and {} are rejected.
		if(MapUtils.isEmpty(json))throw new IllegalArgumentException("Can't deserialize a empty json object as query element");
		String serializeType = json.getString(SERIALIZE_TYPE_KEY);
		if(StringUtils.isEmpty(serializeType))throw new IllegalArgumentException("Json ["+json+"] don't contain a serializeType");
		// An unknown kind name makes Enum.valueOf throw IllegalArgumentException.
		ElementSerializeType type = ElementSerializeType.valueOf(serializeType);
		if(type == null){
			throw new IllegalArgumentException("Json ["+json+"] has a unknown serializeType:" + serializeType);
		}
		Element e = type.newElement();
		// Catches a newElement that builds an element whose getElementSerializeType reports a
		// different constant.
		if(e.getElementSerializeType() != type){
			throw new IllegalStateException("type:"+type+" doesn't match target Element("+e.getClass().getSimpleName()+")type:" + e.getElementSerializeType());
		}
		e.deserialize(json);
		return e;
	}
	
	public static final String serialize(Element e){
		return serializeAsJson(e).toJSONString();
	}
	
	/**
	 * Returns the JSONObject itself so that container elements can nest child output inside their
	 * own JSON.
	 */
	public static final JSONObject serializeAsJson(Element e){
		JSONObject json = new JSONObject();
		e.serialize(json);
		return json;
	}
	
}
