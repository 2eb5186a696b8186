/*
 * Collects parser tokens into typed segments (SHENG, COMPLETE, YUN, or OTHER for non-pinyin
 * input). Pinyin text and other text use separate buffers. Adding to one buffer first flushes the
 * other, so segments of each kind come out in input order. Subclasses set currentType and call
 * addBuffer, addBufferFinish or whenOther.
 */
package cn.melneria.search.common.tools.pinyin;

import java.util.ArrayList;
import java.util.List;

public class PinyinParserBase {
	private StringBuilder buffer;
	private StringBuilder otherBuffer;
	/**
	 * Read when a segment is flushed, so it must hold the right type before finishCurrent runs.
	 */
	protected PinyinType currentType;
	
	private List<PinyinObj> pinyinList = new ArrayList<PinyinObj>();
	/**
	 * A missing or empty buffer adds nothing, so calling this repeatedly is harmless.
	 */
	protected void finishCurrent(){
		if (buffer == null || buffer.length() == 0){
			return;
		}
		PinyinObj obj = new PinyinObj(buffer.toString(), currentType);
		buffer.delete(0, buffer.length());
		pinyinList.add(obj);
	}
	
	protected void finishOther(){
		if (otherBuffer != null && otherBuffer.length() > 0){
			PinyinObj obj = new PinyinObj(otherBuffer.toString(), PinyinType.OTHER);
			otherBuffer.delete(0, otherBuffer.length());
			pinyinList.add(obj);
		}
	}
	
	protected void addBuffer(Token t){
		finishOther();
		if (buffer == null){
			buffer = new StringBuilder();
		}
		buffer.append(t.image);
	}
	
	/**
	 * "zh" sent to addBuffer, then "ang" sent here, yields one segment "zhang".
	 */
	protected void addBufferFinish(Token t){
		addBuffer(t);
		finishCurrent();
	}
	
	protected void whenOther(Token t){
		finishCurrent();
		addOhter(t);
	}
	
	private void addOhter(Token t){
		if (otherBuffer == null){
			otherBuffer = new StringBuilder();
		}
		otherBuffer.append(t.image);
	}
	
	/**
	 * Returns the live list, not a copy. Text still held in either buffer is missing until
	 * finishCurrent or finishOther runs.
	 */
	public List<PinyinObj> getPinyinList(){
		return pinyinList;
	}
	
	protected static enum PinyinType{
		SHENG,//声母
		COMPLETE,//完整拼音，包括辅音和韵母的完整结合。
		YUN,//韵母
		OTHER//非以上三者类型，即用户输入的其他非拼音内容。
	}
	
	public final static class PinyinObj{
		public String pinyin;
		public PinyinType type;
		
		public PinyinObj(){}
		public PinyinObj(String pinyin, PinyinType type){
			this.pinyin = pinyin;
			this.type = type;
		}
		@Override
		public String toString() {
			return "PinyinObj [pinyin=" + pinyin + ", type=" + type + "]";
		}
		
	}

}
