/*
 * Turns a map of search log groups to counts into a list of items sorted by count, highest first,
 * and getTop copies the leading n of them.
 */
package cn.melneria.search.common.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The counts of the search log groups.
 */
public class GroupCounter {

	private List<Item> items = new ArrayList<Item>();

	public GroupCounter(Map<SearchLog, Integer> counts) {
		for (Map.Entry<SearchLog, Integer> e : counts.entrySet()) {
			items.add(new Item(e.getKey(), e.getValue()));
		}
		// Sorts in descending order, so an item of count 5 comes before one of 3. Items of equal
		// count keep the map's iteration order, because Collections.sort is stable.
		Collections.sort(items, new Comparator<Item>() {
			public int compare(Item o1, Item o2) {
				return o2.getCount() - o1.getCount();
			}
		});
	}

	/**
	 * The n groups of the highest count, highest first.
	 */
	public List<Item> getTop(int n) {
		// The min keeps a large n from failing: asking for 10 of 3 items gives 3. The copy keeps
		// callers from changing the internal list.
		return new ArrayList<Item>(items.subList(0, Math.min(n, items.size())));
	}

	public static class Item {
		private SearchLog key;
		private int count;

		public Item(SearchLog key, int count) {
			this.key = key;
			this.count = count;
		}

		public SearchLog getKey() {
			return key;
		}

		public int getCount() {
			return count;
		}
	}
}
