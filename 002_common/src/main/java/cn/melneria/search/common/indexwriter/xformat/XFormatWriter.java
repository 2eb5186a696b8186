/*
 * Writes records to a binary file. Each of writeMap, writeDelete and writeDeleteQuery encodes one
 * record into a per-thread memory buffer, GZIP-compressed if the meta enables it, has the buffer
 * mark its size and kind, then copies it to the RandomAccessFile under the writer's lock. Field
 * names are not written into a record: recordField asks the shared XFormatMeta for a one-byte
 * offset per name and type, and the meta also counts records. Values go through writeObject, which
 * picks a type code and encoder by runtime class and recurses into collections and arrays.
 */
package cn.melneria.search.common.indexwriter.xformat;

import com.alibaba.fastjson.JSON;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class XFormatWriter implements XFormatConstants, Closeable {

	/**
	 * One buffer per thread lets records be encoded in parallel without the lock; only the copy to
	 * disk is serialized.
	 */
	private static ThreadLocal<MemoryOutputStream> memoryBuffer = new ThreadLocal<MemoryOutputStream>() {
		protected MemoryOutputStream initialValue() {
			return new MemoryOutputStream();
		}
	};

	/**
	 * This thread's buffer, emptied first: a record that failed part way left its bytes in it.
	 */
	private static MemoryOutputStream emptyBuffer() {
		MemoryOutputStream bout = memoryBuffer.get();
		bout.reset();
		return bout;
	}

	/**
	 * The most that four 7-bit groups of compressLength can hold: 28 bits.
	 */
	private static final int MAX_STRING_LEN = 0Xfffffff;

	private RandomAccessFile out;

	private XFormatMeta meta;

	public XFormatWriter(RandomAccessFile out, boolean enableCompress,
			boolean append) throws IOException {
		this.out = out;
		this.meta = new XFormatMeta(out, enableCompress, !append, !append);
		//如果是重建索引,则截断文件
		if (!append) {
			// The file is cut at the current file pointer, wherever the meta setup left it, so any
			// records past that point are dropped.
			this.out.setLength(this.out.getFilePointer());
		}
	}
	
	public void writeMap(Map<String, Object> map) throws IOException {
		MemoryOutputStream bout = emptyBuffer();
		DataOutputStream dout = null;
		GZIPOutputStream compressOut = null;
		if (meta.isEnableCompress()) {
			compressOut = new GZIPOutputStream(bout);
			dout = new DataOutputStream(compressOut);
		} else {
			dout = new DataOutputStream(bout);
		}
		try {
			// 写入实际数据到内存缓存
			for (Map.Entry<String, Object> e : map.entrySet()) {
				// Each key becomes a one-byte field offset followed by its typed value; a null
				// value leaves no trace of its key.
				this.writeObject(e.getKey(), e.getValue(), dout);
			}

			// finish writes the GZIP trailer into the buffer; it must come before the size is
			// marked so the marked bytes are the whole compressed record.
			if (compressOut != null) {
				compressOut.flush();
				compressOut.finish();
			}
		} finally {
			if (compressOut != null)
				compressOut.close();
		}

		//在缓存标注数据大小
		bout.dumpDataSize(0);
		// The value marked above tells record kinds apart: 0 for a map, FLAG_DELETE for a
		// delete, FLAG_DELETE_QUERY for a delete query. The lock keeps each record whole in the file.
		synchronized (this) {
			//最后将内存缓存的数据dump到磁盘
			bout.writeToDataOutput(out);
		}
		bout.reset();
		// Counted only after the record reached the file, so a write that threw is not counted.
		meta.incementTotal();
	}
	
	public void writeDelete(Object delete) throws IOException {
		MemoryOutputStream bout = emptyBuffer();
		DataOutputStream dout = null;
		GZIPOutputStream compressOut = null;
		if (meta.isEnableCompress()) {
			compressOut = new GZIPOutputStream(bout);
			dout = new DataOutputStream(compressOut);
		} else {
			dout = new DataOutputStream(bout);
		}
		try {
			// 写入实际数据到内存缓存
			writeObject(null,JSON.toJSONString(delete),dout);
			if (compressOut != null) {
				compressOut.flush();
				compressOut.finish();
			}
		} finally {
			if (compressOut != null)
				compressOut.close();
		}

		//在缓存标注数据大小为MIN
		bout.dumpDataSize(FLAG_DELETE);
		synchronized (this) {
			//最后将内存缓存的数据dump到磁盘
			bout.writeToDataOutput(out);
		}
		bout.reset();
		meta.incementTotal();
	}
	
	public void writeDeleteQuery(Object delete) throws IOException {
		MemoryOutputStream bout = emptyBuffer();
		DataOutputStream dout = null;
		GZIPOutputStream compressOut = null;
		if (meta.isEnableCompress()) {
			compressOut = new GZIPOutputStream(bout);
			dout = new DataOutputStream(compressOut);
		} else {
			dout = new DataOutputStream(bout);
		}
		try {
			// 写入实际数据到内存缓存
			writeObject(null,JSON.toJSONString(delete),dout);
			if (compressOut != null) {
				compressOut.flush();
				compressOut.finish();
			}
		} finally {
			if (compressOut != null)
				compressOut.close();
		}

		//在缓存标注数据大小为2^30
		bout.dumpDataSize(FLAG_DELETE_QUERY);
		synchronized (this) {
			//最后将内存缓存的数据dump到磁盘
			bout.writeToDataOutput(out);
		}
		bout.reset();
		meta.incementTotal();
	}

	private void writeBoolean(Boolean b, DataOutput out) throws IOException {
		out.writeBoolean(b);
	}

	private void writeDouble(Double d, DataOutput out) throws IOException {
		out.writeDouble(d);
	}

	/**
	 * The count goes first in compressLength form, then each element with its type code in place
	 * of a field offset.
	 */
	private void writeCollection(Collection<?> list, DataOutput out)
			throws IOException {
		int size = list.size();
		out.write(compressLength(size));
		for (Object object : list) {
			writeObject(null, object, out);
		}
	}

	/**
	 * Array.get boxes primitive elements, so int[] and Integer[] encode alike; any failure in an
	 * element is rethrown as XFormatException.
	 */
	private void writeArray(Object arr, DataOutput out) throws IOException {
		int length = Array.getLength(arr);
		out.write(compressLength(length));
		for (int i = 0; i < length; i++) {
			try {
				this.writeObject(null, Array.get(arr, i), out);
			} catch (Exception e) {
				throw new XFormatException(e);
			}
		}
	}

	private void writeInt(Integer i, DataOutput out) throws IOException {
		out.writeInt(i);
	}

	private void writeLong(Long l, DataOutput out) throws IOException {
		out.writeLong(l);
	}

	private void writeFloat(Float f, DataOutput out) throws IOException {
		out.writeFloat(f);
	}

	/**
	 * The length prefix counts encoded bytes, not chars, so non-ASCII text gets a length larger
	 * than its char count.
	 */
	private void writeString(CharSequence s, DataOutput out) throws IOException {
		String val = s.toString();
		byte[] data = val.getBytes(GBK);
		out.write(compressLength(data.length));
		out.write(data);
	}

	/**
	 * Base-128 form, low group first: each byte carries 7 bits and a set top bit means another
	 * byte follows. For 300 (binary 1_0010_1100) it gives 0xAC, 0x02: the low seven bits 0x2C with
	 * the top bit set, then 300 >> 7 = 2. Up to 127 takes one byte, up to 0x3FFF two, up to
	 * 0x1FFFFF three, up to MAX_STRING_LEN four; larger values throw.
	 */
	private static byte[] compressLength(int len) {
		if (len <= 0b01111111) {
			return new byte[] { (byte) len };
		} else if (len > 0b01111111 && len <= 0b0011_1111_1111_1111) {
			// The byte cast keeps the low 8 bits and the OR forces bit 7 on, so the payload bits
			// are exactly len & 0x7F.
			return new byte[] { (byte) (0b10000000 | len),
					(byte) ((len >> 7) & 0b01111111) };
		} else if (len > 0b0011_1111_1111_1111
				&& len <= 0b01_1111_1111_1111_1111_1111) {
			return new byte[] { (byte) (0b10000000 | len),
					(byte) ((len >> 7) | 0b10000000),
					(byte) ((len >> 14) & 0b01111111) };
		} else if (len > 0b01_1111_1111_1111_1111_1111
				&& len <= MAX_STRING_LEN) {
			return new byte[] { (byte) (0b10000000 | len),
					(byte) ((len >> 7) | 0b10000000),
					(byte) ((len >> 14) | 0b10000000),
					(byte) ((len >> 21) & 0b01111111) };
		} else {
			throw new IllegalArgumentException("Length value[" + len
					+ "] over max string lenth 0X" + Integer.toHexString(MAX_STRING_LEN) + ".");
		}
	}

	private void writeByte(Byte b, DataOutput out) throws IOException {
		out.write(b);
	}

	private void writeChar(Character c, DataOutput out) throws IOException {
		out.writeChar((char) c);
	}

	/**
	 * Stored as milliseconds since the epoch, encoded like a Long.
	 */
	private void writeDate(Date date, DataOutput out) throws IOException {
		long v = date.getTime();
		this.writeLong(v, out);
	}

	private void writeShort(Short s, DataOutput out) throws IOException {
		out.writeShort(s);
	}

	/**
	 * A named field is written as the one-byte offset XFormatMeta gives for that name and type; an
	 * unnamed value (an element or a delete payload) writes its type code instead. Offsets above
	 * 255 cannot fit one byte and throw.
	 */
	private void recordField(String field, byte type, DataOutput out)
			throws IOException {
		if (field == null) {
			out.write(type);
			return;
		}
		int offset = meta.getFieldOffset(field, type);
		if (offset > 255) {
			throw new XFormatException("Max field offset is 255,but occur "
					+ offset + " at field '" + field + "'");
		}
		out.write(offset);
	}

	// 类型码: 1字符串 2byte 3char 4short 5float 6int 7double 8long 9日期 10boolean 11数组
	private void writeObject(String field, Object value, DataOutput out)
			throws IOException {
		// A null field writes nothing, not even the field byte; a null element of a list or
		// array writes TYPE_NULL, so the count written before it still holds.
		if (value == null) {
			if (field == null)
				out.write(TYPE_NULL);
			return;
		}
		
		if (value instanceof CharSequence) {
			recordField(field, TYPE_STRING, out);
			writeString((CharSequence) value, out);
		}else if(value instanceof Integer){
			recordField(field, TYPE_INT, out);
			writeInt((Integer)value, out);
		}else if(value instanceof Long){
			recordField(field, TYPE_LONG, out);
			writeLong((Long) value, out);
		}else if(value instanceof Date){
			recordField(field, TYPE_DATE, out);
			writeDate((Date)value,out);
		}else if(value instanceof Double){
			recordField(field, TYPE_DOUBLE, out);
			writeDouble((Double) value, out);
		}else if (value instanceof Collection) {
			recordField(field, TYPE_ARRAY, out);
			writeCollection((Collection<?>) value, out);
		} else if (value.getClass().isArray()) {
			recordField(field, TYPE_ARRAY, out);
			writeArray(value, out);
		} else if (value instanceof Boolean) {
			recordField(field, TYPE_BOOL, out);
			writeBoolean((Boolean) value, out);
		} else if (value instanceof Byte) {
			recordField(field, TYPE_BYTE, out);
			writeByte((Byte) value,out);
		} else if (value instanceof Character) {
			recordField(field, TYPE_CHAR, out);
			writeChar((Character) value, out);
		} else if (value instanceof Short) {
			recordField(field, TYPE_SHORT, out);
			writeShort((Short) value, out);
		} else if (value instanceof Float) {
			recordField(field, TYPE_FLOAT, out);
			writeFloat((Float) value, out);
		} else {
			// A Map value, or any type not listed above, throws here.
			throw new XFormatException("Field [" + field + "] can't be serialized with type:" + value.getClass().getName());
		} 
	}

	@Override
	public void close() {
		// closeQuietly swallows any IOException from closing the file.
		IOUtils.closeQuietly(out);
	}
}
