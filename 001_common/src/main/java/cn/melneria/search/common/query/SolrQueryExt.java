package cn.melneria.search.common.query;

import cn.melneria.search.common.query.elements.Element;
import cn.melneria.search.common.query.elements.SerializeUtil;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * SolrQuery that takes query elements: as query text in "q", or as JSON in "jsonq" (read by the
 * plugins' query parser).
 */
public class SolrQueryExt extends SolrQuery {

	private static final long serialVersionUID = 1L;

	public static final String JSON_QUERY_PARAM = "jsonq";

	public enum Ope {
		AND, OR
	}

	public SolrQueryExt setQuery(Element e) {
		setQuery(e.toString(true));
		return this;
	}

	public SolrQueryExt setJsonQuery(Element e) {
		set(JSON_QUERY_PARAM, SerializeUtil.serialize(e));
		return this;
	}

	/**
	 * Sets "q.op", the operator between clauses that name none.
	 */
	public SolrQueryExt setDefaultOperator(Ope ope) {
		set("q.op", ope.name());
		return this;
	}
}
