/*
 * Builds a SynonymQParser for each request and hands it the synonym maps of one configured site.
 * The maps are loaded from the core's Solr home and analyzed with a configured schema field type.
 * The site name and the field type name come from the plugin's init arguments.
 */
package cn.melneria.search.plugins.parser;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/**
 * Creates SynonymQParser with the synonyms of the site named by the init argument "site"
 * (solrHome/synonyms/&lt;site&gt;.dic), analyzed as the field type named by "fieldType".
 */
public class SynonymQParserPlugin extends QParserPlugin {

	private String site;
	private String fieldType;

	@Override
	public void init(NamedList args) {
		// An argument missing from the config leaves its field null.
		site = (String) args.get("site");
		fieldType = (String) args.get("fieldType");
	}

	@Override
	public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
		try {
			return new SynonymQParser(qstr, localParams, params, req, SynonymsLoader.getSynonymMaps(site,
					req.getCore().getCoreDescriptor().getCoreContainer().getSolrHome(), req.getCore().getResourceLoader(),
					req.getSchema().getFieldTypeByName(fieldType)));
		} catch (Exception e) {
			// Any failure while loading the synonyms or building the parser becomes a server error
			// that names the site.
			throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Load synonyms of site " + site + " error", e);
		}
	}
}
