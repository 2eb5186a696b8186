/*
 * Word text with a float boost defaulting to 1. The analyzer keys on the text and sums boosts of
 * repeated matches on copies made by getCopy, so dictionary entries keep their own boost.
 */
package cn.melneria.search.common.tools.semantic2;

public class SemanticWord
{
    private String word;

    private float boost = 1f;

    public SemanticWord()
    {
    }

    public String getWord()
    {
        return word;
    }

    public void setWord( String word )
    {
        this.word = word;
    }

    public float getBoost()
    {
        return boost;
    }

    public void setBoost( float boost )
    {
        this.boost = boost;
    }

    public SemanticWord( String word, float boost )
    {
        super();
        this.word = word;
        this.boost = boost;
    }

    public SemanticWord getCopy()
    {
        return new SemanticWord( word, boost );
    }

    public String toString()
    {
        return "SemanticWord [word=" + word + ", boost=" + boost + "]";
    }
}
