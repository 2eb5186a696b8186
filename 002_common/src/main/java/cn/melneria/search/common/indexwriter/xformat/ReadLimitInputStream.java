/*
 * Caps how many bytes can be read or skipped from the wrapped stream. Once the cap is reached,
 * reads return -1 and skips return 0. A limit of zero or less turns the cap off. resetLimit sets a
 * new cap and restarts the count.
 */
package cn.melneria.search.common.indexwriter.xformat;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 有限制件读取的输入流
 *
 */
public class ReadLimitInputStream extends FilterInputStream{
	
	/**
	 * Maximum bytes allowed since the last reset; readed counts those consumed so far.
	 */
	private int limit;
	private int readed;

	protected ReadLimitInputStream(InputStream in) {
		super(in);
	}
	
	protected ReadLimitInputStream(InputStream in,int limit){
		super(in);
		this.limit=limit;
	}
	
	public int read() throws IOException {
		if(limit<=0)
			return super.read();
		if(readed>=limit)
			return -1;
		int ret=super.read();
		if(ret>-1)
			readed++;
		return ret;
	}
	
	public int read(byte b[], int off, int len) throws IOException {
		if(limit<=0)
			return super.read(b, off, len);
		if(readed>=limit)
			return -1;
		// Example: with limit 100 and 90 already read, a request for 50 asks the wrapped stream
		// for only 10.
		int realRead=Math.min(len, limit-readed);
		int ret= super.read(b, off, realRead);
		readed+=ret;
		return ret;
	}

	public long skip(long n) throws IOException {
		if(limit<=0)
			return super.skip(n);
		if(readed>=limit)
			return 0;
		long realSkip=Math.min(n, limit-readed);
		long ret=super.skip(realSkip);
		readed+=(int)ret;
		return ret;
	}
	
	public int available() throws IOException {
		if(limit<=0)
			return in.available();
		else
			return Math.min(super.available(), limit-readed);
	}
	
	public void resetLimit(int limit){
		this.limit=limit;
		this.readed=0;
	}
	
}
