/*
 * Reads named properties from one object through cached reflection. getObjectPropertyReader keeps
 * one prototype reader per class and returns a clone bound to the given object, so all readers of
 * a class share one accessor map. Each typed getter calls getProperty, which reads a Map entry
 * directly or invokes the getter built from the key, and then converts the result. Null results
 * become 0 for the numeric getters and null for the others.
 */
package cn.melneria.search.common.data.value;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 根据属性名，使用一系列实例方法获取目标对象特定属性值的工具类
 */
public class ObjectPropertyReader implements Cloneable {

	/**
	 * Cached prototype readers, one per class. Keys are weak, so a class that is otherwise
	 * unreachable can drop out of the cache; a WeakHashMap changes on get, so every use is locked.
	 */
	private static Map<Class, ObjectPropertyReader> cacheMap = Collections.synchronizedMap(new WeakHashMap<Class, ObjectPropertyReader>());

	private Class<?> targetType;
	/**
	 * Maps a property key to its getter method. A null value records that no public getter exists,
	 * so that lookup is not tried again.
	 */
	private Map<String, Method> accessorMap = Collections.synchronizedMap(new HashMap<String, Method>());
	private Object value;

	private ObjectPropertyReader(Class<?> targetType) {
		this.targetType = targetType;
	}

	/**
	 * Converts by type: an Integer is unboxed and any other Number is narrowed, so a Long 5 gives
	 * 5. Anything else goes through toString and parseInt, so "42" gives 42 and a non-numeric
	 * string throws NumberFormatException.
	 */
	public int getInt(String property) {
		Object v = getProperty(property);
		if (v == null)
			return 0;
		if (v instanceof Integer)
			return (Integer) v;
		if (v instanceof Number)
			return ((Number) v).intValue();
		return Integer.parseInt(v.toString());
	}

	public long getLong(String pro) {
		Object v = getProperty(pro);
		if (v == null)
			return 0L;
		if (v instanceof Long)
			return (Long) v;
		if (v instanceof Number)
			return ((Number) v).longValue();
		return Long.parseLong(v.toString());
	}

	public double getDouble(String pro) {
		Object v = getProperty(pro);
		if (v == null)
			return 0D;
		if (v instanceof Double)
			return (Double) v;
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		return Double.parseDouble(v.toString());
	}

	public String getString(String pro) {
		Object v = getProperty(pro);
		if (v == null)
			return null;
		return v.toString();
	}

	public short getShort(String pro) {
		Object v = getProperty(pro);
		if (v == null)
			return 0;
		if (v instanceof Short)
			return (Short) v;
		if (v instanceof Number)
			return ((Number) v).shortValue();
		return Short.parseShort(v.toString());
	}

	/**
	 * Unlike the other getters this does no conversion; a non-Date value throws
	 * ClassCastException.
	 */
	public Date getDate(String pro) {
		Object v = getProperty(pro);
		return (Date) v;
	}

	public byte getByte(String pro) {
		Object v = getProperty(pro);
		if (v == null)
			return 0;
		if (v instanceof Byte)
			return (Byte) v;
		if (v instanceof Number)
			return ((Number) v).byteValue();
		return Byte.parseByte(v.toString());
	}

	public Timestamp getTimestamp(String pro) {
		Object v = getProperty(pro);
		if (v == null)
			return null;
		if (v instanceof Timestamp)
			return (Timestamp) v;
		if (v instanceof Date)
			return new Timestamp(((Date) v).getTime());
		throw new ClassCastException(v.getClass() + " can't be cast to java.sql.Timestamp");
	}

	private Object getProperty(String key) {
		// Map objects are read by key without reflection, so a missing key yields null.
		if (Map.class.isAssignableFrom(targetType))
			return ((Map) value).get(key);
		Method m = null;
		// A cached key skips reflection. A cached null means the getter is missing, and the
		// property reads as null.
		if (accessorMap.containsKey(key)) {
			m = accessorMap.get(key);
			if (m == null)
				return null;
		} else {
			synchronized (accessorMap) {
				if (accessorMap.containsKey(key))
					return getProperty(key);
				// Builds the JavaBean getter name, so "userName" becomes getUserName. An empty key
				// makes substring throw.
				String getter = "get" + key.substring(0, 1).toUpperCase() + key.substring(1);
				try {
					m = targetType.getMethod(getter);
				} catch (Exception e) {}
				accessorMap.put(key, m);
			}
			// The recursive call now finds the key cached and invokes the method.
			return getProperty(key);
		}
		try {
			return m.invoke(value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void setValue(Object value) {
		this.value = value;
	}

	protected Object clone() throws CloneNotSupportedException {
		ObjectPropertyReader reader = new ObjectPropertyReader(targetType);
		// The new reader shares the accessor cache but has no bound object until setValue is
		// called.
		reader.accessorMap = this.accessorMap;
		return reader;
	}

	public static ObjectPropertyReader getObjectPropertyReader(Object value) {
		Class<?> type = value.getClass();
		// Checked again under the map lock so that only one prototype is stored per class. A null
		// value fails at getClass.
		ObjectPropertyReader reader = cacheMap.get(type);
		if (reader == null) {
			synchronized (cacheMap) {
				reader = cacheMap.get(type);
				if (reader == null) {
					reader = new ObjectPropertyReader(type);
					cacheMap.put(type, reader);
				}
			}
		}
		try {
			reader = (ObjectPropertyReader) reader.clone();
			reader.setValue(value);
			return reader;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

}
