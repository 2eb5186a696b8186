/*
 * Holds the search statistics of one word within an app: counts for the last search, yesterday,
 * the week, month and year, a total, and an update time. All counts are boxed Integers, so each
 * one stays null until it is set. The getters and setters only read and assign the fields, with no
 * checks.
 */
package cn.melneria.search.ks.admin.entity;

import java.util.Date;

/**
 * 搜索词统计
 */
public class SearchWord {
	private String app;
	private String value;
	private Integer lastSearchCount;
	private Integer yesterdayCount;
	private Integer weekCount;
	private Integer monthCount;
	private Integer yearCount;
	private Integer totalCount;
	/**
	 * The getter returns the same Date instance that was set.
	 */
	private Date updateTime;

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Integer getLastSearchCount() {
		return lastSearchCount;
	}

	public void setLastSearchCount(Integer lastSearchCount) {
		this.lastSearchCount = lastSearchCount;
	}

	public Integer getYesterdayCount() {
		return yesterdayCount;
	}

	public void setYesterdayCount(Integer yesterdayCount) {
		this.yesterdayCount = yesterdayCount;
	}

	public Integer getWeekCount() {
		return weekCount;
	}

	public void setWeekCount(Integer weekCount) {
		this.weekCount = weekCount;
	}

	public Integer getMonthCount() {
		return monthCount;
	}

	public void setMonthCount(Integer monthCount) {
		this.monthCount = monthCount;
	}

	public Integer getYearCount() {
		return yearCount;
	}

	public void setYearCount(Integer yearCount) {
		this.yearCount = yearCount;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
