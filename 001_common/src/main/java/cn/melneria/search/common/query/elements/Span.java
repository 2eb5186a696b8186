/*
 * Common base for span elements; its package-private constructor lets only classes in this package
 * extend it.
 */
package cn.melneria.search.common.query.elements;

public abstract class Span extends SerializeOnlyElement {
	Span(){}
}
