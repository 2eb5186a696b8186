/*
 * Token filter factory whose create method wraps each incoming token stream in a
 * ChineseTraditionalToSimplifiedFilter; the constructor hands its argument map to the base factory
 * unchanged.
 */
package cn.melneria.search.plugins.analysis;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class ChineseTSTransformTokenizerFactory extends TokenFilterFactory {
    
    public ChineseTSTransformTokenizerFactory(Map<String, String> args) {
        super(args);
    }
    
    public TokenStream create(TokenStream input) {
        return new ChineseTraditionalToSimplifiedFilter(input);
    }
}
