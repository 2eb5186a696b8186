/*
 * Exposes a RandomAccessFile as an unbuffered InputStream, so reads, skip and available all work
 * on the file's own pointer, and stream use moves that pointer for anyone else holding the file.
 */
package cn.melneria.search.common.indexwriter.xformat;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 直接在RandomAccessFile上读取的输入流，读取和跳过都移动文件指针
 */
public class RafInputStream extends InputStream {

	private RandomAccessFile raf;

	public RafInputStream(RandomAccessFile raf) {
		this.raf = raf;
	}

	@Override
	public int read() throws IOException {
		return raf.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return raf.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		if (n <= 0)
			return 0;
		long pos = raf.getFilePointer();
		// Skip stops at end of file: at pointer 90 in a 100-byte file, skip(30) seeks to 100 and
		// returns 10.
		long newPos = Math.min(raf.length(), pos + n);
		raf.seek(newPos);
		return newPos - pos;
	}

	@Override
	public int available() throws IOException {
		long left = raf.length() - raf.getFilePointer();
		return left > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0, left);
	}

	public RandomAccessFile getRaf() {
		return raf;
	}
}
