/*
 * Gathers static helpers shared by services and controllers: blank checks, request-map cleanup, a
 * lazily built Redis pool, in-memory caches of table data, key generation, and access to the data
 * source and web root through FactoryBean. The table caches and the Redis helper are process-wide
 * static state shared by all threads.
 */
package com.util;

import com.enumall.ExceptionInMessage;
import com.enumall.Message;
import com.pb.factory.FactoryBean;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

public class ItemHelper {
	private static final PropertiesHelper propertiesHelper = new PropertiesHelper();
	private static RedisHelper redisHelper;
	// 表结构缓存
	private static final Map<String, Map<String, Object>> tableCache = new ConcurrentHashMap<String, Map<String, Object>>();
	// 带语言扩展表的字段缓存
	private static final Map<String, String> tableMoreCache = new ConcurrentHashMap<String, String>();

	public static boolean isEmpty(Object obj) {
		// Whitespace-only text counts as empty, e.g. "  " is empty but 0 is not.
		return obj == null || "".equals(obj.toString().trim());
	}

	public static boolean isNotEmpty(Map<String, Object> map, String key) {
		return map != null && !isEmpty(map.get(key));
	}

	public static Object isNull(Object obj, Object def) {
		// Only null is replaced; an empty string is kept.
		return obj == null ? def : obj;
	}

	// 把langNo、langNoC、table_pb移到新map
	public static Map<String, Object> removeLangNo(Map<String, Object> map, String def) {
		Map<String, Object> langMap = new HashMap<String, Object>();
		// Moving these keys out keeps them from being treated as columns or conditions later.
		for (String key : Arrays.asList("langNo", "langNoC", "table_pb")) {
			if (map.containsKey(key)) {
				langMap.put(key, map.remove(key));
			}
		}
		// A langNo key that is present with a null value is kept; def fills only an absent key.
		if (!langMap.containsKey("langNo") && def != null) {
			langMap.put("langNo", def);
		}
		return langMap;
	}

	// 用户查询只能查自己的表
	public static void supUserCheck(Map<String, Object> map, Map<String, Object> langMap, String table)
			throws ExceptionInMessage {
		// E.g. table pMan with table_pb pUser throws ERROR naming pUser; an absent or blank
		// table_pb passes.
		if (isNotEmpty(langMap, "table_pb") && !table.equals(langMap.get("table_pb").toString())) {
			throw new ExceptionInMessage(Message.ERROR.getCode(), "不能查询" + langMap.get("table_pb") + "表！");
		}
	}

	/**
	 * synchronized, so concurrent first calls build only one pool.
	 */
	public static synchronized RedisHelper getRedisCacheHelper() {
		if (redisHelper == null) {
			redisHelper = new RedisHelper(propertiesHelper.getProperties("/application.properties"));
		}
		return redisHelper;
	}

	public static Map<String, Object> findCacheTable(String tb) {
		return tableCache.get(tb);
	}

	public static void cacheTable(String tb, Map<String, Object> map) {
		// ConcurrentHashMap rejects null values, so null here means remove the entry;
		// cacheTableMore follows the same rule.
		if (map == null) {
			tableCache.remove(tb);
		} else {
			tableCache.put(tb, map);
		}
	}

	public static String findCacheTableMore(String tbMore) {
		return tableMoreCache.get(tbMore);
	}

	public static void cacheTableMore(String tbMore, String fields) {
		if (fields == null) {
			tableMoreCache.remove(tbMore);
		} else {
			tableMoreCache.put(tbMore, fields);
		}
	}

	public static String createPrimaryKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// 请求中不是字段的键
	public static List<String> getRemoveKey() {
		// BaseService drops these keys from column lists and conditions; a new fixed-size list is
		// built on each call.
		return Arrays.asList("pb_UrlId", "table_pb", "table_key", "pbKey", "langNo", "langNoC");
	}

	public static Connection getConnection() throws SQLException {
		// The caller owns the connection and must pass it to closeConection.
		return ((DataSource) FactoryBean.getBean("dataSource")).getConnection();
	}

	public static void closeConection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// A close failure is printed, not thrown, so cleanup code can call this without
				// handling SQLException.
				e.printStackTrace();
			}
		}
	}

	// 网站根目录，以分隔符结尾
	public static String getContextPath() {
		String path = ((ServletContext) FactoryBean.getBean("servletContext")).getRealPath("/");
		// The trailing separator lets callers append relative paths such as "WEB-INF/reports/"
		// directly.
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	public static String getItemPath() {
		return getContextPath();
	}

	public static PropertiesHelper getPropertiesHelper() {
		return propertiesHelper;
	}
}
