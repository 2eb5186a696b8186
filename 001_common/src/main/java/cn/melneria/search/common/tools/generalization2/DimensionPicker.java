package cn.melneria.search.common.tools.generalization2;

import cn.melneria.search.common.tools.semantic2.SemanticAnalyzer;
import cn.melneria.search.common.tools.semantic2.SemanticWord;

/**
 * 查询维度挑选器。用于从查询中挑选出查询维度。
 */
public interface DimensionPicker {
	
	/**
	 * 添加查询维度过滤器。
	 * @param dimensionName 维度名称。
	 * @param filter 过滤器。
	 */
	void addDimensionFilter(String dimensionName, SemanticAnalyzer<SemanticWord> filter);
	
	/**
	 * @param query 查询。
	 * @return 查询的语义维度信息。
	 */
	Dimensions pickDimensions(String query);
}
