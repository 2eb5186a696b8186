/*
 * Opens or creates the metadata area at the front of an xformat file and keeps its field table.
 * Each entry is a field's name, its type tag, and its list position, which records use as the
 * field's id. The area is a fixed block, so record data starts at MAX_META_LENGHT. New fields are
 * appended into the block by getFieldOffset, which saves and restores the file pointer so the data
 * position is kept. The constructor ends with the pointer where data reading or writing should
 * begin.
 */
package cn.melneria.search.common.indexwriter.xformat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * xformatIndex的内部类,管理元数据及field的头<br>
 * 文件头依次为XFORMAT标识、4byte版本号、1byte标识位(0x01:标识为压缩),<br>
 * 其后每个field为1byte名字长度、1byte类型及field名字
 */
public class XFormatMeta implements XFormatConstants {

	/**
	 * Size of the reserved metadata block, 64 KiB; record data begins at this offset.
	 */
	public static final int MAX_META_LENGHT = 0x00010000;
	
	private int totalDataCount;

    private List<XFormatField> fields = new ArrayList<>();
    private Map<String, Integer> offsetMap = new HashMap<>();
    private RandomAccessFile raf;
    private long metaAppendPos = 0;
    private boolean enableCompress;

	public XFormatMeta(RandomAccessFile raf, boolean enableCompress, boolean seekToStart, boolean clearFields) throws IOException {
        this.raf = raf;
		byte[] header = new byte[FILE_HEADER.length];
		// A new header is written when fields are to be cleared or the file is too short for the
		// marker, e.g. a new empty file. The file is truncated, then grown to the block size.
		if (clearFields || (raf.read(header) != header.length)) {
			//开启重置字段模式
			raf.setLength(0);
			raf.setLength(MAX_META_LENGHT);
			raf.seek(0);
			// Forcing both flags makes the rest treat the file as empty: no field scan, and data
			// starting at the block end.
			seekToStart = true;
			clearFields = true;
            raf.write(FILE_HEADER);
			raf.writeInt(VERSION_HEADER);
			byte flag = 0x0;
			if (enableCompress) {
				this.enableCompress = true;
				flag |= FLAG_COMPRESS;
			}
            raf.write(flag);
		} else {
			if (!ArrayUtils.isEquals(header, FILE_HEADER))
				throw new XFormatException("Not a valid xformat file");

			int version = raf.readInt();
			if (version > VERSION_HEADER)
				throw new XFormatException("Not a valid version of:" + version);

			// Header layout is the 7-byte marker, a 4-byte version and one flag byte; only the
			// compress bit is checked.
			int flag = raf.read();
			if ((flag & FLAG_COMPRESS) != 0)
				this.enableCompress = true;
		}

		if (!clearFields) {
            initField(raf);

            // initField stops after consuming the zero length byte, so the append position steps
            // back one byte onto it. The next new field then overwrites that terminator.
            metaAppendPos = raf.getFilePointer() - 1;
		} else {
			metaAppendPos = raf.getFilePointer();
		}

		// With seekToStart, as readers pass, the pointer goes to the first record. Otherwise it
		// goes to the end of the file, but never before the block end.
		raf.seek((clearFields || seekToStart) ? MAX_META_LENGHT :
                        Math.max(MAX_META_LENGHT, raf.length()));

	}

    private void initField(RandomAccessFile raf) throws IOException {
        long metaOffset = raf.getFilePointer();
        byte next = 0;
        // Each entry is a length byte, a type byte and the name bytes. A zero length ends the
        // list, and so do end of file (-1) and any length above 127, which reads as a negative
        // byte.
        while ((next = (byte) raf.read()) > 0) {
            byte type = raf.readByte();
            byte[] arr = new byte[next];
            raf.read(arr);
            // The name is decoded with the platform default charset, matching the getBytes call
            // that writes new names.
            String field = new String(arr);
            XFormatField formatField = new XFormatField(field, type);
            formatField.setMetaOffset(metaOffset);
            // The list index is the offset that records store for this field, e.g. the fourth
            // field read gets offset 3.
            int offset = fields.size();
            fields.add(formatField);
            offsetMap.put(field, offset);
            metaOffset = raf.getFilePointer();
        }
    }

    public void addField(XFormatField field) {
        fields.add(field);
    }

    /**
     * 新增数据
     */
	public void incementTotal() {
		// The count is held in memory only; nothing here writes it to the file.
		totalDataCount++;
	}
	
	/**
	 * 新增数据
	 */
	public void incementTotal(int incre) {
		totalDataCount += incre;
	}

	public int getTotalDataCount() {
		return totalDataCount;
	}

	/**
	 * 获取某字段的偏移量
	 * 
	 * @param field
	 * @return
	 * @throws IOException
	 */
	public int getFieldOffset(String field, byte type) throws IOException {
        // A first lookup runs without the lock. On a miss it is repeated inside synchronized, so a
        // name another thread added while holding the lock is not added twice.
        Integer offset = offsetMap.get(field);
        //如果找不到字段就动态添加
        if (offset == null) {
            synchronized (this) {
                if ((offset = offsetMap.get(field)) == null) {
                    // The caller's data position is saved, so writing the entry into the metadata
                    // block does not move it.
                    long orginaOffset = raf.getFilePointer();
                    XFormatField formatField = new XFormatField(field, type);
                    fields.add(formatField);
                    // A new field takes the next index, e.g. with three known fields it gets
                    // offset 3.
                    offsetMap.put(field, offset = fields.size() - 1);
                    //写入field信息
                    formatField.setMetaOffset(metaAppendPos);
                    raf.seek(metaAppendPos);
                    byte[] arr = field.getBytes();
                    raf.writeByte(arr.length);
                    raf.writeByte(type);
                    raf.write(arr);
                    // The next new field is written right after this one, over the trailing
                    // terminator.
                    metaAppendPos = raf.getFilePointer();

                    raf.seek(orginaOffset);
                }
            }
        }
        //仅在非空时判断类型
        if (type != TYPE_NULL) {
            XFormatField formatField = fields.get(offset);
            if (formatField.getType() != type)
                throw new XFormatException("The field[" + formatField.getField() + "] has record as a " +
                        "type [" + formatField.getType() + "] ,But it want to change into [" +
                        type + "] now");

        }
        return offset;
	}

    public XFormatField getField(int offset) {
        return fields.get(offset);
    }

    public boolean isEnableCompress() {
		return enableCompress;
	}

    public Map<String, Integer> getOffsetMap() {
        // Callers get a read-only view, so new offsets can only be added through getFieldOffset.
        return Collections.unmodifiableMap(offsetMap);
    }

    @Override
    public String toString() {
        return "XFormatMeta [fields=" + fields + ", offsetMap=" + offsetMap + ", metaAppendPos="
                + metaAppendPos + ", enableCompress=" + enableCompress + "]";
    }
}
