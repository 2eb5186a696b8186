/*
 * Registers a Solr query parser that hands the query string to FieldExpandQueryParser. It picks
 * the default field and the default operator the same way the standard parser does. Init takes no
 * arguments, and each request gets a fresh QParser.
 */
package cn.melneria.search.plugins.parser;

import org.apache.lucene.search.Query;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;
import org.apache.solr.search.QueryParsing;
import org.apache.solr.search.SyntaxError;

/**
 * Creates a parser that parses q with FieldExpandQueryParser (df and q.op as the standard parser).
 */
public class FieldExpandQParserPlugin extends QParserPlugin {

	@Override
	public void init(NamedList args) {
	}

	@Override
	public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
		return new QParser(qstr, localParams, params, req) {
			@Override
			public Query parse() throws SyntaxError {
				// The df parameter, local or from the request, wins; when there is none, the
				// schema's default search field is used.
				String defaultField = getParam(CommonParams.DF);
				if (defaultField == null) {
					defaultField = getReq().getSchema().getDefaultSearchFieldName();
				}
				FieldExpandQueryParser parser = new FieldExpandQueryParser(this, defaultField);
				// When q.op is absent, the operator falls back to the schema's own setting.
				parser.setDefaultOperator(QueryParsing.getQueryParserDefaultOperator(getReq().getSchema(), getParam(QueryParsing.OP)));
				return parser.parse(getString());
			}
		};
	}
}
