/*
 * Walks every substring of one input, shortest first: for each length from the mapping's minimum
 * to its maximum, it tries every start offset left to right. Each find resumes after the previous
 * hit, so overlapping words are all reported. Example: with words {ab, abc}, input abcd yields ab
 * at 0 to 2, then abc at 0 to 3. At length 4, above the maximum, find returns false and the
 * getters report -1 or null.
 */
package cn.melneria.search.common.tools.sensitive;

import org.apache.log4j.Logger;

class SensitiveMatcherImpl implements SensitiveMatcher
{
    private static Logger logger = Logger.getLogger( SensitiveMatcherImpl.class );

    private AnalyzeSensitiveFilter.WordMapping mapping;

    private String input;

    private int testLength;

    private int testOffset;

    /**
     * The last valid start offset for the current length; -1 means the next length must be set up
     * first.
     */
    private int maxInc = -1;

    private SensitiveWord currentWord = null;

    private int currentStart = 0;

    private int currentEnd = 0;

    public SensitiveMatcherImpl( AnalyzeSensitiveFilter.WordMapping mapping, String input )
    {
        this.mapping = mapping;
        this.input = input;
        this.testLength = mapping.getMinWordLen();
    }

    @Override
    public boolean find()
    {
        while( true )
        {
            if( maxInc < 0 )
            {
                if( testLength > mapping.getMaxWordLen() )
                {
                    setEndState();
                    return false;
                }
                if( testLength > input.length() )
                {
                    setEndState();
                    return false;
                }
                testOffset = 0;
                maxInc = input.length() - testLength;
            }
            String test = input.substring( testOffset, testLength + testOffset );
            if( ( currentWord = mapping.hasWord( test ) ) != null )
            {
                currentStart = testOffset;
                currentEnd = testOffset + testLength;
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "Find a sensitive word [" + test + "] in " + input );
                }
                // Advancing before returning keeps the next find from reporting this same hit
                // again.
                addAndcheckTestOffset();
                return true;
            }
            // A miss goes on at the next window until a hit or until the lengths run out.
            addAndcheckTestOffset();
        }
    }

    private void addAndcheckTestOffset()
    {
        testOffset++;
        if( testOffset > maxInc )
        {
            maxInc = -1;
            testLength++;
        }
    }

    @Override
    public int getStart()
    {
        return currentStart;
    }

    @Override
    public int getEnd()
    {
        return currentEnd;
    }

    @Override
    public String getMatch()
    {
        if( currentWord != null )
        {
            return currentWord.getWord();
        }
        return null;
    }

    @Override
    public int getStable()
    {
        if( currentWord != null )
        {
            return currentWord.getStable();
        }
        return -1;
    }

    private void setEndState()
    {
        currentEnd = -1;
        currentStart = -1;
        currentWord = null;
    }

    public String toString()
    {
        return "MatcherInfo [input=" + input + ", matchWord=" + currentWord + ", matchStart=" + currentStart + ", matchEnd="
                + currentEnd + "]";
    }
}
