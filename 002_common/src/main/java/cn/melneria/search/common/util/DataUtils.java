/*
 * Static helpers for cleaning text before JSON use and for turning any array into a list of
 * strings.
 */
package cn.melneria.search.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataUtils {
	private static Set<Character> replaces = new HashSet<Character>();
	static {
		replaces.add('\ufeff');
	}

	/**
	 * 替换掉json中不可见字符.
	 */
	public static final  String replaceSpeChar(CharSequence json) {
		if (json == null)
			return null;
		int start = 0, end = 0;
		char c = 0;
		StringBuilder out = null;
		for (int i = 0; i < json.length(); i++) {
			end = i;
			c = json.charAt(i);
			if ((!Character.isDefined(c) || Character.isISOControl(c))
					&& c != '\r' && c != '\n' && c != '\t') {
				if (out == null) {
					out = new StringBuilder();
				}
				out.append(json.subSequence(start, end));
				start = end + 1;
				continue;
			}
			// 额外去除replaces中列出的字符
			if (replaces.contains(c)) {
				if (out == null) {
					out = new StringBuilder();
				}
				out.append(json.subSequence(start, end));
				start = end + 1;
			}
		}
		if (out != null) {
			if (start < json.length())
				out.append(json.subSequence(start, json.length()));
			return out.toString();
		}
		return json.toString();
	}
	
	
	public static List<String> getArrAsList(Object arr){
		int len = Array.getLength(arr);
		List<String> ret = new ArrayList<>(len);
		for(int i = 0; i < len; i++){
			// String.valueOf turns null elements into "null"; a non-array argument makes
			// Array.getLength throw IllegalArgumentException.
			ret.add(String.valueOf(Array.get(arr, i)));
		}
		return ret;
	}
}
