/*
 * Converts bound text to an Integer. Empty text leaves the current value unchanged, and text that
 * is not a number becomes 0.
 */
package cn.melneria.search.common.web;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.propertyeditors.PropertiesEditor;

public class IntegerEditor extends PropertiesEditor {

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		if (StringUtils.isEmpty(text)) {
			return;
		}
		Integer i;
		try {
			i = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			i = 0;
		}
		setValue(i);
	}
}
