/*
 * Buffers one record in memory with four bytes held free at the front. The bytes written go after
 * them, then dumpDataSize fills the front with the payload length and flags. writeToDataOutput
 * copies the whole buffer, front bytes included.
 */
package cn.melneria.search.common.indexwriter.xformat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;

public class MemoryOutputStream extends ByteArrayOutputStream{
	
	public MemoryOutputStream(){
		super(4096);
		this.count=4;
	}

	public void writeToDataOutput(DataOutput out) throws IOException {
		out.write(buf, 0, count);
	}

	/**
	 * 把数据长度及标识写入前四位
	 */
	void dumpDataSize(int flag) {
		// The subtraction binds before the OR. Example: 10 payload bytes with flag 0x80000000 give
		// 0x8000000A, stored big-endian in bytes 0 to 3.
		int size = count - 4 | flag;
		buf[0] = (byte) (size >>> 24);
		buf[1] = (byte) (size >>> 16);
		buf[2] = (byte) (size >>> 8);
		buf[3] = (byte) ((size) >>> 0);
	}

	@Override
	public synchronized void write(int b) {
		super.write(b);
	}
	
	@Override
	public synchronized void write(byte[] b, int off, int len) {
		super.write(b, off, len);
	}
	
	public synchronized void reset(){
		// Resetting to 4 keeps the length slot reserved for the next record.
		this.count=4;
	}

}
