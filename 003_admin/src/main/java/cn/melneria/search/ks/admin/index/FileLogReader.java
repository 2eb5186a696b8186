/*
 * Reads SearchLog records from one fixed file instead of a log directory. getIterator opens a
 * stream on the file and returns an iterator that reads records one at a time with
 * SearchLogHelper.read until that returns null or throws. After that, and after close, the
 * iterator returns only null. The date argument is ignored, and getYesterdayLogs returns null.
 */
package cn.melneria.search.ks.admin.index;

import cn.melneria.search.common.log.LogIO;
import cn.melneria.search.common.log.LogIterator;
import cn.melneria.search.common.log.SearchLog;
import cn.melneria.search.common.log.SearchLogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class FileLogReader extends LogIO {
	private File file;
	
	public FileLogReader(File f){
		this.file = f;
	}
	public LogIterator getIterator(Date date) throws IOException {
		// The stream is opened here, before any record is read, so a caller must call close on the
		// iterator to release it.
		final InputStream in = new FileInputStream(file);
		
		return new LogIterator() {
			private File currentFile = file;
			private boolean EOF = false;
			public void close() throws IOException {
				in.close();
				EOF = true;
			}

			public SearchLog readNext() {
				if(EOF){
					return null;
				}
				
				try {
					SearchLog log = SearchLogHelper.read(in);
					if(log != null){
						return log;
					}else{
						EOF = true;
						return null;
					}
				} catch (IOException e) {
					// A read error is treated like end of file: the iterator stops quietly and the
					// exception is dropped.
					EOF = true;
					return null;
				}
				
			}
			
			public String toString() {
				return "LogIterator@:" + currentFile.getAbsolutePath();
			}
		};
	}

	public LogIterator getYesterdayLogs() throws IOException {
		return null;
	}

}
