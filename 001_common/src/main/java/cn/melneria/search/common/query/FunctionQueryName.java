/*
 * Holds the string names of three function queries: ms, sum and product.
 */
package cn.melneria.search.common.query;

public interface FunctionQueryName {
    String MS = "ms";

    String SUM = "sum";

    String PRODUCT = "product";
}
