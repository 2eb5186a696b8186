/*
 * Flags spam queries in two ways. A query of ten or more characters containing a dotted token is
 * spam outright. A query that trainSpam recorded, because it matched that token pattern yet got no
 * hits, is spam until two hours after it was recorded. Recorded queries live in an
 * insertion-ordered map on one shared instance, guarded by a read-write lock. The map drops its
 * oldest entry once a put brings it to 10000 entries or the tracked key bytes pass 4 MiB.
 */
package cn.melneria.search.common.query;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class TextSpamSearchFilter implements SpamSearchFilter {

	/**
	 * Needs two or more word characters, a dot, and two or more again; "abc.de" matches, but "a.b"
	 * does not, because each part needs two characters.
	 */
	private static final Pattern SPAM_PATTERN = Pattern.compile("[\\d\\w]{2,}(\\.[\\d\\w]{2,})+");

	private static final int CACHE_SIZE = 10000;
	private static final int CACHE_BYTES = 4 * 1024 * 1024;

	/**
	 * Two hours in milliseconds: 2*60*60*1000 = 7,200,000.
	 */
	private static final long CACHE_EXPIRE = 2 * 60 * 60 * 1000;

	private static final int SPAM_LENGTH_THRESHOLD = 10;

	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Running total of getBytes() lengths of the cached keys, using the default charset; it is
	 * raised in trainSpam and lowered on eviction or expiry.
	 */
	private int currentCacheBytes = 0;

	private Map<String, Long> cache = new LinkedHashMap<String, Long>() {
		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry<String, Long> eldest) {

			// LinkedHashMap calls this after each put and removes the eldest entry when it returns
			// true, so the bytes are subtracted here to keep the total in step with the map.
			if (currentCacheBytes > CACHE_BYTES) {
				currentCacheBytes -= eldest.getKey().getBytes().length;
				return true;
			} else if (size() >= CACHE_SIZE) {
				currentCacheBytes -= eldest.getKey().getBytes().length;
				return true;
			}

			return false;
		}

	};

	@Override
	public boolean isSpamSearch(String q) {

		try {
			lock.readLock().lock();

			// 10个字符以上的query命中spam规则
			if (SPAM_PATTERN.matcher(q).find() && q.length() >= SPAM_LENGTH_THRESHOLD) {
				return true;
			}

			Long v = cache.get(q);

			if (v == null) {
				return false;
			}

			// An expired entry is removed and reported as not spam. The read lock is released
			// first because a ReentrantReadWriteLock cannot upgrade a held read lock to the write
			// lock. It is taken again afterwards so the unlock in finally stays balanced.
			if (System.currentTimeMillis() - v >= CACHE_EXPIRE) {

				lock.readLock().unlock();
				lock.writeLock().lock();

				cache.remove(q);
				currentCacheBytes -= q.getBytes().length;

				lock.writeLock().unlock();
				lock.readLock().lock();

				return false;
			}

			return true;
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public boolean trainSpam(String q, HttpServletRequest request, long hits) {

		// Only queries that match the token pattern and got zero (or negative) hits are recorded;
		// everything else returns false.
		if (SPAM_PATTERN.matcher(q).find() && hits < 1) {

			lock.writeLock().lock();

			// A duplicate keeps its original timestamp, so expiry counts from the first time it
			// was recorded.
			if(cache.containsKey(q)) {
				lock.writeLock().unlock();
				return true;
			}

			// The bytes are added before put because removeEldestEntry, which runs inside put,
			// reads the total.
			currentCacheBytes += q.getBytes().length;

			cache.put(q, System.currentTimeMillis());

			lock.writeLock().unlock();

			return true;
		}
		return false;
	}

	private static TextSpamSearchFilter instance = new TextSpamSearchFilter();

	public static TextSpamSearchFilter getInstance() {
		return instance;
	}
}
