/*
 * Builds the readers from a GeliDao and SqlPageBuilder, given directly or looked up by type in a
 * Spring BeanFactory. Subclasses turn these and the time window into GeliReaders for the add and
 * delete passes. Unlike DBPageDataSource, the delete reader is requested even when from is null.
 */
package cn.melneria.search.common.data;

import cn.melneria.search.common.data.reader.DataReader;
import cn.melneria.search.common.data.reader.GeliReader;

import java.sql.Timestamp;
import java.util.Date;

import org.gelivable.dao.GeliDao;
import org.gelivable.dao.SqlPageBuilder;
import org.springframework.beans.factory.BeanFactory;

public abstract class GeliDataSource extends AbstractDbDataSource {
	private SqlPageBuilder pageBuilder;
	private GeliDao geliDao;

	public GeliDataSource(Date from, Date to, int pageSize, GeliDao dao, SqlPageBuilder pageBuilder) {
		super(from, to, pageSize);
		this.geliDao = dao;
		this.pageBuilder = pageBuilder;
	}

	public GeliDataSource(Date from, Date to, int pageSize, BeanFactory spring) {
		// Spring's getBean by type fails when no single bean of that type exists.
		this(from, to, pageSize, spring.getBean(GeliDao.class), spring.getBean(SqlPageBuilder.class));
	}

	@Override
	protected final DataReader createAppendReader(int pageSize, Timestamp from, Timestamp to) {
		// The timestamps are passed to the Date parameters unchanged; Timestamp extends Date.
		return createAppendReader(pageSize, geliDao, pageBuilder, from, to);
	}

	@Override
	protected final DataReader createDeleteReader(int pageSize, Timestamp from, Timestamp to) {
		return createDeleteReader(pageSize, geliDao, pageBuilder, from, to);
	}

	protected abstract GeliReader createAppendReader(int pageSize, GeliDao geliDao, SqlPageBuilder pageBuilder, Date from, Date to);

	protected abstract GeliReader createDeleteReader(int pageSize, GeliDao geliDao, SqlPageBuilder pageBuilder, Date from, Date to);

	protected GeliDao getGeliDao() {
		return geliDao;
	}
}
