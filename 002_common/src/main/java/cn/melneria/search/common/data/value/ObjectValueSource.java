/*
 * Walks a bean, an array or an Iterable one element at a time. moveToNext binds a fresh
 * ObjectPropertyReader to the next element, and every typed getter delegates to that reader. A Map
 * or any other object that is neither Iterable nor an array counts as one record and is returned
 * once.
 */
package cn.melneria.search.common.data.value;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;

/**
 * 传入一个对象，该对象可以是单个Bean，Array或者Iterable，此ValueSource将从该数据源中读取值
 */
public class ObjectValueSource implements ValueSource {

	private Object value;
	private Iterator<?> iterator;
	private ObjectPropertyReader propertyReader;

	public ObjectValueSource(Object value) {
		this.value = value;
	}

	public int getInt(String key) {
		return propertyReader.getInt(key);
	}

	public long getLong(String key) {
		return propertyReader.getLong(key);
	}

	public byte getByte(String key) {
		return propertyReader.getByte(key);
	}

	public double getDouble(String key) {
		return propertyReader.getDouble(key);
	}

	public short getShort(String key) {
		return propertyReader.getShort(key);
	}

	public String getString(String key) {
		return propertyReader.getString(key);
	}

	public Date getDate(String key) {
		return propertyReader.getDate(key);
	}

	public Timestamp getTimestamp(String key) {
		return propertyReader.getTimestamp(key);
	}

	private int arrIndex = 0;
	private int arrLen = -1;
	private boolean readOver = false;

	public boolean moveToNext() {
		// Cleared first, so after moveToNext returns false any getter call throws
		// NullPointerException.
		propertyReader = null;
		if (value == null || readOver)
			return false;
		// Iterable is tested before arrays, and the iterator is created on the first call.
		if (value instanceof Iterable) {
			if (iterator == null)
				iterator = ((Iterable) value).iterator();
			boolean hasNext = iterator.hasNext();
			if (hasNext)
				propertyReader = ObjectPropertyReader.getObjectPropertyReader(iterator.next());
			return hasNext;
		}
		if (value.getClass().isArray()) {
			// The length is read once; arrIndex then advances until it reaches arrLen.
			if (arrLen == -1)
				arrLen = Array.getLength(value);
			if (arrIndex >= arrLen)
				return false;
			propertyReader = ObjectPropertyReader.getObjectPropertyReader(Array.get(value, arrIndex++));
			return true;
		}
		propertyReader = ObjectPropertyReader.getObjectPropertyReader(value);
		readOver = true;
		return true;
	}
}
