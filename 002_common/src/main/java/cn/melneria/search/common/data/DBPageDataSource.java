/*
 * Adds a JDBC Connection lifecycle to AbstractDbDataSource. open() gets the connection from the
 * subclass, builds both readers on it, runs the init hook and only then marks the source open;
 * reads fail while it is closed or the thread is interrupted. close() runs the finish hook, then
 * closes readers and connection even if finish fails. With no from date no delete reader is made,
 * so a full load has no delete pass.
 */
package cn.melneria.search.common.data;

import cn.melneria.search.common.IndexException;
import cn.melneria.search.common.data.reader.DataReader;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DBPageDataSource extends AbstractDbDataSource {
	private static Logger staticLogger = LoggerFactory.getLogger(DBPageDataSource.class);
	private Logger logger = LoggerFactory.getLogger(getClass());
	private Connection connection;
	private boolean isOpen;

	public DBPageDataSource(Date from, Date to, int pageSize) {
		super(from, to, pageSize);
	}

	@Override
	protected Object readDataReader(DataReader reader, AbstractDataProcessor processor) throws InterruptedException, IndexException {
		// Checked before every read so a closed source fails with IllegalStateException and an
		// interrupt stops the read.
		assertOpen();
		return super.readDataReader(reader, processor);
	}

	public final void open() throws IndexException {
		try {
			connection = createConnection();
			if (connection == null) {
				throw new IllegalStateException("DB connection is null after invoke getConnection()");
			}
			super.open();
			init();
			// Set last, so a failure in any earlier step leaves the source closed.
			isOpen = true;
		} catch (Exception e) {
			logger.error("open datasource error", e);
			// Every failure, the null connection included, reaches the caller as an
			// IndexException.
			if (e instanceof IndexException) {
				throw (IndexException) e;
			} else {
				throw new IndexException(e);
			}
		}
	}

	public final void close() {
		try {
			// Errors from finish are only logged; the finally block still closes the readers and
			// the connection.
			finish();
		} catch (Exception e) {
			logger.error("finish datasource error", e);
		} finally {
			super.close();
			DBTools.closeConnection(connection);
		}
		isOpen = false;
	}

	protected void init() throws Exception {
	}

	protected void finish() {
	}

	protected abstract Connection createConnection() throws IndexException;

	protected final static Connection getConnectionByConnString(String connString, Class<? extends Driver> dbDriverType, String dbUser, String dbPwd)
			throws SQLException {
		// Compares the exact class of each registered driver; when none matches, the class is
		// loaded by name so it can register itself.
		boolean registered = false;
		Enumeration<Driver> en = DriverManager.getDrivers();
		while (en.hasMoreElements()) {
			if (en.nextElement().getClass() == dbDriverType) {
				registered = true;
			}
		}
		if (!registered) {
			try {
				Class.forName(dbDriverType.getName());
			} catch (Exception e) {
				staticLogger.error("", e);
				// Returns null on a load failure; open() turns a null connection into an
				// IndexException.
				return null;
			}
		}
		return DriverManager.getConnection(connString, dbUser, dbPwd);
	}

	protected static Connection getConnectionByDs(DataSource ds) throws SQLException {
		return ds.getConnection();
	}

	private void assertOpen() throws InterruptedException {
		if (!isOpen) {
			throw new IllegalStateException("current db datasource has be closed");
		}
		// isInterrupted does not clear the flag, so callers further up still see the interrupt.
		if (Thread.currentThread().isInterrupted()) {
			StringBuilder info = new StringBuilder(traceCurrentInfo());
			info.append(" Operation has be interrupted");
			throw new InterruptedException(info.toString());
		}
	}

	protected final Connection getCurrentDBConn() throws InterruptedException {
		assertOpen();
		return connection;
	}

	@Override
	protected final DataReader createAppendReader(int pageSize, Timestamp from, Timestamp to) {
		return createAppendReader(pageSize, connection, from, to);
	}

	@Override
	protected final DataReader createDeleteReader(int pageSize, Timestamp from, Timestamp to) {
		// No lower bound means no delete reader, and nextDeleteKey then returns null at once.
		if (from == null) {
			return null;
		}
		return createDeleteReader(pageSize, connection, from, to);
	}

	protected abstract DataReader createAppendReader(int pageSize, Connection connection, Date from, Date to);

	protected abstract DataReader createDeleteReader(int pageSize, Connection connection, Date from, Date to);

	@Override
	public String traceCurrentInfo() {
		StringBuilder info = new StringBuilder();
		info.append(isOpen ? "DataSource has been opened" : "DataSource has not been open or it has been closed").append("\n");
		info.append(super.traceCurrentInfo());
		return info.toString();
	}
}
