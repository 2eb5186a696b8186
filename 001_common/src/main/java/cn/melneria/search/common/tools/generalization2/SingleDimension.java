/*
 * Plain mutable holder that pairs a dimension name with the semantic result matched for it. The
 * no-arg constructor leaves both fields null for later setters.
 */
package cn.melneria.search.common.tools.generalization2;

import cn.melneria.search.common.tools.semantic2.SemanticResult;
import cn.melneria.search.common.tools.semantic2.SemanticWord;

/**
 * 查询维度。如：查询"电脑报价"的查询维度信息为：价格(查询维度名称)为(电脑(语义))，语义可能是：品类名语义。
 */
public class SingleDimension {
	private String field;
	/**
	 * The result passed in is stored by reference, so later changes made through it show here too.
	 */
	private SemanticResult<SemanticWord> filter;
	
	public SingleDimension() {}
	public SingleDimension(String field, SemanticResult<SemanticWord> filter) {
		this.field = field;
		this.filter = filter;
	}
	
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public SemanticResult<SemanticWord> getFilter() {
		return filter;
	}
	public void setFilter(SemanticResult<SemanticWord> filter) {
		this.filter = filter;
	}
	@Override
	public String toString() {
		return "SingleDimension [field=" + field + ", filter=" + filter + "]";
	}
	
}
