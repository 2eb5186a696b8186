package cn.melneria.search.plugins.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.icu.ICUTransformFilter;

import com.ibm.icu.text.Transliterator;

/**
 * Maps the traditional Chinese characters of each token to simplified ones (ICU's
 * "Traditional-Simplified" transliteration); other characters pass unchanged.
 */
public final class ChineseTraditionalToSimplifiedFilter extends TokenFilter {

	/** Built once and shared by every stream, as Lucene's ICUTransformFilterFactory shares its own. */
	private static final Transliterator TRADITIONAL_TO_SIMPLIFIED = Transliterator.getInstance("Traditional-Simplified");

	public ChineseTraditionalToSimplifiedFilter(TokenStream input) {
		super(new ICUTransformFilter(input, TRADITIONAL_TO_SIMPLIFIED));
	}

	@Override
	public boolean incrementToken() throws IOException {
		return input.incrementToken();
	}
}
