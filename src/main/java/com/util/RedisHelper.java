/*
 * Wraps a Jedis pool built once from redis.host and redis.port. Callers borrow a connection with
 * getJedis and hand it back with close, and delRedKeys does both around one DEL.
 */
package com.util;

import java.util.Properties;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/*
 * Redis连接池，地址取自application.properties
 */
public class RedisHelper {
	private final JedisPool pool;

	public RedisHelper(Properties properties) {
		// A missing or non-numeric redis.port fails here with NumberFormatException.
		pool = new JedisPool(new JedisPoolConfig(), properties.getProperty("redis.host"),
				Integer.parseInt(properties.getProperty("redis.port")));
	}

	public Jedis getJedis() {
		return pool.getResource();
	}

	public void close(Jedis jedis) {
		if (jedis != null) {
			jedis.close();
		}
	}

	public void delRedKeys(Set<String> keys) {
		// Redis DEL needs at least one key, so an empty set returns without a call.
		if (keys.isEmpty()) {
			return;
		}
		Jedis jedis = getJedis();
		try {
			jedis.del(keys.toArray(new String[0]));
		} finally {
			// finally returns the connection to the pool even when DEL fails.
			close(jedis);
		}
	}
}
