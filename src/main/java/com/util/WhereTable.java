/*
 * Collects field-value pairs into a HashMap and getMap returns that live map, in the shape
 * BaseService takes for where maps.
 */
package com.util;

import java.util.HashMap;
import java.util.Map;

/*
 * 查询条件 {字段: 值}
 */
public class WhereTable {
	private final Map<String, Object> map = new HashMap<String, Object>();

	public WhereTable() {
	}

	public WhereTable(String field, Object value) {
		put(field, value);
	}

	public void put(String field, Object value) {
		map.put(field, value);
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
