/*
 * Writes index data with XFormatIndexWriter through BaseIndexRunner and reads it back with
 * XFormatReader, checking record order, value types, the limit on field names and recovery after a
 * record fails. It also checks how RafBufferedInputStream.skip counts bytes already buffered, and
 * that FileBaseIndexWriter writes JSON lines and refuses query deletes. Files are written under
 * the TemporaryFolder rule's folders and named after the index.
 */
package cn.melneria.search.common.indexwriter.xformat;

import static org.junit.Assert.*;

import cn.melneria.search.common.BaseIndexRunner;
import cn.melneria.search.common.indexwriter.FileBaseIndexWriter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XFormatIndexWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAddsAndDeletesThatTheReaderReadsBack() throws Exception {
		// Both compression settings go through the same round trip, each in a fresh folder.
		for (boolean compress : new boolean[] { false, true }) {
			File dir = tmp.newFolder();
			XFormatIndexWriter writer = new XFormatIndexWriter(dir.getPath(), false, compress);
			Map<String, Object> doc = new HashMap<String, Object>();
			doc.put("id", "1");
			doc.put("tags", Arrays.asList("a", null, "b"));
			doc.put("nums", new int[] { 3, 4 });
			doc.put("time", new Date(1000L));
			doc.put("price", 2.5d);
			doc.put("name", "名字");
			Map<String, Object> upd = new HashMap<String, Object>();
			upd.put("id", "2");
			upd.put("tags", Arrays.asList(null, "c"));
			BaseIndexRunner runner = new BaseIndexRunner("goods", writer);
			runner.updateData(Arrays.asList(doc), Arrays.asList(upd), Arrays.asList("7", "8"));
			runner.deleteDataByQuery("type:x");
			writer.close();

			XFormatReader reader = new XFormatReader(new File(dir, "goods.xformat"));
			ReaderProcessor.Entry<Map<String, Object>> e = reader.readMap();
			// The deletes come back first even though they were passed last, followed by the add,
			// the update and then the query delete.
			assertEquals(ReaderProcessor.DataType.DELETE, e.getDataType());
			assertEquals(Arrays.asList("7", "8"), e.getData());
			Map<String, Object> read = reader.readMap().getAppendData();
			assertEquals(Arrays.asList("a", null, "b"), read.get("tags"));
			// The int[] comes back as a List of Integer.
			assertEquals(Arrays.asList(3, 4), read.get("nums"));
			assertEquals(new Date(1000L), read.get("time"));
			assertEquals(2.5d, read.get("price"));
			assertEquals("名字", read.get("name"));
			assertEquals("1", read.get("id"));
			// The update record is read through the Solr processor, and the null list element
			// survives into the SolrInputDocument.
			SolrInputDocument sdoc = reader.read(ReaderProcessor.Processors.newSolrProcessor()).getAppendData();
			assertEquals("2", sdoc.getFieldValue("id"));
			assertEquals(Arrays.asList(null, "c"), sdoc.getFieldValues("tags"));
			e = reader.readMap();
			assertEquals(ReaderProcessor.DataType.QUERY_DELETE, e.getDataType());
			assertEquals(Arrays.asList("type:x"), e.getData());
			// A null entry marks the end of the file.
			assertNull(reader.readMap());
			reader.close();
		}
	}

	@Test
	public void fieldOffsetsStopAt255() throws Exception {
		XFormatIndexWriter writer = new XFormatIndexWriter(tmp.getRoot().getPath(), false, false);
		Map<String, Object> doc = new HashMap<String, Object>();
		for (int i = 0; i < 256; i++)
			doc.put("f" + i, i);
		writer.writeTo("wide", BaseIndexRunner.updateDataToMap(Arrays.asList(doc), null, null));
		Map<String, Object> more = new HashMap<String, Object>();
		more.put("f256", 256);
		try {
			// The second record has a single field, yet it fails, so the limit counts distinct
			// field names across the file and not per record.
			writer.writeTo("wide", BaseIndexRunner.updateDataToMap(Arrays.asList(more), null, null));
			fail("field 257");
		} catch (XFormatException e) {
		}
		writer.close();

		XFormatReader reader = new XFormatReader(new File(tmp.getRoot(), "wide.xformat"));
		// The failed write leaves the file holding only the first document.
		assertEquals(doc, reader.readMap().getAppendData());
		assertNull(reader.readMap());
		reader.close();
	}

	@Test
	public void aFailedRecordLeavesNothingForTheNext() throws Exception {
		XFormatIndexWriter writer = new XFormatIndexWriter(tmp.getRoot().getPath(), false, false);
		// A LinkedHashMap writes "a" before the unsupported Object under "b", so part of the
		// record is already written when the failure comes.
		Map<String, Object> bad = new LinkedHashMap<String, Object>();
		bad.put("a", "x");
		bad.put("b", new Object());
		try {
			writer.writeTo("goods", BaseIndexRunner.updateDataToMap(Arrays.asList(bad), null, null));
			fail("unsupported type");
		} catch (XFormatException e) {
		}
		Map<String, Object> good = Collections.<String, Object> singletonMap("c", "y");
		writer.writeTo("goods", BaseIndexRunner.updateDataToMap(Arrays.asList(good), null, Arrays.asList("7")));
		writer.close();
		XFormatReader reader = new XFormatReader(new File(tmp.getRoot(), "goods.xformat"));
		// The good call's delete of "7" is read back first, then its add.
		assertEquals(Arrays.asList("7"), reader.readMap().getData());
		assertEquals(good, reader.readMap().getAppendData());
		reader.close();
	}

	@Test
	public void skipCountsTheBufferedBytes() throws Exception {
		File f = tmp.newFile();
		FileUtils.writeByteArrayToFile(f, new byte[10]);
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		RafBufferedInputStream in = new RafBufferedInputStream(new RafInputStream(raf), 4);
		in.read();
		// The file has 10 zero bytes and the buffer holds 4: read() loads 4 and uses 1, leaving 3
		// buffered, so skip(6) takes those 3 and 3 more from the file, leaving the pointer at 4 +
		// 3 = 7.
		assertEquals(6, in.skip(6));
		assertEquals(7, raf.getFilePointer());
		raf.close();
	}

	@Test
	public void fileBaseIndexWriterWritesJsonLines() throws Exception {
		// The path a/b does not exist yet, so the writer has to create it.
		FileBaseIndexWriter writer = new FileBaseIndexWriter(tmp.getRoot().getPath() + "/a/b", false);
		List<Map<String, Object>> docs = new ArrayList<Map<String, Object>>();
		docs.add(Collections.<String, Object> singletonMap("id", "1"));
		docs.add(Collections.<String, Object> singletonMap("id", "2"));
		writer.writeTo("goods", BaseIndexRunner.updateDataToMap(docs, null, null));
		try {
			writer.writeTo("goods", BaseIndexRunner.updateDataToMap(null, null, null, Arrays.asList("q")));
			fail("query delete");
		} catch (IllegalArgumentException e) {
		}
		writer.close();
		// One JSON object per line, in a file named after the index.
		assertEquals("{\"id\":\"1\"}\n{\"id\":\"2\"}\n",
				FileUtils.readFileToString(new File(tmp.getRoot(), "a/b/goods.json"), Charset.forName("UTF-8")));
	}
}
