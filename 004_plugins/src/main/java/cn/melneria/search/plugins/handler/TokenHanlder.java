/*
 * Solr request handler that runs a text through a schema field type's analyzer and returns the
 * tokens it produces. The type comes from tk.type, or failing that from the type of the field
 * named by tk.field, and a request that resolves neither is rejected as BAD_REQUEST. With a
 * non-blank tk.value it uses the index analyzer when tk.analyer is "index" in any case and the
 * query analyzer otherwise; tk.count caps the number of tokens and tk.detail adds offsets and
 * position increments. A blank value yields an empty result list.
 */
package cn.melneria.search.plugins.handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.common.SolrException;
import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.SchemaField;

public class TokenHanlder extends RequestHandlerBase {

    public static final String TK_PARAM_FIELD         = "tk.field";
    public static final String TK_PARAM_TYPE          = "tk.type";
    public static final String TK_PARAM_COUNT         = "tk.count";
    public static final String TK_PARAM_ANALYZER_TYPE = "tk.analyer";
    public static final String TK_PARAM_ANALYSIS_VALUE  = "tk.value";
    public static final String TK_PARAM_IS_DETAIL     = "tk.detail";

    @Override
    public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
        FieldType ft = null;
        String type = req.getParams().get(TK_PARAM_TYPE);
        String field = req.getParams().get(TK_PARAM_FIELD);
        if (StringUtils.isNotBlank(type)) {
            ft = req.getSchema().getFieldTypeByName(type);
        }
        // The field is consulted only when tk.type is blank or names no known type, so tk.type
        // wins when both resolve.
        if (ft == null && StringUtils.isNotBlank(field)) {
            SchemaField sf = req.getSchema().getFieldOrNull(field);
            if (sf != null) {
                ft = sf.getType();
            }
        }
        if (ft == null) {
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,"fieldType [" + type + "] or field [" + field + "] not found");
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        String value = req.getParams().get(TK_PARAM_ANALYSIS_VALUE);
        if (StringUtils.isNotBlank(value)) {
            // A missing, zero or negative count means no limit.
            int count = req.getParams().getInt(TK_PARAM_COUNT, Integer.MAX_VALUE);
            if (count <= 0) {
                count = Integer.MAX_VALUE;
            }
            boolean isDetail = req.getParams().getBool(TK_PARAM_IS_DETAIL, false);
            String anaylzerType = req.getParams().get(TK_PARAM_ANALYZER_TYPE);
            Analyzer analyzer = null;
            if ("index".equalsIgnoreCase(anaylzerType)) {
                analyzer = ft.getAnalyzer();
            } else {
                analyzer = ft.getQueryAnalyzer();
            }
            TokenStream ts = analyzer.tokenStream("", value);
            ts.reset();
            // getAttribute needs the analyzer chain to provide term and offset attributes already,
            // while addAttribute creates a position increment attribute if the chain has none.
            CharTermAttribute term = ts.getAttribute(CharTermAttribute.class);
            OffsetAttribute offset = ts.getAttribute(OffsetAttribute.class);
            PositionIncrementAttribute pos = ts.addAttribute(PositionIncrementAttribute.class);
            int realCount = 0;
            while (ts.incrementToken()) {
                realCount++;
                // The check follows the increment: with count 2 and three tokens, the third raises
                // realCount to 3 and breaks, leaving two entries.
                if (realCount > count) {
                    break;
                }
                Map<String, Object> token = new HashMap<String, Object>();
                token.put("token", term.toString());
                if (isDetail) {
                    token.put("start", offset.startOffset());
                    token.put("end", offset.endOffset());
                    // This is the increment from the previous token rather than an absolute
                    // position: 1 for adjacent tokens, 0 for a token stacked on the previous
                    // position.
                    token.put("pos", pos.getPositionIncrement());
                }
                result.add(token);
            }
            ts.close();
        }
        rsp.add("result", result);
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getSource() {
        return null;
    }
    
    /**
     * Stand-alone utility not used by the handler: it connects a cloud client to a ZooKeeper
     * ensemble, overwrites one config node's data with a local file's content, then shuts the
     * client down.
     */
    public static void  main(String[] args)throws Exception {
        CloudSolrServer server = new CloudSolrServer("127.0.0.1:2181");
        server.connect();
        server.getZkStateReader().getZkClient().setData("/configs/pcauto_cms_local/solrconfig.xml", new File("/Users/someuser/solrconfig.xml"), true);
        server.shutdown();
    }

}
