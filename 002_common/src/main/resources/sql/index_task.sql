-- Tables of freqindex/JdbcIndexLockAndRecorder and freqindex/indexlock/DistributedIndexLock (MySQL / MariaDB).

-- One row per (index_id, index_key): the cross-host index lock.
-- locked '1' = held by run_at (host key) with task_id since last_lock_time, '0' = free.
CREATE TABLE IF NOT EXISTS sou_index_task_lock (
	index_id VARCHAR(100) NOT NULL,
	index_key VARCHAR(100) NOT NULL,
	locked CHAR(1) NOT NULL DEFAULT '0',
	run_at VARCHAR(100) NULL,
	task_id VARCHAR(64) NULL,
	last_lock_time DATETIME NULL,
	PRIMARY KEY (index_id, index_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The end times of finished index runs; the newest row of a pair counts while available = '1'.
CREATE TABLE IF NOT EXISTS sou_index_task_history (
	h_id BIGINT NOT NULL AUTO_INCREMENT,
	index_id VARCHAR(100) NOT NULL,
	index_key VARCHAR(100) NOT NULL,
	available CHAR(1) NOT NULL DEFAULT '1',
	last_end_time DATETIME(3) NOT NULL,
	PRIMARY KEY (h_id),
	KEY idx_index_task_history (index_id, index_key, last_end_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
