/*
 * Describes one header field. The name and type byte are fixed at construction, while the meta
 * offset is set later through setMetaOffset and is read only by toString.
 */
package cn.melneria.search.common.indexwriter.xformat;

/**
 * 文件头中记录的一个字段：字段名、类型，以及它在meta区中的位置
 */
public class XFormatField {

	private String field;
	private byte type;
	private long metaOffset;

	public XFormatField(String field, byte type) {
		this.field = field;
		this.type = type;
	}

	public void setMetaOffset(long metaOffset) {
		this.metaOffset = metaOffset;
	}

	public byte getType() {
		return type;
	}

	public String getField() {
		return field;
	}

	@Override
	public String toString() {
		return "XFormatField [field=" + field + ", type=" + type + ", metaOffset=" + metaOffset + "]";
	}
}
