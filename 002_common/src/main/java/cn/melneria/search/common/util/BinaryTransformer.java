/*
 * Converts an object graph to a tagged binary form and back: every value is one BinaryTag byte
 * followed by its payload, and lists and maps carry an int count and then their items encoded
 * recursively. marshal and unmarshal each store a Data stream in an instance field that the
 * private write and read methods share, so one instance serves one call at a time. Arrays are
 * written as lists and other unlisted objects as their fastjson form, so they read back as List
 * and Map.
 */
package cn.melneria.search.common.util;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryTransformer {

	public interface BinaryTag {
		byte STRING = 0;
		
		byte BYTE = 1;
		
		byte SHORT = 2;
		
		byte INT = 3;
		
		byte FLOAT = 4;
		
		byte DOUBLE = 5;
		
		byte LONG = 6;
		
		byte DATE = 7;
		
		byte BOOLEAN = 8;
		
		byte CHAR = 9;
		
		byte LIST = 20;
		
		byte MAP = 21;
		
		byte OBJECT = 40;
		
		byte NULL = 41;
		
		byte LENGTH_TAG = (byte) 0X50;
	}
	
	private DataOutputStream out;
	
	private DataInputStream in;
	
	public void marshal(Object v, OutputStream out) throws IOException {
		// A null top-level value writes no bytes at all, not even the NULL tag; nested nulls do
		// get the tag.
		if(v == null){
			return ;
		}
		OutputStream buffer = null;
		// Streams that already buffer are used as they are; any other gets a 512-byte buffer,
		// which is why the flush at the end is needed.
		if(out instanceof ByteArrayOutputStream || out instanceof BufferedOutputStream){
			buffer = out;
		}else {
			buffer = new BufferedOutputStream(out, 0X200);
		}
		this.out = new DataOutputStream(buffer);
		writeObject(v);
		buffer.flush();
	}
	
	private void writeObject(Object v) throws IOException {
		if(v == null){
			writeNull();
			return;
		}
		if(v instanceof CharSequence){
			writeString(String.valueOf(v));
		}else if(v instanceof Byte){
			writeByte((Byte)v);
		}else if(v instanceof Short){
			writeShort((Short) v);
		}else if(v instanceof Integer){
			writeInt((Integer)v);
		}else if(v instanceof Float){
			writeFloat((Float) v);
		}else if(v instanceof Double){
			writeDouble((Double) v);
		}else if(v instanceof Long){
			writeLong((Long) v);
		}else if(v instanceof Date){
			writeDate((Date)v);
		}else if(v instanceof Boolean){
			out.writeByte(BinaryTag.BOOLEAN);
			out.writeBoolean((Boolean) v);
		}else if(v instanceof Character){
			out.writeByte(BinaryTag.CHAR);
			out.writeChar((Character) v);
		}else if(v instanceof Collection){
			writeCollection((Collection)v);
		}else if(v.getClass().isArray()){
			// Array.get boxes the items of primitive arrays as well.
			List<Object> arr = new ArrayList<Object>();
			for(int i = 0; i < Array.getLength(v); i++){
				arr.add(Array.get(v, i));
			}
			writeCollection(arr);
		}else if(v instanceof Map){
			writeMap((Map)v);
		}
		else{
			//对象转换为JSON再处理
			Object obj = JSON.toJSON(v);
			// fastjson turns a bean into a JSONObject, which is a Map, so the recursion lands in
			// the map branch. Values it keeps as they are (BigDecimal and the like) are written as
			// their text.
			if(obj == v){
				writeString(String.valueOf(v));
				return;
			}
			this.writeObject(obj);
		}
	}
	
	/**
	 * Each char goes out as two bytes, ended by a zero char, so "ab" takes 7 bytes: tag, 0x0061,
	 * 0x0062, 0x0000. readString stops at the first zero char, so text must not hold U+0000 to
	 * read back whole.
	 */
	private void writeString(String str) throws IOException{
		out.writeByte(BinaryTag.STRING);
		out.writeChars(str);
		out.writeChar(0);
	}
	
	private void writeByte(byte v) throws IOException {
		out.writeByte(BinaryTag.BYTE);
		out.writeByte(v);
	}
	
	private void writeShort(short v) throws IOException {
		out.writeByte(BinaryTag.SHORT);
		out.writeShort(v);
	}
	
	private void writeInt(int v) throws IOException {
		out.writeByte(BinaryTag.INT);
		out.writeInt(v);
	}
	
	private void writeFloat(float v) throws IOException {
		out.writeByte(BinaryTag.FLOAT);
		out.writeFloat(v);
	}
	
	private void writeDouble(double v) throws IOException {
		out.writeByte(BinaryTag.DOUBLE);
		out.writeDouble(v);
	}
	
	private void writeLong(long v) throws IOException {
		out.writeByte(BinaryTag.LONG);
		out.writeLong(v);
	}
	
	private void writeDate(Date v) throws IOException {
		out.writeByte(BinaryTag.DATE);
		out.writeLong(v.getTime());
	}
	
	private void writeCollection(Collection list) throws IOException {
		out.writeByte(BinaryTag.LIST);
 		out.writeInt(list.size());
		for(Object v : list){
			writeObject(v);
		}
	}
	
	private void writeMap(Map map) throws IOException {
		out.writeByte(BinaryTag.MAP);
		out.writeInt(map.size());
		for(Object e : map.entrySet()){
			Map.Entry entry = (Map.Entry)e;
			writeObject(entry.getKey());
			writeObject(entry.getValue());
		}
	}
	
	private void writeNull() throws IOException {
		out.writeByte(BinaryTag.NULL);
	}
	
	
	
	
	
	
	/**
	 * Streams that already buffer are read directly; any other is wrapped in a 512-byte buffer,
	 * which may read ahead past the value's end in the given stream.
	 */
	public Object unmarshal(InputStream in) throws IOException{
		InputStream buffer = null;
		if(in instanceof ByteArrayInputStream || in instanceof BufferedInputStream){
			buffer = in;
		}else {
			buffer = new BufferedInputStream(in, 0X200);
		}
		this.in = new DataInputStream(buffer);
		return readObject();
	}
	
	private Object readObject() throws IOException {
		// marshal never writes OBJECT or LENGTH_TAG, and they have no case here, so they fall to
		// the default and throw.
		byte tag = in.readByte();
		switch (tag) {
		case BinaryTag.STRING:
			return readString();
		case BinaryTag.BYTE:
			return in.readByte();
		case BinaryTag.INT:
			return in.readInt();
		case BinaryTag.SHORT:
			return in.readShort();
		case BinaryTag.LONG:
			return in.readLong();
		case BinaryTag.FLOAT:
			return in.readFloat();
		case BinaryTag.DOUBLE:
			return in.readDouble();
		case BinaryTag.DATE:
			return new Date(in.readLong());
		case BinaryTag.BOOLEAN:
			return in.readBoolean();
		case BinaryTag.CHAR:
			return in.readChar();
		case BinaryTag.LIST:
			return readList();
		case BinaryTag.MAP:
			return readMap();
		case BinaryTag.NULL:
			return null;
		default:
			throw new IllegalArgumentException("Unkown binary tag : 0x" + Integer.toHexString(tag));
		}
	}
	
	private Map<Object, Object> readMap() throws IOException {
		int size = in.readInt();
		if(size == 0){
			// An empty map or list comes back as the shared immutable Collections instance, so
			// callers must not add to it; non-empty results are a mutable HashMap or ArrayList.
			return Collections.EMPTY_MAP;
		}
		Map<Object, Object> result = new HashMap<Object, Object>();
		for(int i = 0; i < size; i++){
			// Java evaluates arguments left to right, so the key is read before its value,
			// matching the order of writeMap.
			result.put(readObject(), readObject());
		}
		return result;
	}
	
	private List<Object> readList() throws IOException {
		int size = in.readInt();
		if(size == 0){
			return Collections.EMPTY_LIST;
		}
		List<Object> result = new ArrayList<Object>(size);
		for(int i = 0; i < size; i++){
			result.add(readObject());
		}
		return result;
	}
	
	private String readString() throws IOException {
		StringBuffer sb = new StringBuffer();
		char c = '\0';
		while(true){
			c = in.readChar();
			if(c != '\0'){
				sb.append(c);
			}else{
				return sb.toString();
			}
		}
	}
}
