/*
 * Holds one page of query results together with the total hit count, the page number and the page
 * size, so that a view can show the rows and work out how many pages there are.
 */
package cn.melneria.search.ks.admin.util;

import java.util.List;

/**
 * 分页对象
 */
public class Pager<T> {
	private List<T> resultList;
	private int total;
	private int pageNo;
	private int pageSize;

	public List<T> getResultList() {
		return resultList;
	}

	public void setResultList(List<T> resultList) {
		this.resultList = resultList;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/** 总页数 */
	public int getPageCount() {
		// The division is done in double so the last partial page counts. For example, total 4 and
		// pageSize 3 gives ceil(1.33) = 2, and total 0 gives 0.
		return (int) Math.ceil((double) total / pageSize);
	}
}
