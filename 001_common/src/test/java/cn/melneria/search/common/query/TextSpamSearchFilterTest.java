/*
 * Checks TextSpamSearchFilter. A long domain-like query is spam from the start. A short one such
 * as ab.cd becomes spam only after trainSpam sees it with zero results. trainSpam returns whether
 * the query is marked after the call.
 */
package cn.melneria.search.common.query;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextSpamSearchFilterTest {

	@Test
	public void marksLongDomainsAndTrainedZeroHitQueries() {
		TextSpamSearchFilter filter = new TextSpamSearchFilter();
		assertTrue(filter.isSpamSearch("www.spam-shop.com"));
		assertFalse(filter.isSpamSearch("手机 壳"));
		// short domain-like queries count only once trained with no hits
		assertFalse(filter.isSpamSearch("ab.cd"));
		// A nonzero result count leaves the query unmarked.
		assertFalse(filter.trainSpam("ab.cd", null, 3));
		assertFalse(filter.isSpamSearch("ab.cd"));
		assertTrue(filter.trainSpam("ab.cd", null, 0));
		assertTrue(filter.isSpamSearch("ab.cd"));
		assertTrue(filter.trainSpam("ab.cd", null, 0));
		// ordinary text is never trained
		assertFalse(filter.trainSpam("手机", null, 0));
		assertFalse(filter.isSpamSearch("手机"));
	}
}
