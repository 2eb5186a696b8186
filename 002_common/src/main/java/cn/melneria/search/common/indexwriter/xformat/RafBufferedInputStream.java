/*
 * Buffers reads over a RafInputStream but can switch to unbuffered reads, so the RandomAccessFile
 * pointer can track the logical read position. With buffering off, any bytes still in the buffer
 * are served first, then reads go straight to the wrapped stream. backBuffer seeks the file back
 * over the unread buffered bytes and empties the buffer; it is needed before a mode switch. close
 * does nothing, so the file stays open.
 */
package cn.melneria.search.common.indexwriter.xformat;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RafBufferedInputStream extends BufferedInputStream{
	
	private boolean enableBuffer=true;

	public RafBufferedInputStream(RafInputStream in, int size) {
		super(in, size);
	}
	
    public synchronized long skip(long n) throws IOException {
    	int available=count-pos;
    	// When more is asked than is buffered, the buffered bytes count as skipped and the buffer
    	// is emptied. The rest is skipped on the wrapped stream, e.g. with 100 buffered and n=150,
    	// it skips 50 there.
    	if(available>=n)
    		return super.skip(n);
    	else{
    		n-=available;
    		clear();
    		return available + in.skip(n);
    	}
    }

    void clear(){
    	count=0;
    	pos=0;
    }
    
    /**
     * 在切换模式的时候必须回卷buffer
     * @throws IOException
     */
    void backBuffer() throws IOException{
    	int available=count-pos;
    	RandomAccessFile rf=((RafInputStream)in).getRaf();
    	// The file pointer is ahead of the logical position by exactly the unread buffered bytes.
    	rf.seek(rf.getFilePointer()-available);
    	clear();
    }
	
	public synchronized int read() throws IOException {
		return !enableBuffer&&(count - pos <= 0) ? in.read() : super.read();
	}
	
	public int read(byte b[]) throws IOException {
	    return read(b, 0, b.length);
	}
	
	public synchronized int read(byte b[], int off, int len) throws IOException {
		// 还支持缓存就直接读取
		if (enableBuffer)
			return super.read(b, off, len);

		// 如果不支持缓存了,就要考虑buffer是否有残留的数据
		int cnt = count - pos;
		if (cnt > 0) {
			if (len <= cnt) {
				return super.read(b, off, len);
			} else {
				super.read(b, off, cnt);
				len = len - cnt;
				int start = off + cnt;
				// A read of -1 at end of stream adds nothing, so the result still covers the
				// buffered bytes already copied.
				cnt = cnt + Math.max(0, in.read(b, start, len));
				return cnt;
			}
		} else {// 没有残留的,直接读取就行了
			return in.read(b, off, len);
		}
	}

	public void setEnableBuffer(boolean enableBuffer) {
		this.enableBuffer = enableBuffer;
	}
	
	@Override
	public void close() throws IOException {
	}

}
