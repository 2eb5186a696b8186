/*
 * Extends Solr's standard query parser so that a term with no explicit field is searched across a
 * configured list of fields, each with its own boost. The constructor reads three request
 * parameters once: the field list, the operator that combines the per-field clauses, and the
 * disjunction switch. Each query-building override checks the same conditions and then builds one
 * sub-query per listed field, in the order the fields were listed. The two getFieldQuery overloads
 * share a flag so that a phrase slop reaches the expanded phrases.
 */
package cn.melneria.search.plugins.parser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SolrQueryParser;
import org.apache.solr.search.SyntaxError;

public class FieldExpandQueryParser extends SolrQueryParser {

	public static final String EXPAND_KEY = "q.expand";
	public static final String EXPAND_OP_KEY = "q.expand.op";
	public static final String EXPAND_DISJUNCTION_KEY = "q.expand.disjunc";

	private Map<String, Float> expandMap = null;
	private Occur expandOp = Occur.SHOULD;
	private boolean disjuncOn = true;

	public FieldExpandQueryParser(QParser parser, String defaultField) {
		super(parser, defaultField);
		
		// Only the exact string "AND" makes every per-field clause required; any other value,
		// including an absent one or lower-case "and", leaves the clauses optional.
		expandOp = "AND".equals(parser.getParam(EXPAND_OP_KEY)) ? Occur.MUST : Occur.SHOULD;

		// Defaults to true, so unless it is turned off a plain term becomes a max-of-fields query
		// rather than a boolean query.
		disjuncOn = parser.getParams().getBool(EXPAND_DISJUNCTION_KEY, true);

		// A blank or absent list leaves expandMap null, which disables expansion in every
		// override.
		String ex = parser.getReq().getParams().get(EXPAND_KEY);
		if (StringUtils.isBlank(ex)) {
			return;
		}
		ex = ex.trim();
		parseExpand(ex);
	}

	private void parseExpand(String ex) {
		// Fields are separated by runs of spaces or commas and may carry a boost after '^'; for
		// example "title^2,body" gives title=2.0 and body=1.0. The split index must be greater
		// than zero, so a leading '^' stays part of the name, and a non-numeric boost throws
		// NumberFormatException.
		String[] fields = ex.split("[ ,]+");
		if (fields == null || fields.length == 0) {
			return;
		}
		for (String f : fields) {
			float boost = 1.0f;
			int boostSplitIndex = f.indexOf('^');
			if (boostSplitIndex > 0) {
				boost = Float.parseFloat(f.substring(boostSplitIndex + 1));
				f = f.substring(0, boostSplitIndex);
			}
			// Every listed field must be indexed, otherwise building the parser fails with a
			// server error.
			SchemaField sf = schema.getField(f);
			if (!sf.indexed()) {
				throw new SolrException(ErrorCode.SERVER_ERROR, "field '" + sf.getName() + "' is not indexed");
			}
			// A LinkedHashMap keeps the listed order, so clauses are built in that order; a
			// repeated field keeps its first position but takes the last boost.
			if (expandMap == null) {
				expandMap = new LinkedHashMap<String, Float>();
			}
			expandMap.put(f, boost);
		}
	}

	@Override
	public String getField(String fieldName) {
		return super.getField(fieldName);
	}

	@Override
	protected Query newTermQuery(Term term) {
		// Expansion applies only when the term carries no explicit field and the list is
		// non-empty; otherwise the default field handling is used.
		if (explicitField == null && expandMap != null && expandMap.size() > 0) {
			DisjunctionMaxQuery dq = null;
			BooleanQuery bq = null;
			if (disjuncOn) {
				// A tie breaker of 0 makes the score the highest single-field score and ignores
				// the other matching fields.
				dq = new DisjunctionMaxQuery(0.0f);
			} else {
				bq = new BooleanQuery();
			}
			for (Entry<String, Float> en : expandMap.entrySet()) {
				// The same term bytes are reused under each listed field name, and that field's
				// boost is set on the resulting clause.
				Query q = super.newTermQuery(new Term(en.getKey(), term.bytes()));
				q.setBoost(en.getValue());
				if (disjuncOn) {
					dq.add(q);
				} else {
					bq.add(q, expandOp);
				}
			}
			return disjuncOn ? dq : bq;
		} else {
			return super.newTermQuery(term);
		}
	}

	/**
	 * Set by the quoted getFieldQuery when it expands a phrase, then read and cleared by the slop
	 * overload, so it only affects the phrase currently being built.
	 */
	private boolean setBooleanQuerySlop = false;

	@Override
	protected Query getFieldQuery(String field, String queryText, boolean quoted) throws SyntaxError {
		Query q = super.getFieldQuery(field, queryText, quoted);

		// Only a plain PhraseQuery is expanded. The original terms, their positions and the slop
		// are copied into one phrase per field.
		if (q instanceof PhraseQuery && explicitField == null && expandMap != null && expandMap.size() > 0) {
			PhraseQuery sourcePq = (PhraseQuery) q;
			BooleanQuery bq = new BooleanQuery();
			for (Entry<String, Float> en : expandMap.entrySet()) {
				// Each field gets its own copy of the phrase, with the same term texts at the same
				// positions, the source slop and that field's boost.
				PhraseQuery pq = super.newPhraseQuery();
				Term[] terms = sourcePq.getTerms();
				int[] positions = sourcePq.getPositions();
				for (int i = 0; i < terms.length; i++) {
					pq.add(new Term(en.getKey(), terms[i].bytes()), positions[i]);
				}
				pq.setSlop(sourcePq.getSlop());
				pq.setBoost(en.getValue());
				bq.add(pq, expandOp);
			}
			// Tells the slop overload, whose super call reaches this method, that the returned
			// BooleanQuery holds expanded phrases that need the slop.
			setBooleanQuerySlop = true;
			return bq;
		}

		return q;
	}

	@Override
	protected Query getWildcardQuery(String field, String termStr) throws SyntaxError {

		// Wildcard, fuzzy, regexp and prefix expansion always combine one boosted clause per field
		// with expandOp and never build a max-of-fields query.
		if (explicitField == null && expandMap != null && expandMap.size() > 0) {
			BooleanQuery bq = new BooleanQuery();
			for (Entry<String, Float> en : expandMap.entrySet()) {
				Query q = super.getWildcardQuery(en.getKey(), termStr);
				q.setBoost(en.getValue());
				bq.add(q, expandOp);
			}
			return bq;
		} else {
			return super.getWildcardQuery(field, termStr);
		}
	}

	@Override
	protected Query getFieldQuery(String field, String queryText, int slop) throws SyntaxError {
		Query q = super.getFieldQuery(field, queryText, slop);
		// For an expanded phrase the slop is pushed into every child phrase; for example "a b"~2
		// yields per-field phrases that each have slop 2.
		if (q instanceof BooleanQuery && setBooleanQuerySlop) {
			BooleanQuery bq = (BooleanQuery) q;
			for (BooleanClause child : bq.clauses()) {
				if (child.getQuery() instanceof PhraseQuery) {
					((PhraseQuery) child.getQuery()).setSlop(slop);
				}
				if (child.getQuery() instanceof MultiPhraseQuery) {
					((MultiPhraseQuery) child.getQuery()).setSlop(slop);
				}
			}
		}
		// Cleared on every call, expanded or not, so the next query starts without it.
		setBooleanQuerySlop = false;
		return q;
	}

	@Override
	protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws SyntaxError {
		if (explicitField == null && expandMap != null && expandMap.size() > 0) {
			BooleanQuery bq = new BooleanQuery();
			for (Entry<String, Float> en : expandMap.entrySet()) {
				Query q = super.getFuzzyQuery(en.getKey(), termStr, minSimilarity);
				q.setBoost(en.getValue());
				bq.add(q, expandOp);
			}
			return bq;
		} else {
			return super.getFuzzyQuery(field, termStr, minSimilarity);
		}
	}

	@Override
	protected Query getRegexpQuery(String field, String termStr) throws SyntaxError {
		if (explicitField == null && expandMap != null && expandMap.size() > 0) {
			BooleanQuery bq = new BooleanQuery();
			for (Entry<String, Float> en : expandMap.entrySet()) {
				Query q = super.getRegexpQuery(en.getKey(), termStr);
				q.setBoost(en.getValue());
				bq.add(q, expandOp);
			}
			return bq;
		} else {
			return super.getRegexpQuery(field, termStr);
		}
	}

	@Override
	protected Query getPrefixQuery(String field, String termStr) throws SyntaxError {
		// Same expansion as the wildcard override, applied to prefix terms.
		if (explicitField == null && expandMap != null && expandMap.size() > 0) {
			BooleanQuery bq = new BooleanQuery();
			for (Entry<String, Float> en : expandMap.entrySet()) {
				Query q = super.getPrefixQuery(en.getKey(), termStr);
				q.setBoost(en.getValue());
				bq.add(q, expandOp);
			}
			return bq;
		} else {
			return super.getPrefixQuery(field, termStr);
		}
	}

}
