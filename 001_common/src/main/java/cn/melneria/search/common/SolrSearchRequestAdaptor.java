/*
 * Turns an incoming HTTP request into a Solr query and decides whether an index key may be
 * searched. The default adaptor copies every request parameter into the query unchanged. It
 * permits only the keys in an allow set given to its constructor.
 */
package cn.melneria.search.common;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.solr.client.solrj.SolrQuery;

public interface SolrSearchRequestAdaptor {
	
	SolrQuery adaptRequest(HttpServletRequest req) throws IOException;
	
	boolean isForbiddenIndex(String indexKey);
	
	public final class DefaultRequestAdaptor implements SolrSearchRequestAdaptor{
		
		private Set<String> allowIndexSet = null;
		
		public DefaultRequestAdaptor(){}
		
		public DefaultRequestAdaptor(Set<String> allowIndexSet){
			this.allowIndexSet = allowIndexSet;
		}


		@Override
		public SolrQuery adaptRequest(HttpServletRequest req) {
			SolrQuery q = new SolrQuery();
			// Each parameter name keeps all its values, so fq=a&fq=b gives two fq entries in the
			// query. Nothing is filtered or renamed.
			Map<String, String[]> paramMap= req.getParameterMap();
			for (Map.Entry<String, String[]> e : paramMap.entrySet() ){
				q.add(e.getKey(), e.getValue() );
			}
			return q;
		}

		@Override
		public boolean isForbiddenIndex(String indexKey) {
			// With no allow set (the no-argument constructor), every key is reported forbidden. A
			// key is allowed only when the set contains it.
			if(allowIndexSet != null && allowIndexSet.contains(indexKey) ){
				return false;
			}
			return true;
		}
		
	}
}
