/*
 * Parses each lower-cased dictionary entry as word^boost, with text before the first caret as the
 * word and text after it as the boost.
 */
package cn.melneria.search.common.tools.semantic2;

public class SimpleSemantic extends AbstractAnalyzer<SemanticWord>
{
    @Override
    protected SemanticWord[] createWords( DictWord word )
    {
        SemanticWord w = new SemanticWord();
        String kw = word.getWord().toLowerCase();
        int bstIdx = kw.indexOf( '^' );
        if( bstIdx >= 0 )
        {
            // A caret at the start leaves no word text, so null is returned and loadDict skips the
            // entry.
            if( bstIdx == 0 )
            {
                return null;
            }
            String boost = kw.substring( bstIdx + 1 );
            if( boost.length() > 0 )
            {
                // An empty or unparsable boost keeps the default 1: car^x gives word car with
                // boost 1, and car^2.5 gives boost 2.5.
                try
                {
                    w.setBoost( Float.parseFloat( boost ) );
                }
                catch( java.lang.NumberFormatException ne )
                {
                }
            }
            kw = kw.substring( 0, bstIdx );
        }
        w.setWord( kw );
        return new SemanticWord[] { w };
    }
}
