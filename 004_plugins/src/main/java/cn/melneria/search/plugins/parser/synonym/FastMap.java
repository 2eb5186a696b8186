/*
 * Provides a read-only lookup map that is built once from a source Map and stored as an array of
 * chained cells, each cell holding a key, a value and the next cell. The constructor copies every
 * entry and passes each value through beforeAddValue, so subclasses can transform values; after
 * that only get and getSize read the table. A single-entry source gets a one-slot table that get
 * checks directly without hashing.
 */
package cn.melneria.search.plugins.parser.synonym;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.MapUtils;

public class FastMap<K, V> {

	private Object[] table;

	/**
	 * Number of source entries; get uses it to choose the empty, single-entry or hashed path.
	 */
	private int size = 0;

	public FastMap(Map<K, V> source) {
		if (MapUtils.isEmpty(source)) {
			return;
		}
		int size = source.size();
		this.size = size;
		if (size == 1) {
			table = new Object[1];
			Entry<K, V> e = source.entrySet().iterator().next();
			Object[] cell = newCell(e.getKey(), beforeAddValue(e.getValue()));
			table[0] = cell;
		} else {
			// The table length is the entry count times 1.75, truncated; for example, 5 entries
			// give a length of 8.
			size = (int) (size * 1.75);
			table = new Object[size];
			addMap(source);
		}
	}

	// a cell holds [key, value, next cell]
	private static Object[] newCell() {
		return new Object[3];
	}

	private static <K, V> Object[] newCell(K k, V v) {
		Object[] cell = newCell();
		setKey(cell, k);
		setValue(cell, v);
		return cell;
	}

	protected V beforeAddValue(V v) {
		return v;
	}

	private void addMap(Map<K, V> map) {
		for (Entry<K, V> e : map.entrySet()) {
			int hash = hash(e.getKey().hashCode());
			add(e.getKey(), beforeAddValue(e.getValue()), hash);
		}
	}

	private void add(K k, V v, int hash) {

		// Entries that land on the same index are chained through the next slot, and an equal key
		// replaces the stored value instead of adding a cell.
		int idx = indexFor(hash, table.length);
		Object[] cell = (Object[]) table[idx];
		Object[] next = null;
		while (true) {
			if (cell == null) {
				table[idx] = newCell(k, v);
				return;
			}
			if (getKey(cell) == k || getKey(cell).equals(k)) {
				setValue(cell, v);
				return;
			}
			next = getNext(cell);
			if (next == null) {
				setNext(cell, newCell(k, v));
				return;
			} else {
				cell = next;
				continue;
			}
		}

	}

	static int hash(int h) {
		// Spreads the higher bits of hashCode into the lower ones, because indexFor keeps only the
		// bits masked by length - 1.
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	static int indexFor(int h, int length) {
		return h & (length - 1);
	}

	private static <K> K getKey(Object[] arr) {
		return (K) arr[0];
	}

	private static <K> void setKey(Object[] arr, K k) {
		arr[0] = k;
	}

	private static <V> V getValue(Object[] arr) {
		return (V) arr[1];
	}

	private static <V> void setValue(Object[] arr, V v) {
		arr[1] = v;
	}

	private static Object[] getNext(Object[] arr) {
		return (Object[]) arr[2];
	}

	private static void setNext(Object[] arr, Object[] next) {
		arr[2] = next;
	}

	public V get(K k) {
		if (size == 0) {
			return null;
		}
		if (size == 1) {
			Object[] cell = (Object[]) table[0];
			K key = getKey(cell);
			return (key == k || key.equals(k) ? getValue(cell) : null);
		}

		// A null key throws NullPointerException here when the map holds more than one entry.
		int hash = hash(k.hashCode());
		int idx = indexFor(hash, table.length);
		Object[] cell = (Object[]) table[idx];
		if (cell == null) {
			return null;
		}
		K key = null;
		Object[] next = null;
		while (true) {
			key = getKey(cell);
			// Keys are compared by identity first and then with equals, matching the comparison
			// used when the table was built.
			if (key == k || key.equals(k)) {
				return getValue(cell);
			}
			next = getNext(cell);
			if (next == null) {
				return null;
			}
			cell = next;
		}
	}

	public int getSize() {
		return size;
	}

	/**
	 * Times 100 million pairs of lookups on this map and then the same lookups on the HashMap it
	 * was built from, printing each duration in milliseconds.
	 */
	public static void main(String[] args) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("aaa", "bbbb");
		map.put("dfwef", "fewcedg");
		map.put("fewfw", "jyukyu");
		map.put("3543gdg", "trne");
		map.put("iujkty", "cfrr");

		FastMap<String, String> fMap = new FastMap<String, String>(map);

		long start = System.currentTimeMillis();

		for (int i = 0; i < 100000000; i++) {
			fMap.get("fewfw");
			fMap.get("dfwef");
		}
		System.out.println(System.currentTimeMillis() - start);

		start = System.currentTimeMillis();

		for (int i = 0; i < 100000000; i++) {
			map.get("fewfw");
			map.get("dfwef");
		}
		System.out.println(System.currentTimeMillis() - start);
	}
}
