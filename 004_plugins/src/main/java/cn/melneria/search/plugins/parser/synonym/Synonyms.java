/*
 * Keeps a site's synonym map together with the field type whose query analyzer tokenized its
 * rules. getSynonyms analyzes text with that same analyzer. It then walks the map's FST token by
 * token to find the longest entry starting at each position, and cuts the text into matched and
 * plain pieces. The nested parser builds the map and wraps it so the field type travels with it.
 */
package cn.melneria.search.plugins.parser.synonym;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.synonym.SolrSynonymParser;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.store.ByteArrayDataInput;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.fst.FST;
import org.apache.solr.schema.FieldType;

/**
 * The synonyms of a site (a synonyms file in Solr's format, "a,b,c" or "a=>b"), analyzed with the
 * query analyzer of a field type.
 */
public class Synonyms extends SynonymMap {

	private FieldType fieldType;

	public Synonyms(SynonymMap map, FieldType fieldType) {
		super(map.fst, map.words, map.maxHorizontalContext);
		this.fieldType = fieldType;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	/**
	 * Splits the text into the longest words that have synonyms and the pieces between them (whose
	 * synonyms are null). The list is empty when no word of the text has synonyms.
	 */
	public List<SynonymResult> getSynonyms(String text) throws IOException {
		// Without an FST there is nothing to match, so the result is empty.
		if (fst == null)
			return Collections.emptyList();
		List<String> terms = new ArrayList<String>();
		List<int[]> offsets = new ArrayList<int[]>();
		// The text must be tokenized the same way the rules were, so lookups use the field type's
		// query analyzer. Offsets are kept so pieces can be cut from the original text.
		TokenStream ts = fieldType.getQueryAnalyzer().tokenStream("", text);
		try {
			CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
			OffsetAttribute offset = ts.addAttribute(OffsetAttribute.class);
			ts.reset();
			while (ts.incrementToken()) {
				terms.add(term.toString());
				offsets.add(new int[] { offset.startOffset(), offset.endOffset() });
			}
			ts.end();
		} finally {
			IOUtils.closeWhileHandlingException(ts);
		}

		List<SynonymResult> results = new ArrayList<SynonymResult>();
		int plainStart = 0;
		FST.BytesReader reader = fst.getBytesReader();
		FST.Arc<BytesRef> arc = new FST.Arc<BytesRef>();
		for (int i = 0; i < terms.size();) {
			// the longest run of tokens from i that the map holds
			int matchEnd = -1;
			BytesRef matchOutput = null;
			BytesRef output = fst.outputs.getNoOutput();
			fst.getFirstArc(arc);
			int j = i;
			// Feeds each token's code points into the FST, then the word separator before the next
			// token; a missing arc ends the walk. A final arc after a whole token records the end
			// and full output of the longest match so far. For example, with rules for a and a b
			// and tokens a b c, the walk ends with matchEnd at 2, just past b.
			walk: while (j < terms.size()) {
				String t = terms.get(j);
				for (int k = 0; k < t.length(); k += Character.charCount(t.codePointAt(k))) {
					if (fst.findTargetArc(t.codePointAt(k), arc, arc, reader) == null)
						break walk;
					output = fst.outputs.add(output, arc.output);
				}
				j++;
				if (arc.isFinal()) {
					matchEnd = j;
					matchOutput = fst.outputs.add(output, arc.nextFinalOutput);
				}
				if (fst.findTargetArc(WORD_SEPARATOR, arc, arc, reader) == null)
					break;
				output = fst.outputs.add(output, arc.output);
			}
			// No rule starts at this token, so it stays in the plain piece and the scan moves one
			// token on.
			if (matchEnd < 0) {
				i++;
				continue;
			}
			// The tokens skipped since the last match become one plain piece, cut from the
			// original text by offsets so that its spacing and case survive.
			if (plainStart < i)
				results.add(new SynonymResult(text.substring(offsets.get(plainStart)[0], offsets.get(i - 1)[1]), null));
			String original = StringUtils.join(terms.subList(i, matchEnd), ' ');
			List<String> words = new ArrayList<String>();
			ByteArrayDataInput in = new ByteArrayDataInput(matchOutput.bytes, matchOutput.offset, matchOutput.length);
			// The first vint carries the word count shifted up one bit, with a flag in the low bit
			// that is ignored here. Each following vint is an id into words.
			int count = in.readVInt() >>> 1;
			BytesRef scratch = new BytesRef();
			for (int n = 0; n < count; n++) {
				this.words.get(in.readVInt(), scratch);
				String word = scratch.utf8ToString().replace(WORD_SEPARATOR, ' ');
				// The matched words themselves and repeated synonyms are left out; a match whose
				// only synonyms equal itself gets null.
				if (!word.equals(original) && !words.contains(word))
					words.add(word);
			}
			results.add(new SynonymResult(text.substring(offsets.get(i)[0], offsets.get(matchEnd - 1)[1]), words.isEmpty() ? null : words));
			i = plainStart = matchEnd;
		}
		if (results.isEmpty())
			return Collections.emptyList();
		if (plainStart < terms.size())
			results.add(new SynonymResult(text.substring(offsets.get(plainStart)[0], offsets.get(terms.size() - 1)[1]), null));
		return results;
	}

	/**
	 * Reads synonyms files (Solr's format, expanding "a,b" both ways) with the field type's query
	 * analyzer.
	 */
	public static class SynonymParser extends SolrSynonymParser {

		private FieldType fieldType;

		public SynonymParser(FieldType fieldType) {
			super(true, true, fieldType.getQueryAnalyzer());
			this.fieldType = fieldType;
		}

		@Override
		public Synonyms build() throws IOException {
			return new Synonyms(super.build(), fieldType);
		}
	}
}
