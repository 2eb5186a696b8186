package cn.melneria.search.plugins.parser.synonym;

import java.util.List;

/**
 * A piece of the searched text and its synonyms; the synonyms are null for a piece that has none.
 */
public class SynonymResult {

	private String orginalWord;
	private List<String> synonymWords;

	public SynonymResult(String orginalWord, List<String> synonymWords) {
		this.orginalWord = orginalWord;
		this.synonymWords = synonymWords;
	}

	public String getOrginalWord() {
		return orginalWord;
	}

	public List<String> getSynonymWords() {
		return synonymWords;
	}
}
