/*
 * Tests Config. The default instance is read from config.properties on the class path and shared.
 * The typed getters fall back to the defaults they are given, and require rejects keys that are
 * absent or empty. A second test reads a properties file from disk and expects a missing file to
 * fail in the constructor.
 */
package cn.melneria.search.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsClassPathFileWithDefaultsAndTypes() {
		Config c = Config.getDefaultConfig();
		assertSame(c, Config.getDefaultConfig());
		assertEquals("http://localhost:8983/solr", c.require("solrServerUrl"));
		// The value is non-ASCII, so this also checks that the file's characters come through
		// intact.
		assertEquals("中文", c.getConfig("name"));
		// The value in the file, 2500, wins over the default 1. The next key is absent from the
		// file, so its default 7 comes back.
		assertEquals(Integer.valueOf(2500), c.getIntConfig("searchSoTimeout", 1));
		assertEquals(Integer.valueOf(7), c.getIntConfig("searchConnectTimeout", 7));
		assertNull(c.getIntConfig("absent"));
		assertTrue(c.getBooleanConfig("flag"));
		assertFalse(c.getBooleanConfig("absent"));
		assertTrue(c.getBooleanConfig("absent", true));
		// An empty value is treated as absent: the default "d" is returned here, and require fails
		// for it below.
		assertEquals("d", c.getConfig("empty", "d"));
		for (String key : new String[] { "empty", "absent" }) {
			try {
				c.require(key);
				fail(key);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void readsFileOnDisk() throws Exception {
		File f = tmp.newFile("my.properties");
		Files.write(f.toPath(), "logIndexName=searchlog\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("searchlog", new Config(f.getPath()).require("logIndexName"));
		try {
			new Config(new File(tmp.getRoot(), "none.properties").getPath());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
