-- Cached totals of paged queries (BaseDaoIbatis with countCacheSeconds), MariaDB/MySQL.
CREATE TABLE IF NOT EXISTS count_cache (
	cache_key VARCHAR(64) NOT NULL PRIMARY KEY,
	count_value INT NOT NULL,
	expire_time DATETIME NOT NULL
);
