/*
 * Stand-in (not the real sign-in service): a user of the plain-file user directory that
 * Client reads. Only what the admin web app uses.
 */
package cn.melneria.security.authentication;

import java.io.Serializable;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long id;
	private final String account;
	private final String name;
	private final int areaId;
	private final int departmentId;

	public UserInfo(long id, String account, String name, int areaId, int departmentId) {
		this.id = id;
		this.account = account;
		this.name = name;
		this.areaId = areaId;
		this.departmentId = departmentId;
	}

	public long getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

	public String getName() {
		return name;
	}

	public int getAreaId() {
		return areaId;
	}

	public int getDepartmentId() {
		return departmentId;
	}
}
