/*
 * Keeps a sensitive-word mapping built from a SensitiveWordSource and hands out matchers over it.
 * The constructors load once synchronously, then start the inherited thread, whose doRun reloads
 * again. Each load fills a fresh WordMapping under loadLock. It publishes the mapping through the
 * volatile field only if at least one word arrived, so a matcher gets only a fully loaded mapping.
 */
package cn.melneria.search.common.tools.sensitive;

import cn.melneria.search.common.Configuration;
import cn.melneria.search.common.util.DailyFixTimeRunThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AnalyzeSensitiveFilter extends DailyFixTimeRunThread implements SensitiveFilter
{
    private static final Logger logger = Logger.getLogger( AnalyzeSensitiveFilter.class );

    private ReentrantLock loadLock = new ReentrantLock();

    protected volatile WordMapping mapping = null;

    private volatile boolean closed = false;

    private SensitiveWordSource source;

    public AnalyzeSensitiveFilter( Configuration config )
    {
        // Source settings come from config keys sensitiveWordDb, which is required, and
        // sensitiveFilterDomain; an unset reload time is passed on as an empty string.
        this( new PostgresqlSensitiveWordSource( config.require( "sensitiveWordDb" ), config.getConfig(
                "sensitiveFilterDomain", "pconline" ) ), config.getConfig( "sensitiveWordReloadTime", "" ) );
    }

    public AnalyzeSensitiveFilter( SensitiveWordSource source, String realodTime )
    {
        super( realodTime, "SensitiveWord-Load-Thread" );
        this.source = source;
        // Loading before start puts the first mapping in place by the time the constructor
        // returns, if the source gave any words.
        doLoad();
        start();
    }

    @Override
    protected void doRun()
    {
        doLoad();
    }

    @Override
    public SensitiveMatcher matchSensitive( String input )
    {
        // The volatile field is read once, so a reload during this call cannot swap the mapping
        // the matcher is built on.
        return hasSensitiveInMapping( input, mapping );
    }

    private SensitiveMatcher hasSensitiveInMapping( String input, WordMapping mapping )
    {
        if( StringUtils.isBlank( input ) )
        {
            return SensitiveMatcher.EMPTY_MATCHER;
        }
        // nothing loaded yet
        if( mapping == null )
        {
            return SensitiveMatcher.EMPTY_MATCHER;
        }
        input = input.trim();
        // Trimmed input shorter than the shortest word cannot contain one.
        if( input.length() < mapping.getMinWordLen() )
        {
            return SensitiveMatcher.EMPTY_MATCHER;
        }
        if( !mapping.hasMapping() )
        {
            return SensitiveMatcher.EMPTY_MATCHER;
        }
        return new SensitiveMatcherImpl( mapping, input );
    }

    @Override
    public void reload( SensitiveWordSource source )
    {
        // Being reentrant, the lock lets doLoad, which already holds it, call reload, and it
        // serialises direct reloads with the thread's loads.
        loadLock.lock();
        try
        {
            int total = 0;
            WordMapping mapping = new WordMapping();
            SensitiveWord word = null;
            while( ( word = source.nextWord() ) != null )
            {
                if( closed )
                {
                    // Stopping here leaves the previous mapping published, and the finally block
                    // still releases the lock.
                    return;
                }
                mapping.addWord( word );
                total++;
            }
            // Published only when filled, so matching never reads a mapping still being loaded; a
            // load without words keeps the previous one.
            if( total > 0 )
            {
                this.mapping = mapping;
            }
            logger.info( "Load SensitiveFilter with [" + total + "] words" );
        }
        finally
        {
            loadLock.unlock();
        }
    }

    private void doLoad()
    {
        try
        {
            loadLock.lock();
            reload( source );
        }
        finally
        {
            loadLock.unlock();
        }
    }

    public void close()
    {
        super.shutdown();
        // Set after shutdown so that a load already under way stops once the next word arrives.
        closed = true;
    }

    /**
     * Holds words by exact text, with the last duplicate winning, and length bounds over every
     * word added; when empty, minWordLen stays Integer.MAX_VALUE and hasMapping is false.
     */
    static class WordMapping
    {
        private int minWordLen = Integer.MAX_VALUE;

        private int maxWordLen = 0;

        private Map<String, SensitiveWord> wordMap = new HashMap<String, SensitiveWord>();

        public void addWord( SensitiveWord word )
        {
            wordMap.put( word.getWord(), word );
            minWordLen = Math.min( word.getWord().length(), minWordLen );
            maxWordLen = Math.max( word.getWord().length(), maxWordLen );
        }

        public SensitiveWord hasWord( String word )
        {
            return wordMap.get( word );
        }

        public int getMaxWordLen()
        {
            return maxWordLen;
        }

        public boolean hasMapping()
        {
            return MapUtils.isNotEmpty( wordMap );
        }

        public int getMinWordLen()
        {
            return minWordLen;
        }
    }
}
