/*
 * Gives tests JDBC access to the test database. The URL and credentials come from system
 * properties, with local defaults. Host, port and database name are parsed from the URL. The
 * helpers open a connection, or run one parameterized statement on a new connection closed
 * afterwards.
 */
package cn.melneria.search.common;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The MariaDB of the tests (started by scripts/mariadb.sh): system properties db.url, db.user, db.password.
 */
public class TestDb {
	public static final String URL = System.getProperty("db.url",
			"jdbc:mysql://localhost:3306/search?useUnicode=true&characterEncoding=UTF-8&useSSL=false");
	public static final String USER = System.getProperty("db.user", "search");
	public static final String PASSWORD = System.getProperty("db.password", "search");

	private static final URI uri = URI.create(URL.substring("jdbc:".length()));
	public static final String HOST = uri.getHost();
	public static final int PORT = uri.getPort() < 0 ? 3306 : uri.getPort();
	public static final String NAME = uri.getPath().substring(1);

	public static Connection connect() throws SQLException {
		try {
			// Loading the driver class explicitly registers it with DriverManager; a missing
			// driver becomes an SQLException.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	/** Opens a connection for a data source's createConnection(). */
	public static Connection open() throws IndexException {
		try {
			return connect();
		} catch (SQLException e) {
			// Wraps the failure in IndexException, which is what a data source's createConnection
			// may throw.
			throw new IndexException(e);
		}
	}

	/** The first column of the first row, or null. */
	public static String query(String sql, Object... params) throws SQLException {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are 1-based, so params[0] binds to the first placeholder.
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			// The ResultSet closes with its statement when the try block ends.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Runs one statement with its parameters. */
	public static int exec(String sql, Object... params) throws SQLException {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}
}
