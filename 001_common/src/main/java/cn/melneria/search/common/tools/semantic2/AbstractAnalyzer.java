/*
 * Loads dictionary entries, turned into words by a subclass's createWords, into a map keyed by
 * whitespace-collapsed text, and tracks the shortest and longest key lengths. Then analyze
 * lower-cases and trims the input and can split it on whitespace. It scans by greedy longest match
 * and returns copies of hits in first-seen order, plus a string of every unmatched character.
 * loadDict must run first: with an empty map, analyze returns null.
 */
package cn.melneria.search.common.tools.semantic2;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAnalyzer<T extends SemanticWord> implements SemanticAnalyzer<T>
{
    private int maxWord = 0;

    private int minWord = Integer.MAX_VALUE;

    private boolean splitBlank = true;

    /**
     * A later word with the same text replaces the earlier one.
     */
    private Map<String, T> wordMap = new HashMap<String, T>();

    public void setSplitBlank( boolean splitBlank )
    {
        this.splitBlank = splitBlank;
    }

    @Override
    public void loadDict( DictWordIterator dict )
    {
        DictWord w = null;
        while( ( w = dict.next() ) != null )
        {
            T[] sword = createWords( w );
            if( sword == null || sword.length == 0 )
            {
                continue;
            }
            for( T semanticWord : sword )
            {
                // Collapsing whitespace matches how analyze treats input when splitBlank is false;
                // with splitBlank true each sequence holds no whitespace, so a key containing a
                // space cannot match.
                semanticWord.setWord( semanticWord.getWord().replaceAll( "\\s+", " " ) );
                maxWord = Math.max( maxWord, semanticWord.getWord().length() );
                minWord = Math.min( minWord, semanticWord.getWord().length() );
                wordMap.put( semanticWord.getWord(), semanticWord );
            }
        }
        dict.close();
    }

    protected abstract T[] createWords( DictWord word );

    @SuppressWarnings( "unchecked" )
    @Override
    public SemanticResult<T> analyze( String input )
    {
        if( wordMap.isEmpty() )
        {
            return null;
        }
        if( StringUtils.isBlank( input ) )
        {
            return null;
        }
        // Keys are stored as createWords returns them, so only lower-case keys can match this
        // lower-cased input.
        input = input.trim().toLowerCase();
        if( input.length() < minWord )
        {
            return null;
        }
        Map<String, T> retMap = new LinkedHashMap<String, T>();
        String[] sequences = null;
        if( splitBlank )
        {
            sequences = input.split( "\\s+" );
        }
        else
        {
            sequences = new String[] { input.replaceAll( "\\s+", " " ) };
        }
        StringBuilder otherQuery = new StringBuilder();
        for( String sequence : sequences )
        {
            if( sequence.length() < minWord )
            {
                continue;
            }
            CharBuffer buffer = CharBuffer.wrap( sequence.toCharArray() );
            int start = 0;
            buffer.position( start ).limit( buffer.capacity() );
            while( buffer.hasRemaining() )
            {
                // The window starts at the longest key length, capped by what remains, and shrinks
                // by one down to minWord. Example: keys {ab, abc} and sequence xabcd. At x, xab
                // and xa miss, so x is copied. At a, abc matches and a space is written. At d only
                // one char is left, below minWord, so d is copied, giving "x d ".
                int toGet = Math.min( maxWord, buffer.remaining() );
                int flag = toGet;
                boolean find = false;
                while( flag >= minWord )
                {
                    String key = new String( buffer.array(), buffer.position(), flag );
                    T word = wordMap.get( key );
                    if( word != null )
                    {
                        // A repeated key adds the dictionary boost to the copy stored on its first
                        // hit, leaving the dictionary word's own boost unchanged.
                        if( retMap.containsKey( key ) )
                        {
                            T retW = retMap.get( key );
                            retW.setBoost( retW.getBoost() + word.getBoost() );
                        }
                        else
                        {
                            retMap.put( key, (T) word.getCopy() );
                        }
                        buffer.position( buffer.position() + flag );
                        otherQuery.append( " " );
                        find = true;
                        break;
                    }
                    else
                    {
                        flag--;
                    }
                }
                if( !find )
                {
                    otherQuery.append( buffer.get() );
                    start = buffer.position();
                    buffer.position( start ).limit( buffer.capacity() );
                }
            }
            otherQuery.append( " " );
        }
        return new SemanticResult<T>( new ArrayList<T>( retMap.values() ), otherQuery.toString() );
    }
}
