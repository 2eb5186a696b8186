/*
 * Checks that FileLogReader turns a tab-separated search-log file into SearchLog records in file
 * order, and that its iterator stops returning records once it is closed.
 */
package cn.melneria.search.ks.admin.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.melneria.search.common.log.LogIterator;
import cn.melneria.search.common.log.SearchLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLogReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsEveryRecordOfTheFile() throws Exception {
		File f = tmp.newFile("any.log");
		// The records are date, app, result count and key. There is a blank line between the first
		// two, and the last record has no trailing newline. Both must still yield exactly three
		// records.
		Files.write(f.toPath(), ("2026-01-01 10:00:00\tbbs\t3\t手机\n\n2026-01-02 23:59:59\tnews\t0\tphone\n"
				+ "2026-01-03 00:00:00\tbbs\t1\tcase").getBytes(StandardCharsets.UTF_8));
		LogIterator itr = new FileLogReader(f).getIterator(null);
		List<String> read = new ArrayList<String>();
		SearchLog log;
		while ((log = itr.readNext()) != null) {
			read.add(log.getApp() + "," + log.getRetCount() + "," + log.getKey());
		}
		// A Chinese key survives, because the file is written in UTF-8.
		assertEquals("[bbs,3,手机, news,0,phone, bbs,1,case]", read.toString());
		itr.close();
		// After close, readNext gives null rather than reading on.
		assertNull(itr.readNext());
	}
}
