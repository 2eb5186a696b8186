/*
 * Base for elements that have no query-string form. toString(true) throws, and toString(false)
 * returns the subclass's toNormalString text.
 */
package cn.melneria.search.common.query.elements;

public abstract class SerializeOnlyElement extends Element {

	/**
	 * @see SerializeUtil
	 */
	SerializeOnlyElement() {
	}

	public String toString(boolean forQuery) {
		if (forQuery) {
			throw new UnsupportedOperationException(getClass().getSimpleName()
					+ " can only be used as json seriallized.(for example:SolrQueryExt.setJsonQuery)");
		}
		return toNormalString();
	}

	protected abstract String toNormalString();
}
