/*
 * Deprecated add-only writer that appends each added document as one JSON line to indexName.json
 * in the index folder. writeTo checks the change map and turns every "add" element into JSON with
 * toJson. It passes each line to writeReal, which gets the per-index BufferedWriter from
 * FileAbstractWriter, then writes and flushes the line.
 */
package cn.melneria.search.common.indexwriter;

import cn.melneria.search.common.UpdateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
public class FileBaseIndexWriter extends FileAbstractWriter<BufferedWriter> {
	
	/**
	 * With false, each file is emptied when this writer first opens it; with true, earlier lines
	 * are kept.
	 */
	private boolean appendMode;

	public FileBaseIndexWriter(String indexDir, boolean appendMode) {
		super(indexDir,".json");
		this.appendMode = appendMode;
	}

	@Override
	public void writeTo(String indexName,Map<String,Object> map) throws UpdateException {
		// A non-empty "delete", "update" or "deleteByQuery" list rejects the whole call before anything is written.
		List<Object> list = (List<Object>)map.get("delete");
		if(list != null && list.size() > 0){
			throw new IllegalArgumentException("FileBaseIndexWriter support add data only!");
		}
		list = (List<Object>)map.get("update");
		if(list != null && list.size() > 0){
			throw new IllegalArgumentException("FileBaseIndexWriter support add data only!");
		}
		Collection<?> querys = (Collection<?>)map.get("deleteByQuery");
		if(querys != null && querys.size() > 0){
			throw new IllegalArgumentException("FileBaseIndexWriter support add data only!");
		}
		
		list = (List<Object>)map.get("add");
		// A missing or empty "add" list returns before any folder or file is created.
		if(list == null || list.size() == 0){
			return;
		}
		
		for (Iterator<Object> itor = list.iterator(); itor.hasNext();) {
			Object pojo = itor.next();
			String json = toJson(pojo);
			writeReal(indexName,json);
		}
	}
	
	@Override
	public void writeReal(String indexName,String jsonData) throws UpdateException {
		try {
			BufferedWriter out = getOut(indexName);
			// Locking the writer keeps a line and its newline together when threads share an
			// index; the flush pushes each line out of the buffer at once.
			synchronized(out){
				out.write(jsonData);
				out.write("\n");
				out.flush();
			}
		} catch (IOException e) {
			// Write and file-creation IOExceptions become an UpdateException with a null code.
			throw new UpdateException(e,null);
		}
	}

	@Override
	protected BufferedWriter createOutEntity(File f) throws IOException{
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f,appendMode),Charset.forName("UTF-8")));
	}
	
	@Override
	public String toString(){
		return "FileBaseIndexWriter - Dir["+targetFolder.getAbsolutePath()+"]";
	}
}
