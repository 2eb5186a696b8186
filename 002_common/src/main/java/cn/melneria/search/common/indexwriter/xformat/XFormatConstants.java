/*
 * Shared constants of the xformat file: one-byte type tags for stored values, the file header
 * marker, the version and the charset. Also defined are the compress bit of the header flag byte
 * and the two high bits that mark a record's length word as a delete or delete-by-query.
 */
package cn.melneria.search.common.indexwriter.xformat;

import java.nio.charset.Charset;

public interface XFormatConstants {

	/**
	 * 支持的数据类型
	 */
	byte TYPE_NULL = 0x00;
	byte TYPE_STRING = 0x01;
	byte TYPE_BYTE = 0x02;
	byte TYPE_CHAR = 0x03;
	byte TYPE_SHORT = 0x04;
	byte TYPE_FLOAT = 0x05;
	byte TYPE_INT = 0x06;
	byte TYPE_DOUBLE = 0x07;
	byte TYPE_LONG = 0x08;
	byte TYPE_DATE = 0x09;
	byte TYPE_BOOL = 0x0A;
    byte TYPE_ARRAY = 0x0B;

	/**
	 * 文件头标识
	 */
	byte[] FILE_HEADER = "XFORMAT".getBytes(Charset.forName("GBK"));
	/**
	 * Files with a greater version number are rejected when opened.
	 */
	int VERSION_HEADER = 0x01;
	Charset GBK = Charset.forName("GBK");
	
	/**
	 * 文件头标志为
	 */
	byte FLAG_COMPRESS = 0x01;
	
	/**
	 * 删除标识,负数代表删除,因为长度不可能为负
	 */
	int FLAG_DELETE = 0x80000000;
	
	/**
	 * 按查询删除标识
	 */
	int FLAG_DELETE_QUERY = 0x40000000;

}
