/*
 * Base for writers that keep one open output per index name in a single folder. On first use for a
 * name it creates the folder and a file named after the index plus the extension. getOut hands
 * these cached outputs to subclasses. close closes and drops them all and marks the writer closed,
 * after which getOut throws. Both methods lock the output map, so opening and closing never
 * overlap.
 */
package cn.melneria.search.common.indexwriter;

import cn.melneria.search.common.IndexWriter;
import cn.melneria.search.common.UpdateException;
import cn.melneria.search.common.util.InfoLogger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class FileAbstractWriter<C extends Closeable> extends IndexWriter {
	
	protected File targetFolder;
	/**
	 * Keyed by index name; entries are added and removed only while holding this map's lock.
	 */
	private Map<String, C> outMap = new ConcurrentHashMap<>();
	private boolean closed = false;
	private String fileExt;
	
	public FileAbstractWriter(String indexDir, String fileExt) {
		this.targetFolder = new File(indexDir);
		this.fileExt = fileExt;
	}

	/**
	 * Makes missing ancestors first by recursing up to the first existing folder, e.g. a/b/c with
	 * only a present makes b, then c; an existing or null file returns at once.
	 */
	private void createFolder(File file) throws IOException {
		if(file != null && !file.exists()){
			createFolder(file.getParentFile());
		}else{
			return;
		}
		if(!file.mkdir()){
			throw new IOException("create folder ["+file+"] fail");
		}
	}

	protected C getOut(String keyName) throws IOException{
		// This unlocked read is replaced by the locked re-check below, so the closed flag is
		// always tested before an output is returned.
		C out = outMap.get(keyName);
		synchronized (outMap){
			if(closed){
				throw new UpdateException("IndexWriter has be closed!!!",null);
			}
			if((out = outMap.get(keyName)) == null){
				createFolder(targetFolder);
				File outFile = new File(targetFolder,keyName+fileExt);
				if(!outFile.exists()){
					outFile.createNewFile();
				}
				if(outFile.isDirectory()){
					throw new UpdateException("Target index file["+outFile+"] is a directory",null);
				}
				out = createOutEntity(outFile);
				outMap.put(keyName, out);
				InfoLogger.info("Create a index data file with path:{}",outFile.getAbsoluteFile());
			}
		}
		return out;
	}

	
	@Override
	public void close(){
		synchronized (outMap) {
			//将内存中的数据write到文件中
			Iterator<Map.Entry<String, C>> iterator = outMap.entrySet().iterator();
			while(iterator.hasNext()){
				try {
					iterator.next().getValue().close();
				} catch (IOException e) {
				}
				iterator.remove();
			}
			this.closed = true;
		}
	}
	
	protected abstract C createOutEntity(File file) throws IOException;
	
}
