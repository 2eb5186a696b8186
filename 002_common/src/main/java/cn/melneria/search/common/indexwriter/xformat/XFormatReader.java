/*
 * Reads records back from an xformat file one at a time. Each record starts with a four-byte
 * length word whose top bits mark a delete or delete-by-query. The payload is gzip-compressed when
 * the header flag says so. It holds a list of one-byte field ids, each followed by a value, or for
 * deletes one tagged string parsed as JSON. A ReaderProcessor receives the decoded values and
 * builds the result. All reads share one buffered stream over the file, so skip and getRemainCount
 * switch buffering off to keep the file pointer in step.
 */
package cn.melneria.search.common.indexwriter.xformat;

import com.alibaba.fastjson.JSON;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

/**
 * xformat文件的读取器<br>
 * 
 *
 */
public class XFormatReader implements XFormatConstants,Closeable {

	private RafBufferedInputStream in;
	private DataInputStream dataIn;

	private XFormatMeta meta;
	
	private RandomAccessFile raf;
	
	private ReentrantLock readLock=new ReentrantLock();

	public XFormatReader(RandomAccessFile raf) throws IOException {
		in = new RafBufferedInputStream(new RafInputStream(raf),2*1024*1024);
		dataIn = new DataInputStream(in);
		this.raf=raf;
		// Readers never clear fields and always start at the first record, but a file too short
		// for the header is still reset to an empty one.
		meta = new XFormatMeta(raf, true ,true, false);
	}

	public XFormatReader(File file) throws IOException {
		// Opened read-write because opening the metadata may rewrite a file too short for its
		// header.
		this(new RandomAccessFile(file,"rw"));
	}
	
	
	/**
	 * 跳过数据
	 * @param count
	 * @return
	 * @throws IOException 
	 */
	public long skip(long count) throws IOException{
		// count is in records, not bytes. The loop stops early at a zero length word or at end of
		// file, where readInt gives -1.
		int length=0;
		long realCount=0;
		in.setEnableBuffer(false);
		while(realCount<count&&(length=readInt(dataIn))!=0&&length!=-1){
			if(length<0){
				// Clearing bit 31 leaves the payload size, e.g. 0x8000000C is a 12-byte delete
				// record.
				length&=0x7FFFFFFF;
			} else if ((length & FLAG_DELETE_QUERY) != 0) {
				// Clearing bit 30 leaves the payload size, e.g. 0x4000000C is a 12-byte
				// delete-by-query record.
				length &= 0xBFFFFFFF;
            }
			in.skip(length);
			realCount++;
		}
		in.setEnableBuffer(true);
		return realCount;
	}
	
	/**
	 * 获得还剩下的个数
	 * @return
	 * @throws IOException 
	 */
	public long getRemainCount() throws IOException{
		// The file is rewound over buffered but unread bytes so its pointer equals the logical
		// read position. Counting every remaining record and seeking back then leaves the next
		// read unchanged.
		in.backBuffer();
		in.setEnableBuffer(false);

		long oranginalPos=raf.getFilePointer();
		// Long.MAX_VALUE means count until the end marker or end of file.
		long result=skip(Long.MAX_VALUE);
		raf.seek(oranginalPos);
		in.setEnableBuffer(true);
		return result;
	}

	/**
	 * 通过处理器读取数据
	 * 
	 * @param processor
	 * @return
	 * @throws IOException
	 */
	public <A> ReaderProcessor.Entry<A> read(ReaderProcessor<A> processor) throws IOException {
		int length = 0;
		// One lock serializes reads because every read advances the same shared stream.
		readLock.lock();
		try {
			// A zero length word or end of file means no more records, and null is returned.
			if ((length = readInt(dataIn)) == 0 || length == -1)
				return null;
			ReaderProcessor.DataType dataType = ReaderProcessor.DataType.APPEND_DATA;
			// Bit 31 makes the word negative and marks a delete; otherwise bit 30 marks a delete
			// by query. Example: 0x80000010 is a DELETE with 16 payload bytes.
			if (length < 0) {
				dataType = ReaderProcessor.DataType.DELETE;
				length &= 0x7FFFFFFF;
			} else if ((length & FLAG_DELETE_QUERY) != 0) {
				dataType = ReaderProcessor.DataType.QUERY_DELETE;
				length &= 0xBFFFFFFF;
			}

			DataInputStream dis = null;
			if (meta.isEnableCompress()) {
				// The limit stops decoding at this record's end, so the next record's bytes are
				// not consumed.
				GZIPInputStream gis = new GZIPInputStream(new ReadLimitInputStream(in, length));
				dis = new DataInputStream(gis);
			} else {
				dis = new DataInputStream(new ReadLimitInputStream(in, length));
			}
			processor.startRead(dataType);
			try {
				// A delete payload is one type tag and its value, read as a string and parsed as
				// JSON.
				if (dataType != ReaderProcessor.DataType.APPEND_DATA)
					processor.processField(null, JSON.parse((String) readObject(dis, null, dis.readByte())));
				else {
					while (true) {
						// Field ids are one unsigned byte indexing the meta field list, so only
						// offsets 0 to 255 can be read. A -1 means the limited stream ended, which
						// ends this record.
						int fieldOffset = dis.read();
						if (fieldOffset < 0)
							break;
						XFormatField field = meta.getField(fieldOffset);
						byte type = field.getType();
						processor.processField(field.getField(), readObject(dis, field, type));
					}
				}
				return processor.getReuslt();
			} finally {
				// Closing dis closes the shared buffered stream too, but its close does nothing,
				// so the reader stays usable.
				dis.close();
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * 读取一条数据成为一个Map
	 * 
	 * @return
	 * @throws IOException
	 */
	public ReaderProcessor.Entry<Map<String, Object>> readMap() throws IOException {
		return read(ReaderProcessor.Processors.newMapProcessor());
	}

	private Object readObject(DataInput input, XFormatField field, byte type) throws IOException {
		if (field != null) {
            // A known field's recorded type overrides the passed tag. Tags with no case here, such
            // as TYPE_NULL, give null.
            type = field.getType();
        }
        if (type == TYPE_STRING) {
            return readString(input);
        } else if (type == TYPE_INT) {
            return readInt(input);
        } else if (type == TYPE_LONG) {
            return readLong(input);
        } else if (type == TYPE_DOUBLE) {
            return readDouble(input);
        } else if (type == TYPE_DATE) {
            return readDate(input);
        } else if (type == TYPE_ARRAY) {
            return readList(input);
        } else if (type == TYPE_FLOAT) {
            return readFloat(input);
        } else if (type == TYPE_BOOL) {
            return readBoolean(input);
        } else if (type == TYPE_BYTE) {
            return readByte(input);
        } else if (type == TYPE_CHAR) {
            return readChar(input);
        } else if (type == TYPE_SHORT) {
            return readShort(input);
        }
		return null;
	}

    private boolean readBoolean(DataInput input) throws IOException {
        return input.readBoolean();
    }

    private byte readByte(DataInput input) throws IOException {
        return input.readByte();
    }

    private char readChar(DataInput input) throws IOException {
        return input.readChar();
    }

    private short readShort(DataInput input) throws IOException {
        return input.readShort();
    }

    private float readFloat(DataInput input) throws IOException {
        return input.readFloat();
    }

    private int readInt(DataInput input) throws IOException {
		try {
			// End of file becomes -1 instead of an exception, and callers treat it as end of data.
			return input.readInt();
		} catch (EOFException eof) {
			return -1;
		}
	}

	private double readDouble(DataInput input) throws IOException {
		return input.readDouble();
	}

	private long readLong(DataInput input) throws IOException {
		return input.readLong();
	}

	private String readString(DataInput input) throws IOException {
		int len = decompressLen(input);
		byte[] data = new byte[len];
		input.readFully(data);
		// Strings are GBK bytes preceded by a variable-length byte count.
		return new String(data, GBK);
	}
	
	private Date readDate(DataInput in) throws IOException{
		long time=readLong(in);
		return new Date(time);
	}

	/**
	 * Lengths are stored in 7-bit groups, lowest first, with the high bit set on every byte but
	 * the last. The array holds at most four bytes, i.e. up to 28 bits. Example: bytes 0x96 0x01
	 * give 0x16 | 1<<7 = 150.
	 */
	private static int decompressLen(DataInput in) throws IOException {
		byte[] arr = new byte[4];
		int count = 0;
		do {
			arr[count] = in.readByte();
			count++;
		} while ((0x80 & arr[count - 1]) != 0);
		return decompressLen(arr, count);
	}

	private static int decompressLen(byte[] value, int count) {
		int len = 0;
		for (int i = 0; i < count; i++) {
			len |= ((value[i]) & 0x7f) << i * 7;
		}
		return len;
	}

	/**
	 * Each element carries its own type tag, so a list may mix types and nested lists recurse.
	 */
	private List<?> readList(DataInput input) throws IOException {
		int size = decompressLen(input);
		List<Object> list = new ArrayList<>(size);
		for (int i = 0; i < size; i++)
			list.add(readObject(input, null, readByte(input)));
		return list;
	}


	public XFormatMeta getMeta() {
		return meta;
	}


	@Override
	public void close() throws IOException{
		// Closing the reader closes the underlying file, since the buffered stream's own close
		// does nothing.
		raf.close();
	}

}
