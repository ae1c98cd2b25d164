/*
 * Builds a FROM-clause string by appending joins to a StringBuilder, and each join method returns
 * this for chaining. toString gives the text, which can be passed as the table argument of
 * BaseService.update.
 */
package com.util;

/*
 * 拼接 "table alias left join t2 a2 on ..."
 */
public class JoinTable {
	private final StringBuilder sql = new StringBuilder();

	public JoinTable() {
	}

	public JoinTable(String table, String alias) {
		sql.append(table).append(" ").append(alias);
	}

	public JoinTable leftJoin(String table, String alias, String on) {
		return join("left", table, alias, on);
	}

	public JoinTable rightJoin(String table, String alias, String on) {
		return join("right", table, alias, on);
	}

	public JoinTable innerJoin(String table, String alias, String on) {
		return join("inner", table, alias, on);
	}

	private JoinTable join(String type, String table, String alias, String on) {
		// E.g. new JoinTable("a", "x").leftJoin("b", "y", "x.id = y.id") gives "a x left join b y
		// on x.id = y.id"; with the empty constructor the text starts with a space.
		sql.append(" ").append(type).append(" join ").append(table).append(" ").append(alias).append(" on ").append(on);
		return this;
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
