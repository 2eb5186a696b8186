package cn.melneria.search.common.indexwriter.xformat;

import cn.melneria.search.common.UpdateException;
import cn.melneria.search.common.indexwriter.FileAbstractWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class XFormatIndexWriter extends FileAbstractWriter<XFormatWriter> {

	private boolean appendMode;

	private boolean enableCompress;

	public XFormatIndexWriter(String indexDir, boolean appendMode, boolean enableCompress) {
		super(indexDir, ".xformat");
		this.appendMode = appendMode;
		this.enableCompress = enableCompress;
	}

	/**
	 * Records are written through writeTo; this JSON entry point writes nothing.
	 */
	@Override
	protected void writeReal(String indexName, String jsonData) throws UpdateException {

	}

	@Override
	public void writeTo(String indexName, Map<String, Object> map) throws UpdateException {
		try {
			XFormatWriter writer = getOut(indexName);
			// "add" and "update" must hold lists of maps; any other type fails the cast. An update is a
			// whole document as well, written as a record after the additions.
			List<Map<String, Object>> maps = (List<Map<String, Object>>) addAndUpdateDocs(map);
			Object delete = map.get("delete");
			Object deleteQuery = map.get("deleteByQuery");
			// The deletes are written before the additions, so they precede this batch's records
			// in the file.
			if (delete != null)
				writer.writeDelete(delete);
			if (deleteQuery != null)
				writer.writeDeleteQuery(deleteQuery);
			// A missing or empty add list ends the call after any delete has been written.
			if (CollectionUtils.isEmpty(maps))
				return;
			for (Map<String, Object> data : maps)
				writer.writeMap(data);
		} catch (IOException e) {
			throw new UpdateException(e, "IOError");
		}
	}

	@Override
	protected XFormatWriter createOutEntity(File f) throws IOException {
		// "rw" creates the file when it does not exist.
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		return new XFormatWriter(raf, enableCompress, appendMode);
	}

}
