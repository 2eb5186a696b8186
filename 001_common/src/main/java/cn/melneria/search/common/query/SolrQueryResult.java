/*
 * Wraps one SolrJ QueryResponse and exposes its total hit count and its documents through
 * SearchResult, without copying them.
 */
package cn.melneria.search.common.query;

import cn.melneria.search.common.SearchResult;

import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * The result of a Solr search. The documents are the response's own SolrDocuments (modifiable
 * maps).
 */
public class SolrQueryResult implements SearchResult {

	private final QueryResponse source;

	public SolrQueryResult(QueryResponse source) {
		this.source = source;
	}

	public QueryResponse getSource() {
		return source;
	}

	@Override
	public long getTotal() {
		// numFound is the total across all pages and can exceed the number of documents returned.
		// A response with no result list counts as 0 hits and gives an empty list.
		SolrDocumentList docs = source.getResults();
		return docs == null ? 0 : docs.getNumFound();
	}

	@Override
	public List<SolrDocument> getDocuments() {
		SolrDocumentList docs = source.getResults();
		return docs == null ? Collections.<SolrDocument> emptyList() : docs;
	}
}
