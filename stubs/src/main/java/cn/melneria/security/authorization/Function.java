/*
 * Stand-in (not the real authorization service): a function (a right) of an application, a row of
 * the stand-in's sec_function table (see Facade).
 */
package cn.melneria.security.authorization;

public class Function {
	private final int id;
	private final String name;

	public Function(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
