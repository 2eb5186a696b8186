/*
 * Builds Lucene queries for Solr requests, with optional synonym expansion and an extra query
 * copied across several fields. parse runs the main query string through a lazily created
 * SynonymQueryParser and hands the result to generateExpandQ. generateExpandQ parses the expand.q
 * parameter against one field from expand.fields, and expandQuery then copies each term or phrase
 * onto the other listed fields. Both parses share one cached parser, so the df, useSynonym and
 * q.op values read on its first creation apply to each.
 */
package cn.melneria.search.plugins.parser;

import cn.melneria.search.plugins.parser.synonym.Synonyms;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QueryParsing;
import org.apache.solr.search.SyntaxError;

/**
 * <p>支持同义词展开的查询解析器</p>
 * <p/>
 * 在请求参数中添加useSynonym参数,改为yes是启用同义词展开,默认为不启用
 */
public class SynonymQParser extends QParser {


    /**
     * q.dop参数名
     */
    public static final String DEFAULT_DYNAMIC_QUERY_OPERATOR = "q.dop";

    /**
     * Synonym data supplied by the constructor; it is given to the parser only when the request
     * sets useSynonym to true.
     */
    private Synonyms synonyms;

    /**
     * Created on the first call to getParser and reused by every later parse in this instance.
     */
    private SynonymQueryParser parser;

    public SynonymQParser(String qstr, SolrParams localParams, SolrParams params,
                          SolrQueryRequest req, Synonyms synonyms) {
        super(qstr, localParams, params, req);
        this.synonyms = synonyms;
    }

    public Query parse() throws SyntaxError {
        String qstr = getString();
        return generateExpandQ(getParser().parse(qstr));


    }

    /**
     * df falls back to the schema's default search field. The synonym set is passed as null unless
     * useSynonym is true, and since the default is false, expansion stays off when the parameter
     * is absent.
     */
    private SynonymQueryParser getParser() {

        if (parser == null) {
            String defaultField = getParam("df");
            if (defaultField == null) {
                defaultField = getReq().getSchema().getDefaultSearchFieldName();
            }

            Synonyms synonyms = getParams().getBool("useSynonym", false) ? this.synonyms : null;

            parser = new SynonymQueryParser(this, defaultField, synonyms);

            parser.setDefaultOperator(QueryParsing.getQueryParserDefaultOperator(
                    getReq().getSchema(), getParam(QueryParsing.OP)));
        }
        return parser;

    }


    /**
     * Returns q unchanged when expand.q is blank, when no expand.fields are parsed, or when
     * expand.q parses to null. Otherwise q and the expanded query become two MUST clauses of a new
     * BooleanQuery, or the expanded query is returned alone when q is null.
     */
    @Deprecated
    private Query generateExpandQ(Query q) throws SyntaxError {
        String expandQ = getParams().get("expand.q");
        if (StringUtils.isBlank(expandQ)) {
            return q;
        }
        String[] expandFields = getParams().getParams("expand.fields");
        Map<SchemaField, Float> fieldMap = null;
        fieldMap = FieldUtil.parseFields(getReq().getSchema(), expandFields, fieldMap);
        if (MapUtils.isEmpty(fieldMap)) {
            return q;
        }

        //过滤掉fieldMap类型不一致的字段
        Iterator<Map.Entry<SchemaField, Float>> it = fieldMap.entrySet().iterator();
        String typeName = null;
        String fieldNmae = null;
        while (it.hasNext()) {
            if (typeName == null) {
                SchemaField sf = it.next().getKey();
                fieldNmae = sf.getName();
                typeName = sf.getType().getTypeName();
            } else if (!typeName.equals(it.next().getKey().getType().getTypeName())) {
                it.remove();
            }
        }

        expandQ = expandQ.trim();


        // The text is escaped with FieldUtil.escapeQStr before the reference field name is
        // prefixed, so it is parsed against that field rather than the default field.
        expandQ = FieldUtil.escapeQStr(expandQ);

        expandQ = fieldNmae + ":" + expandQ;

        SynonymQueryParser parser = getParser();
        Query tempQ = parser.parse(expandQ);
        if (tempQ == null) {
            return q;
        }

        Query modifiedQ = expandQuery(tempQ, fieldMap);

        if (q == null) {
            return modifiedQ;
        }
        BooleanQuery bq = new BooleanQuery();
        bq.add(q, BooleanClause.Occur.MUST);
        bq.add(modifiedQ, BooleanClause.Occur.MUST);
        return bq;


    }

    /**
     * Walks a parsed query recursively and copies it onto every field in fieldMap, boosting each
     * copy by that field's map value. When the map has an entry for the query's own field, the
     * original is boosted by that value instead. BooleanQuery and DisjunctionMaxQuery are rebuilt
     * only when a child changed, and query types not handled below pass through unchanged.
     */
    @Deprecated
    private Query expandQuery(Query q, Map<SchemaField, Float> fieldMap) {
        if (q instanceof TermQuery) {
            Term original = ((TermQuery) q).getTerm();

            // If disjunction maximum is used - it requires special casing
            boolean disjunctionMax = req.getParams().getBool(
                    "expand.disjunction", false);

            // With expand.disjunction=true the copies go into a DisjunctionMaxQuery with tie
            // breaker 0, so a document scores by its best matching field only. Otherwise a
            // BooleanQuery of SHOULD clauses sums the matching fields' scores.
            if (disjunctionMax) {
                DisjunctionMaxQuery tmp = new DisjunctionMaxQuery(0.0F);
                tmp.add(q);
                for (Map.Entry<SchemaField, Float> en : fieldMap.entrySet()) {
                    if (!en.getKey().getName().equals(original.field())) {
                        TermQuery tq = new TermQuery(new Term(en.getKey()
                                .getName(), original.bytes()));
                        tq.setBoost(en.getValue().floatValue());
                        tmp.add(tq);
                    } else {
                        // The existing query object is boosted in place rather than copied.
                        q.setBoost(en.getValue().floatValue());
                    }
                }
                return tmp;
            } else {
                BooleanQuery tmp = new BooleanQuery(
                        false);
                tmp.add(q, BooleanClause.Occur.SHOULD);
                for (Map.Entry<SchemaField, Float> en : fieldMap.entrySet()) {
                    if (!en.getKey().getName().equals(original.field())) {
                        TermQuery tq = new TermQuery(new Term(en.getKey()
                                .getName(), original.bytes()));
                        tq.setBoost(en.getValue().floatValue());
                        tmp.add(tq, BooleanClause.Occur.SHOULD);
                    } else {
                        q.setBoost(en.getValue().floatValue());
                    }
                }
                return tmp;
            }
        } else if (q instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) q;
            BooleanQuery clone = new BooleanQuery(
                    bq.isCoordDisabled());
            boolean modified = false;
            for (Iterator<BooleanClause> i = bq.iterator(); i.hasNext(); ) {
                BooleanClause booleanClause = i.next();
                Query tmp = expandQuery(booleanClause.getQuery(), fieldMap);
                // The identity check works because expandQuery returns the same instance for any
                // subquery it leaves alone. modified therefore stays false unless some child was
                // expanded, and in that case the original bq is returned.
                if (tmp != booleanClause.getQuery()) {
                    modified = true;
                    clone.add(new BooleanClause(tmp, booleanClause.getOccur()));
                } else {
                    clone.add(booleanClause);
                }
            }
            return modified ? clone : bq;
        } else if (q instanceof DisjunctionMaxQuery) {
            DisjunctionMaxQuery dq = (DisjunctionMaxQuery) q;
            DisjunctionMaxQuery clone = new DisjunctionMaxQuery(
                    dq.getTieBreakerMultiplier());
            boolean modified = false;
            for (Iterator<Query> i = dq.iterator(); i.hasNext(); ) {
                Query query = i.next();
                Query tmp = expandQuery(query, fieldMap);
                if (tmp != query) {
                    modified = true;
                    clone.add(tmp);
                } else {
                    clone.add(query);
                }
            }
            return modified ? clone : q;
        } else if (q instanceof PhraseQuery) {
            PhraseQuery pq = (PhraseQuery) q;
            if (pq.getTerms() == null) {
                return q;
            }
            // The phrase's own field is read from its first term, and each other field gets a copy
            // with the same slop, term bytes and positions. For example, title:"a b" with fieldMap
            // {title:2, body:1} yields title:"a b"^2 OR body:"a b"^1, with coord disabled.
            BooleanQuery bq = new BooleanQuery(true);
            bq.add(pq, BooleanClause.Occur.SHOULD);
            for (Map.Entry<SchemaField, Float> en : fieldMap.entrySet()) {
                if (en.getKey().getName().equals(pq.getTerms()[0].field())) {
                    pq.setBoost(en.getValue().floatValue());
                } else {
                    PhraseQuery clone = new PhraseQuery();
                    clone.setSlop(pq.getSlop());

                    for (int i = 0; i < pq.getTerms().length; i++) {
                        clone.add(new Term(en.getKey().getName(), pq.getTerms()[i].bytes()), pq.getPositions()[i]);
                    }
                    clone.setBoost(en.getValue().floatValue());
                    bq.add(clone, BooleanClause.Occur.SHOULD);
                }
            }
            return bq;
        } else {
            return q;
        }
    }


}
