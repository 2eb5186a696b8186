/*
 * Tests LocalDataStorage in a temporary folder. Stored data comes back until it expires and is
 * kept as one file per key. Data stored with zero lifetime reads as null and leaves no file
 * behind. Removal deletes both the entry and its file.
 */
package cn.melneria.search.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalDataStorageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesGetsExpiresAndRemoves() throws Exception {
		LocalDataStorage storage = LocalDataStorage.getInstance(tmp.getRoot().getPath());
		// The key is a URL full of slashes and a question mark, yet it still yields a single file
		// in the folder.
		storage.storeData("http://a/b?c", "line1\nline2", 1, TimeUnit.HOURS);
		assertEquals("line1\nline2", storage.getStorageData("http://a/b?c").getData());
		assertEquals(1, tmp.getRoot().list().length);

		storage.storeData("old", "x", 0, TimeUnit.SECONDS);
		assertNull(storage.getStorageData("old"));
		assertEquals(1, tmp.getRoot().list().length);

		storage.removeData("http://a/b?c");
		assertNull(storage.getStorageData("http://a/b?c"));
		assertEquals(0, tmp.getRoot().list().length);
	}
}
