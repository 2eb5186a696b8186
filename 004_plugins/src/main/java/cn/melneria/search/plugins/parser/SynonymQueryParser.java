/*
 * Extends Solr's standard query parser in two ways: it expands field text with synonyms, and it
 * accepts a JSON-structured query from the "jsonq" request parameter. When a field qualifies under
 * canUseSynonym, newFieldQuery asks the synonym dictionary for results and turns each one into a
 * dismax of the original word and its synonyms; any other field falls back to the standard field
 * query. parse combines the ordinary query with the JSON one, which is deserialized into an
 * Element tree and converted recursively by parseElement and its helpers. Phrase queries built for
 * results without synonyms wait in pharseSet until getFieldQuery with a slop assigns that slop and
 * clears the set.
 */
package cn.melneria.search.plugins.parser;

import cn.melneria.search.common.query.elements.DisjunctionMax;
import cn.melneria.search.common.query.elements.Element;
import cn.melneria.search.common.query.elements.ElementSerializeType;
import cn.melneria.search.common.query.elements.ExpandQuery;
import cn.melneria.search.common.query.elements.ExpandQuery.ExpandType;
import cn.melneria.search.common.query.elements.FieldQuery;
import cn.melneria.search.common.query.elements.Pharse;
import cn.melneria.search.common.query.elements.Range;
import cn.melneria.search.common.query.elements.SerializeUtil;
import cn.melneria.search.common.query.elements.Span;
import cn.melneria.search.common.query.elements.SpanFirst;
import cn.melneria.search.common.query.elements.SpanNear;
import cn.melneria.search.common.query.elements.SpanText;
import cn.melneria.search.common.query.elements.TextQuery;
import cn.melneria.search.common.query.elements.Tree;
import cn.melneria.search.plugins.parser.synonym.SynonymResult;
import cn.melneria.search.plugins.parser.synonym.Synonyms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanFirstQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.IOUtils;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;
import org.apache.solr.parser.QueryParser;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.schema.TextField;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SolrQueryParser;
import org.apache.solr.search.SyntaxError;

/**
 * dismax查询时建议直接使用dismax的qf参数来实现， 此解析器不支持Dismax
 */
public class SynonymQueryParser extends SolrQueryParser {

	/**
	 * Null or empty means no field restriction; canUseSynonym only filters when this set has
	 * entries.
	 */
	private Set<String> fieldsToExpand;
	private Synonyms synonyms;
	/**
	 * Pending queries recorded by generateSynonymQuery and drained by
	 * getFieldQuery(String,String,int); the set lives on this parser instance across calls.
	 */
	private Set<Query> pharseSet;
	
	
	/**
	 * With null synonyms the field list is never read and canUseSynonym always answers false, so
	 * the parser behaves like plain SolrQueryParser plus jsonq.
	 */
	public SynonymQueryParser(QParser parser, String defaultField, Synonyms synonyms) {
		super(parser, defaultField);
		this.synonyms = synonyms;
		if(synonyms!=null)
			parseSynonymFields();
	}
	
	/**
	 * Field Grammar:<br>
	 * <code>synonymField=field1,field2;field3</code>
	 * //首尾空格去除 ,分隔 / ;分隔
	 */
	private void parseSynonymFields(){
		// getParams returns every value of a repeated parameter, so several synonymField entries
		// are merged into one set.
		String[] fields = parser.getReq().getParams().getParams("synonymField");
		if(fields==null||fields.length==0)
			return;
		for (String field : fields) {
			// Only the whole value is trimmed, so "title,body;tags" yields title, body and tags,
			// but a space after a separator stays part of the next name.
			String[] arr =  field.trim().split(",|;");
			if(arr==null||arr.length==0)
				continue;
			// The set is created before any name is checked, so it can end up empty when no name
			// resolves, which canUseSynonym treats as no restriction.
			if(fieldsToExpand==null)
				fieldsToExpand = new HashSet<String>();
			SchemaField sf = null;
			for (String f : arr) {
				sf = this.schema.getFieldOrNull(f);
				// A name is kept only if the schema defines it and its type is a TextField.
				if(sf!=null&&sf.getType() instanceof TextField)
					fieldsToExpand.add(f);
			}
		}
	}
	
	/**同义词只对设置里的字段有效，并且其类型须和同义词词库的类型一致*/
	private boolean canUseSynonym(String field) {
		if(synonyms==null)
			return false;
		// An empty set skips the membership check, so the type check alone decides.
		if(CollectionUtils.isNotEmpty(fieldsToExpand)){
			if(!fieldsToExpand.contains(field))
				return false;
		}
		
		FieldType type = this.schema.getFieldType(field);
		// Types are compared by name, so a field only qualifies if its type name equals that of
		// the synonym dictionary's type.
		if(!type.getTypeName().equals(synonyms.getFieldType().getTypeName()))
			return false;
		return true;
	}

	@Override
	protected Query newFieldQuery(Analyzer analyzer, String field, String queryText, boolean quoted) throws SyntaxError {
		boolean readlQuoted = quoted || getAutoGeneratePhraseQueries();
		// Default operator AND makes clauses MUST; anything else makes them SHOULD.
		BooleanClause.Occur occur = getDefaultOperator() == QueryParser.Operator.AND ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
		if(canUseSynonym(field)){
			try {
				List<SynonymResult> results = synonyms.getSynonyms(queryText);
				if(CollectionUtils.isNotEmpty(results)){
					// A single result is returned directly without wrapping; it can be null.
					if(results.size()==1)
						return generateSynonymQuery(results.get(0), analyzer, occur, field, readlQuoted);
					
					// Coord is disabled for the wrapper; results whose query comes back null are
					// left out.
					BooleanQuery bq = newBooleanQuery(true);
					Query child = null;
					for (SynonymResult result : results) {
						child = generateSynonymQuery(result, analyzer, occur, field, readlQuoted);
						if(child==null)
							continue;
						// In quoted mode every result is required whatever the default operator
						// is.
						bq.add(child, readlQuoted?Occur.MUST:occur);
					}
					return bq;
				}
			} catch (IOException e) {}
			
		}
		// Reached when the field does not qualify, when no results come back, or when the lookup
		// threw IOException.
		return super.createFieldQuery(analyzer, occur, field, queryText, readlQuoted, getPhraseSlop());
	}
	

	/**
	 * When synonyms exist, the original and each synonym are built as phrases (quoted=true) so
	 * multi-token words keep their order. They are joined in a dismax with tie-breaker 0, so only
	 * the best-matching variant scores. Without synonyms, the original word is built with the
	 * caller's quoted flag and remembered for slop handling.
	 */
	private Query generateSynonymQuery(SynonymResult result, Analyzer analyzer, BooleanClause.Occur occur, String field, boolean quoted){
		if(result.getSynonymWords()!=null){
			DisjunctionMaxQuery query = new DisjunctionMaxQuery(0.0F);
			Query fq = createFieldQuery(analyzer, occur, field, result.getOrginalWord(), true, getPhraseSlop());
			if(fq!=null)	query.add(fq);
			for (String synonymWord : result.getSynonymWords()) {
				fq = createFieldQuery(analyzer, occur, field, synonymWord, true, getPhraseSlop());
				if(fq!=null)query.add(fq);
			}
			// Returns null when analysis produced no query for any variant.
			if(query.getDisjuncts().isEmpty())
				return null;
			 return query;
		}
		Query other = createFieldQuery(analyzer, occur, field, result.getOrginalWord(), quoted, getPhraseSlop());
		if(other!=null){
			// Recorded so a later getFieldQuery call with a slop can set it on phrase queries
			// built here.
			if(pharseSet==null)pharseSet = new HashSet<Query>();
			pharseSet.add(other);
		}
		return other;
	}

	/**增加jsonq功能，json结构化查询*/
	@Override
	public Query parse(String query) throws SyntaxError{
		Query q = null;
		// A blank main query is not parsed, so q stays null and only jsonq can produce a result.
		if(StringUtils.isNotBlank(query))
			q = super.parse(query);
		
		String jsonq = parser.getReq().getParams().get("jsonq");
		if(StringUtils.isBlank(jsonq))
			return q;
		JSONObject json = JSON.parseObject(jsonq);
		Query jsonQ = parseJsonQ(json);
		if(jsonQ!=null){
			if(q==null)
				return jsonQ;
			// Both parts are joined with the default operator; with OR, a document matching either
			// side is returned.
			BooleanQuery bq = new BooleanQuery();
			BooleanClause.Occur occur = getDefaultOperator() == QueryParser.Operator.AND ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
			bq.add(q, occur);
			bq.add(jsonQ, occur);
			return bq;
		}
		return q;
	}
	
	protected Query parseJsonQ(JSONObject json) throws SyntaxError{
		Element e = SerializeUtil.deserialize(json);
		return parseElement(e);
	}
	
	/**
	 * Dispatches on the element's serialize type and applies the element's boost to any non-null
	 * result; a null result means the element contributes nothing and callers skip it.
	 */
	protected Query parseElement(Element e) throws SyntaxError{
		Query result = null;
		ElementSerializeType type = e.getElementSerializeType();
		switch (type) {
		case TEXT:
			result = parseTextJson((TextQuery) e);
			break;
		case RANGE:
			Range range = (Range)e;
			// A range with neither bound matches every document instead of building an open range.
			if(range.getLow()==null&&range.getUp()==null)
				result = new MatchAllDocsQuery();
			else
				result = getRangeQuery(getField(range.getKey()), range.getLow()==null?null:range.getLow().toString(), range.getUp()==null?null:range.getUp().toString(), range.isIncludeLow(), range.isIncludeUp());
			break;
		case BOOL:
			result = parseBooleanElement((Tree) e);
			break;
		case DJ_MAX:
			result = parseDisjunctionMax((DisjunctionMax) e);
			break;
		case PHRASE:
			result = parsePhraseElement((Pharse) e);
			break;
		case MATCH_ALL:
			FieldQuery fqAll = ((FieldQuery) e);
			// The key is passed as is here, without getField, unlike the other cases.
			result = getWildcardQuery(fqAll.getKey(), "*");
			break;
		case MATCH_EMPTY://对空字段进行查询
			FieldQuery fqEmpty = ((FieldQuery) e);
			// An empty quoted text on the field is used as the query for empty values.
			result = getFieldQuery(getField(fqEmpty.getKey()), "", true);
			break;
		case EXPAND:
			result = parseExpandJson((ExpandQuery) e);
			break;
		case SPANFIRST:
		case SPANNEAR:
		case SPANTEXT:
			result = parseSpanJson((Span)e, type);
			break;
		default:
			throw new SolrException(ErrorCode.BAD_REQUEST, "Unknown seiralizeType:" + type);
		}
		if(result!=null)
			result.setBoost(e.getBoost());
		return result;
	}
	
	/**
	 * Values are ORed: key "k" with values ["a","b"] gives a SHOULD clause for each value, and one
	 * value gives the bare field query.
	 */
	protected Query parseTextJson(TextQuery text) throws SyntaxError{
		Object[] values = text.getValues();
		if(ArrayUtils.isEmpty(values))
			return null;
		if(values.length==1)
			return getFieldQuery(getField(text.getKey()), values[0].toString(), false);
		
		BooleanQuery bq = new BooleanQuery();
		for(int i = 0;i<values.length;i++){
			Query fieldQuery = getFieldQuery(getField(text.getKey()), values[i].toString(), false);
			if(fieldQuery!=null)
				bq.add(fieldQuery, Occur.SHOULD);
		}
		return bq;
	}
	
	/**
	 * Analyzes the value once against the first field in map order, then copies the resulting
	 * terms to every other field. All fields must share a type name, otherwise BAD_REQUEST is
	 * thrown; a null boost counts as 1.0. Example: {title:2, body:null} with "x" gives title:x^2
	 * and body:x^1.
	 */
	protected Query parseExpandJson(ExpandQuery expand) throws SyntaxError{
		if(expand.getValue() == null)
			return null;

		Map<String,Float> fields = expand.getExpandFields();
		Map<SchemaField,Float> internalFields = new HashMap<SchemaField,Float>();
		FieldType type = null;
		Query tempQ = null;
		for (Entry<String,Float> e :fields.entrySet()) {
			SchemaField sf = schema.getField(e.getKey());
			if(type==null)
				type = sf.getType();
			else if(!sf.getType().getTypeName().equals(type.getTypeName()))
				throw new SolrException(ErrorCode.BAD_REQUEST, sf + " has a different fieldType:" + sf.getType().getTypeName()); 
			// Only the first field is analyzed; if that yields no query, the whole expansion is
			// null.
			if(tempQ==null){
				tempQ = getFieldQuery(e.getKey(), expand.getValue().toString(), false);
				if(tempQ ==null)
					return null;
			}
			internalFields.put(sf, e.getValue()==null?1.0f:e.getValue());
		}
		return expandQuery(tempQ, internalFields, expand);
	}
	
	/**
	 * Term queries fan out to every field in the map; boolean and dismax queries are rebuilt child
	 * by child, and any other query type, such as a phrase, is rejected with SyntaxError.
	 */
	protected Query expandQuery(Query q, Map<SchemaField,Float> fieldMap, ExpandQuery eq) throws SyntaxError{
		if(q instanceof TermQuery){
			Term original = ((TermQuery)q).getTerm();
			boolean disjunctionMax = eq.getExpandType() == ExpandType.DISJUNCTION;
			if(disjunctionMax){
				DisjunctionMaxQuery tmp = new DisjunctionMaxQuery(0.0F);
				tmp.add(q);
				for (Entry<SchemaField,Float> en : fieldMap.entrySet()) {
					// For the term's own field, no copy is added; that field's boost is set on the
					// original query instead.
					if(!en.getKey().getName().equals(original.field())){
						// The analyzed bytes are reused without re-analysis, which is why
						// parseExpandJson requires one field type.
						TermQuery tq = new TermQuery(new Term(en.getKey().getName(), original.bytes()));
						tq.setBoost(en.getValue());
						tmp.add(tq);
					}else
						q.setBoost(en.getValue());
				}
				return tmp;
			}
			// Coord stays enabled and every field variant is optional.
			BooleanQuery tmp = new BooleanQuery(false);
			tmp.add(q, Occur.SHOULD);
			for (Entry<SchemaField,Float> en : fieldMap.entrySet()) {
				if(!en.getKey().getName().equals(original.field())){
					TermQuery tq = new TermQuery(new Term(en.getKey().getName(), original.bytes()));
					tq.setBoost(en.getValue());
					tmp.add(tq, Occur.SHOULD);
				}else
					q.setBoost(en.getValue());
			}
			return tmp;
		}else if(q instanceof BooleanQuery){
			BooleanQuery bq = (BooleanQuery)q;
			BooleanQuery clone = new BooleanQuery(bq.isCoordDisabled());
			boolean modified = false;
			for (BooleanClause booleanClause : bq) {
				Query tmp = expandQuery(booleanClause.getQuery(), fieldMap, eq);
				// Identity comparison: a changed child forces a rebuilt copy, while an untouched
				// tree is returned as the same instance.
				if(tmp!=booleanClause.getQuery()){
					modified = true;
					clone.add(new BooleanClause(tmp, booleanClause.getOccur()));
				}else
					clone.add(booleanClause);
			}
			if(modified)
				return clone;
			return bq;
		}else if(q instanceof DisjunctionMaxQuery){
			DisjunctionMaxQuery dq = (DisjunctionMaxQuery)q;
			// The copy keeps the original tie-breaker.
			DisjunctionMaxQuery clone = new DisjunctionMaxQuery(dq.getTieBreakerMultiplier());
			boolean modified = false;
			for (Query query : dq) {
				Query tmp = expandQuery(query, fieldMap, eq);
				if(tmp!=query){
					modified = true;
					clone.add(tmp);
				}else
					clone.add(query);
			}
			if(modified)
				return clone;
			return q;
		}
		throw new SyntaxError("Unknown query type:" + q);
	}
	
	protected Query parseSpanJson(Span span, ElementSerializeType type) throws SyntaxError{
		SpanQuery[] querys = getSpans(span);
		if (ArrayUtils.isEmpty(querys)) 
			return null;
		// Several top-level spans (for example the tokens of one text) must be adjacent and in
		// order: "new york" becomes near([new, york], 0, inOrder).
		return querys.length == 1 ? querys[0] : new SpanNearQuery(querys, 0, true);
	}
	
	protected SpanQuery[] getSpans(Span span) throws SyntaxError{
		if(span instanceof SpanText){
			SpanText text = (SpanText)span;
			// One span term is produced per analyzed token of the text.
			return getSpanTextQuery(getField(text.getField()), text.getValue()==null?null:text.getValue().toString());
		}else if(span instanceof SpanNear){
			List<Span> spans = new ArrayList<Span>();
			SpanNear near = (SpanNear)span;
			for (Span spanChild : near.getSpans()) {
				SpanQuery[] childs = getSpans(spanChild);
				if(ArrayUtils.isEmpty(childs))
					continue;
				// Child arrays are flattened, so each token of a multi-token text becomes its own
				// clause under this near's slop and order.
				CollectionUtils.addAll(spans, childs);
			}
			if(spans.isEmpty())
				return null;
			return new SpanQuery[]{new SpanNearQuery(spans.toArray(new SpanQuery[spans.size()]), near.getSlop(), near.isInOrder())};
		}else if(span instanceof SpanFirst){
			SpanFirst first = (SpanFirst)span;
			SpanQuery[] querys = getSpans(first.getSpan());
			if (ArrayUtils.isEmpty(querys)) 
				return null;
			SpanQuery match = null;
			if(querys.length == 1)
				match = querys[0];
			else
				match = new SpanNearQuery(querys, 0, true);
			// The end limit grows by the number of clauses: pos 0 with two tokens gives an end of
			// 2, so the match must finish within the first two positions.
			SpanFirstQuery result = new SpanFirstQuery(match,  first.getPos() + querys.length);
			return new SpanQuery[]{result};
		}
		throw new SyntaxError("Unknown span type:" + span);
	}
	
	/**
	 * Null children are skipped, and a single surviving child is returned unwrapped, since a
	 * tie-breaker means nothing for one disjunct.
	 */
	protected Query parseDisjunctionMax(DisjunctionMax disjunctionMax) throws SyntaxError{
		if(CollectionUtils.isEmpty(disjunctionMax.getQuerys()))
			return null;
		DisjunctionMaxQuery q = new DisjunctionMaxQuery(disjunctionMax.getTieBreaker());
		Query elementQ;
		int numElements = 0; 
		for (Element e : disjunctionMax.getQuerys()) {
			elementQ = parseElement(e);
			if(elementQ == null)
				continue;
			numElements++;
			q.add(elementQ);
		}
		if(numElements == 0)
			return null;
		if(numElements==1)
			return q.getDisjuncts().get(0);
		return q;
	}
	
	protected Query parsePhraseElement(Pharse pharse) throws SyntaxError{
		// Values are joined with spaces and sent through the slop-taking getFieldQuery below,
		// which also handles pending synonym phrases.
		return getFieldQuery(getField(pharse.getKey()), StringUtils.join(pharse.getValues(), ' '), pharse.getSlop());
	}
	
	protected Query parseBooleanElement(Tree booleanTree) throws SyntaxError{
		// An empty tree matches everything.
		if(booleanTree.isEmpty()){
			Query q = new MatchAllDocsQuery();
			q.setBoost(booleanTree.getBoost());
			return q;
		}
		BooleanQuery bq = new BooleanQuery(booleanTree.isDisableCoord());
		Query childQuery;
		for (Tree.QueryNode node : booleanTree) {
			childQuery = parseElement(node.element);
			if(childQuery == null)
				continue;
			// If every child was null, the result is an empty BooleanQuery.
			bq.add(childQuery, eleOpe2LucOpe(node.operator));
		}
		return bq;
	}
	
	/**
	 * Anything other than MUST or SHOULD, including null, maps to MUST_NOT.
	 */
	private static Occur eleOpe2LucOpe(cn.melneria.search.common.query.Operator ope){
		if(ope == cn.melneria.search.common.query.Operator.MUST)
			return Occur.MUST;
		else if(ope == cn.melneria.search.common.query.Operator.SHOULD)
			return Occur.SHOULD;
		return Occur.MUST_NOT;
	}
	
	
	
	final static int CONJ_NONE   = 0;
	final static int CONJ_AND    = 1;
	final static int CONJ_OR     = 2;

	final static int MOD_NONE    = 0;
	final static int MOD_NOT     = 10;
	final static int MOD_REQ     = 11;
	
	/*用字段的查询分析器切分文本，为每个词生成SpanTermQuery*/
	protected SpanQuery[] getSpanTextQuery(String field, String queryText) {
		// Returns null for an unknown or unindexed field, for null text, or when analysis yields
		// no tokens.
		SchemaField sf = schema.getFieldOrNull(field);
		if (sf == null || !sf.indexed() || queryText == null) {
			return null;
		}

		Analyzer analyzer = sf.getType().getQueryAnalyzer();
		CharTermAttribute termAtt = null;
		List<BytesRef> terms = new ArrayList<BytesRef>();
		TokenStream source = null;
		try {
			source = analyzer.tokenStream(field, queryText);
			// Lucene requires reset before the first incrementToken.
			source.reset();
			
			if (source.hasAttribute(CharTermAttribute.class)) {
				termAtt = source.getAttribute(CharTermAttribute.class);
			}

			if (termAtt != null) {
				// An IOException while iterating is swallowed, so the tokens read so far are still
				// used.
				try {
					boolean hasMoreTokens = source.incrementToken();
					while (hasMoreTokens) {
						// The term text is copied, because the attribute is reused for each token.
						terms.add(new BytesRef(termAtt.toString()));
						hasMoreTokens = source.incrementToken();
					}
				} catch (IOException e) {
					// ignore
				}
			}
		} catch (IOException e) {
			// Failures from tokenStream or reset are rethrown unchecked, so callers see no checked
			// exception.
			throw new RuntimeException("Error analyzing query text", e);
		} finally {
			IOUtils.closeWhileHandlingException(source);
		}
		if(terms.isEmpty())
			return null;
		
		SpanQuery[] spans = new SpanQuery[terms.size()];
		for (int i = 0; i < spans.length; i++) {
			spans[i] = new SpanTermQuery(new Term(field, terms.get(i)));
		}
		return spans;
	}

	@Override
	protected Query getFieldQuery(String field, String queryText, int slop) throws SyntaxError {
		// The parent builds the query, which can pass through newFieldQuery and add entries to
		// pharseSet. Those pending phrase and multi-phrase queries then get this slop, and the set
		// is cleared so they are not adjusted again.
		Query query = super.getFieldQuery(field, queryText, slop);
		//设置所有phraseQuery和multiPhraseQuery的slop
		if (CollectionUtils.isNotEmpty(pharseSet)) {
			for (Query q : pharseSet) {
				if (q instanceof PhraseQuery) {
					((PhraseQuery) q).setSlop(slop);
				}
				if (q instanceof MultiPhraseQuery) {
					((MultiPhraseQuery) q).setSlop(slop);
				}
			}
			pharseSet.clear();
		}

		return query;
	}
	
	
	
}
