/*
 * Pairs one parameter name with its value; neither can change after construction, as there are no
 * setters.
 */
package cn.melneria.search.common.data;

/**
 * SqlStatement的一个命名参数：参数名和它的值
 */
public class Param {

	private String key;
	private Object value;

	public Param(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
