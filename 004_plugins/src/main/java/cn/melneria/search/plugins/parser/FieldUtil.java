package cn.melneria.search.plugins.parser;

import cn.melneria.search.common.util.QueryUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

public class FieldUtil {

	/**
	 * Adds the fields of each value ("title^2,body" or "title^2 body"; no boost counts as 1.0) to
	 * the map, in their order, and returns it (a new one when null). Fields the schema lacks are
	 * skipped.
	 */
	public static Map<SchemaField, Float> parseFields(IndexSchema schema, String[] fields, Map<SchemaField, Float> map) {
		if (map == null)
			map = new LinkedHashMap<SchemaField, Float>();
		if (fields == null)
			return map;
		for (String value : fields) {
			for (String f : value.trim().split("[ ,]+")) {
				float boost = 1.0f;
				int boostSplitIndex = f.indexOf('^');
				if (boostSplitIndex > 0) {
					boost = Float.parseFloat(f.substring(boostSplitIndex + 1));
					f = f.substring(0, boostSplitIndex);
				}
				SchemaField sf = schema.getFieldOrNull(f);
				if (sf != null)
					map.put(sf, boost);
			}
		}
		return map;
	}

	public static String escapeQStr(String s) {
		return QueryUtil.escapeQStr(s);
	}
}
