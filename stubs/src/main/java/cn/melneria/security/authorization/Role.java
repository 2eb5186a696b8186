/*
 * Stand-in (not the real authorization service): a role of an application, a row of the
 * stand-in's sec_role table (see Facade).
 */
package cn.melneria.security.authorization;

public class Role {
	private int id;
	private String application;
	private String name;
	private String description;
	private int rank;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
