/*
 * Provides table-bound CRUD on top of BaseService's generic select, insert, update and delete,
 * with each subclass naming its table through getTable. Column lists and primary keys come from
 * SHOW FULL FIELDS and are cached through ItemHelper. A per-database-config Redis hash
 * "reLoadField" flags when a cached entry must be rebuilt. Caller column lists pass through
 * getFindCol before queries, and addRow generates or checks the key before insert. replaceDbInfo
 * rewrites a where map and column list with aliases for a JSON-described join.
 */
package com.pb.service;

import com.enumall.ExceptionInMessage;
import com.enumall.Message;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pb.ifc.TableUseIfc;
import com.pb.multiData.SpObserver;
import com.util.ItemHelper;
import com.util.JoinTable;
import com.util.RedisHelper;
import com.util.WhereTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import peng.pb.lang.MathHelper;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public abstract class TableUseAbs extends BaseService implements TableUseIfc {
	/**
	 * Set from ItemHelper.getRedisCacheHelper on the first cache lookup and reused; the finally
	 * blocks call close(jedis) even when jedis stayed null.
	 */
	RedisHelper redM = null;
	public abstract String getTable();

	/**
	 * Reads tName from the pTable row with this tId, throwing NO_TABLE when no value comes back.
	 */
	public String getName(String tId) throws ExceptionInMessage {
		Object tb = selectOne("pTable", "tName", new WhereTable("tId", tId).getMap());
		if (tb == null) {
			throw new ExceptionInMessage(Message.NO_TABLE.getCode(), "不存在编号为" + tId + "的表！");
		}
		return tb.toString();
	}

	public String getPageField() {
		return "page,page_size,";
	}

	//从缓存取TableMap
	public Map<String, Object> findCacheTable(String tb) throws ExceptionInMessage {
		// Starts from the in-memory entry; on JedisConnectionException that entry is returned as
		// it is.
		Map<String, Object> tbMap = ItemHelper.findCacheTable(tb);
		Jedis jedis = null;
		try {
			if (redM == null) {
				redM = ItemHelper.getRedisCacheHelper();
			}
			// 内存中没有时不问缓存服务器，直接从数据库刷新
			jedis = tbMap == null ? null : redM.getJedis();
			// The config name prefixes the hash key, so each database config keeps its own reload
			// flags.
			String dbCongfi = ItemHelper.isNull(SpObserver.getDbCongfig(), "").toString();
			// The null check short-circuits before hget, because jedis is null when nothing is in
			// memory; a missing flag reads as "0", and only "1" triggers a rebuild here.
			if (tbMap == null || ItemHelper.isNull(jedis.hget(dbCongfi + "reLoadField", tb), "0").toString().equals("1")) {
				// Passes null for the companion tb+"More" entry before the main entry is rebuilt.
				ItemHelper.cacheTableMore(tb + "More", null);
				tbMap = refCacheTable(tb, tbMap);
			}
		} catch (JedisConnectionException e) {
			System.out.println("缓存服务器未打开！");
		} finally {
			redM.close(jedis);
		}
		return tbMap;
	}

	//从数据库刷新缓存
	private Map<String, Object> refCacheTable(String tb, Map<String, Object> tbMap) throws ExceptionInMessage {
		// getFields does the schema read and caching; memory is re-read only when it returned a
		// non-empty list, otherwise the caller's map, possibly null, comes back.
		String fiels = getFields(tb);
		if (fiels != null && !"".equals(fiels)) {
			tbMap = ItemHelper.findCacheTable(tb);
		}
		return tbMap;
	}

	public String getFields() throws ExceptionInMessage {
		return getFields(getTable());
	}

	public String getFields(String tb) throws ExceptionInMessage {
		// Returns the cached field string when an entry exists and its flag is "0"; unlike
		// findCacheTable, any other flag value forces a reload.
		Map<String, Object> tbMap = ItemHelper.findCacheTable(tb);
		Jedis jedis = null;
		String fields = "";
		try {
			if (redM == null) {
				redM = ItemHelper.getRedisCacheHelper();
			}
			String dbCongfi = ItemHelper.isNull(SpObserver.getDbCongfig(), "").toString();
			// 内存中没有时不问缓存服务器，直接读数据库
			jedis = tbMap == null ? null : redM.getJedis();
			// reload from the database unless a cached entry exists and no reload is flagged
			if (tbMap == null || !ItemHelper.isNull(jedis.hget(dbCongfi + "reLoadField", tb), "0").toString().equals("0")) {
				try {
					// Companion "More" tables are skipped; for others the pTable row is set to
					// isModify false.
					if (!tb.endsWith("More")) {
						update("pTable", new WhereTable("isModify", false).getMap(), new WhereTable("tName", tb).getMap());
					}
				} catch (ExceptionInMessage e) {
					// ExceptionInMessage propagates, while other update failures are printed so
					// the schema read still happens.
					throw e;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Map<String, Object> tbInfoMap = new HashMap<String, Object>();
				// An empty name skips both queries and the method returns "".
				if (tb.length() > 0) {
					List<Map<String, Object>> hastableList = jdbcTemplate
							.queryForList("SHOW TABLES LIKE ?", tb);
					if (hastableList != null && hastableList.size() != 0) {
						List<Map<String, Object>> list = jdbcTemplate.queryForList("show full fields from ".concat(tb));
						String Field = null;
						String Key = null;
						List<String> listPk = new ArrayList<String>();
						// Fields end with a trailing comma, e.g. columns id and name give
						// "id,name,"; PRI columns are kept in column order.
						for (Map<String, Object> map : list) {
							Key = map.get("Key").toString();
							Field = map.get("Field").toString().trim();
							if ("PRI".equals(Key))
								listPk.add(Field);
							fields = fields + Field + ",";
						}
						if (list.size() > 0) {
							Gson gson = new Gson();
							// keyId is the first PRI column and keyS lists all of them, e.g. a
							// composite key a,b gives keyId "a" and keyS ["a","b"].
							if (listPk.size() > 0) {
								tbInfoMap.put("keyId", listPk.get(0));
							}
							tbInfoMap.put("keyS", gson.toJson(listPk));
							tbInfoMap.put("fields", fields);
							tbInfoMap.put("fieldList", list);
							ItemHelper.cacheTable(tb, tbInfoMap);
						}
					}
				}
			} else {
				return tbMap.get("fields").toString();
			}
		} catch (JedisConnectionException e) {
			System.out.println("缓存服务器未打开！");
			// 只在已有缓存时才问缓存服务器，打不开就用已有缓存
			return tbMap.get("fields").toString();
		} finally {
			redM.close(jedis);
		}
		return fields;
	}

	/**
	 * Numeric names are first resolved through getTable(String), then keyId is read from the
	 * cached metadata.
	 */
	public String getPrimaryKey(String table) throws ExceptionInMessage {
		table = getTable(table);
		Map<String, Object> caheMap = this.findCacheTable(table);
		return caheMap.get("keyId").toString();
	}

	/**
	 * A numeric value is treated as a urlId in this service's own table, and its actionTable
	 * column replaces it when present; non-numeric names pass through unchanged.
	 */
	public String getTable(String table) throws ExceptionInMessage {
		if (MathHelper.isNum(table)) {
			Map<String, Object> manRow = null;
			try {
				manRow = this.findRow("urlId", table);
			} catch (Exception e) {
				// Lookup failures are printed and then surface as NO_TABLE because manRow stays
				// null.
				e.printStackTrace();
			}
			if (manRow == null) {
				throw new ExceptionInMessage(Message.NO_TABLE.getCode(), "不存在编号为" + table + "的表！");
			}
			if (manRow.get("actionTable") != null) {
				table = manRow.get("actionTable").toString();
			}
		}
		return table;
	}

	public Map<String, Object> findRow(String filed, Object fildeValue) throws ExceptionInMessage {
		WhereTable whereTable = new WhereTable(filed, fildeValue);
		return this.findRow(whereTable.getMap());
	}

	@Override
	public Map<String, Object> findRow(String pkId) throws ExceptionInMessage {
		// Uses the no-argument getPrimaryKey, which subclasses such as pYeDesService override.
		return this.findRow(getPrimaryKey(), pkId);
	}

	/**
	 * A pbCol entry in the request map selects columns; it is removed so it never becomes a where
	 * condition.
	 */
	protected String getFindCol(Map<String, Object> map) {
		String col = "*";
		if (map.containsKey("pbCol")) {
			col = map.get("pbCol").toString();
			String col1 = col.toLowerCase();
			// Matches substrings, so a column such as updated_at also falls back to "*".
			if (col1.indexOf("select") != -1 || col1.indexOf("delete") != -1 || col1.indexOf("update") != -1
					|| col1.indexOf("insert") != -1) {
				col = "*";
			}
			// {dou} stands for a comma, e.g. "id{dou}name" becomes "id,name" and is kept only if
			// both are columns.
			col = col.replace("{dou}", ",");
			if (!"*".equals(col) && !isTableColumns(col)) {
				col = "*";
			}
			map.remove("pbCol");
		}
		return col;

	}

	/**
	 * Compares trimmed, lower-cased names against getTable()'s fields; an empty entry such as in
	 * "id,,name", an unknown column or a metadata error all return false.
	 */
	private boolean isTableColumns(String cols) {
		String fields;
		try {
			fields = getFields(getTable());
		} catch (ExceptionInMessage e) {
			return false;
		}
		if (fields == null) {
			return false;
		}
		List<String> known = new ArrayList<String>();
		for (String f : fields.split(",")) {
			known.add(f.trim().toLowerCase());
		}
		for (String c : cols.split(",")) {
			String name = c.trim().toLowerCase();
			if (name.isEmpty() || !known.contains(name)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Map<String, Object> findRow(Map<String, Object> map) throws ExceptionInMessage {
		// The map is changed in place, losing pbCol.
		String col = this.getFindCol(map);
		return this.selectRow(getTable(), col, map);
	}

	/**
	 * A fresh key value is always generated, overwriting any supplied one; table_pb stays in the
	 * map so addRow targets the same table.
	 */
	public int addRowOnlyId(Map<String, Object> map) throws ExceptionInMessage {
		String table = getTable();
		if (map.containsKey("table_pb")) {
			table = map.get("table_pb").toString();
		}
		String key = getPrimaryKey(table);
		map.put(key, this.getPrikeyIdValue(table, "", key));
		return this.addRow(map);
	}

	public int addRow(Map<String, Object> map) throws ExceptionInMessage {
		String table = getTable();
		if (map.containsKey("table_pb")) {
			table = map.get("table_pb").toString();
			// table_pb and table_key are control entries removed before insert so they are not
			// written as columns.
			map.remove("table_pb");
		}

		// The table's primary key is looked up even when table_key then replaces it.
		String key = getPrimaryKey(table);
		if (map.containsKey("table_key")) {
			key = map.get("table_key").toString();
			map.remove("table_key");
		}

		if (!ItemHelper.isNotEmpty(map, key)) {
			map.put(key, this.getPrikeyIdValue(table, "", key));
		} else {

			// A supplied key is checked first, and a non-empty match throws Duplicate_Entry.
			Object v = this.selectOne(table, key, (new WhereTable(key, map.get(key))).getMap());
			if (!ItemHelper.isNull(v, "").toString().equals("")) {
				throw new ExceptionInMessage(Message.Duplicate_Entry.getCode(), "主键" + key + "对应的值已经存在，请重新填写！");
			}
		}
		return this.insert(table, map);
	}

	public int[] addRows(List<Map<String, Object>> list, String temId) throws ExceptionInMessage {
		return this.addRows(list, null, temId);
	}

	/**
	 * Each row map is changed in place: langMap entries overwrite same-named keys and pb_UrlId is
	 * set when temId is non-empty.
	 */
	public int[] addRows(List<Map<String, Object>> list, Map<String, Object> langMap, String temId)
			throws ExceptionInMessage {
		int len = list.size();
		int[] re = new int[len];
		Map<String, Object> hasLangMap = null;
		for (int i = 0; i < len; i++) {
			hasLangMap = list.get(i);
			if (langMap != null) {
				hasLangMap.putAll(langMap);
			}
			if (!ItemHelper.isEmpty(temId)) {
				hasLangMap.put("pb_UrlId", temId);
			}

			// Rows go through addRow one at a time, so when one throws, earlier rows have already
			// been passed to insert; an empty list returns an empty array.
			re[i] = this.addRow(hasLangMap);
		}
		return re;
	}

	public final List<Map<String, Object>> findList(String pkId) throws ExceptionInMessage {
		return this.findList(getPrimaryKey(), pkId);
	}

	public final List<Map<String, Object>> findList(String field, Object fieldValue) throws ExceptionInMessage {
		WhereTable whereTable = new WhereTable(field, fieldValue);
		return this.findList(whereTable.getMap());
	}

	@Override
	public List<Map<String, Object>> findList(Map<String, Object> map) throws ExceptionInMessage {
		String col = this.getFindCol(map);
		return this.select(getTable(), col, map);
	}

	public Map<String, Object> findPage(Map<String, Object> map) throws ExceptionInMessage {
		String col = this.getFindCol(map);
		return this.selectPage(getTable(), col, map);
	}

	public int delete(Object pkValue) throws ExceptionInMessage {
		return this.delete(getPrimaryKey(), pkValue);
	}

	public int delete(String field, Object value) throws ExceptionInMessage {
		WhereTable whereTable = new WhereTable(field, value);
		return delete(whereTable.getMap());
	}

	/**
	 * The delete and update overloads all end in BaseService's table-taking forms with getTable().
	 */
	public int delete(Map<String, Object> map) throws ExceptionInMessage {
		return this.delete(getTable(), map);
	}

	public int update(Object pkValue, Map<String, Object> map) throws ExceptionInMessage {
		return this.update(getPrimaryKey(), pkValue, map);
	}

	public int update(String field, Object value, Map<String, Object> map) throws ExceptionInMessage {
		WhereTable whereTable = new WhereTable(field, value);
		return update(map, whereTable.getMap());
	}

	public int update(Map<String, Object> map, Map<String, Object> wMap) throws ExceptionInMessage {
		return this.update(getTable(), map, wMap);
	}

	/**
	 * With a parent_row_id, the parent row is loaded by row_id and its tree_row_id goes to
	 * getTree; otherwise getTree gets empty strings. The result is merged into and returned as the
	 * same map.
	 */
	protected Map<String, Object> putTree(Map<String, Object> map) throws Exception {
		Map<String, Object> treeMap = new HashMap<String, Object>();
		if (map.containsKey("parent_row_id") && !ItemHelper.isEmpty(map.get("parent_row_id"))) {
			Map<String, Object> parentMap = this.findRow("row_id", map.get("parent_row_id"));
			treeMap = getTree(map.get("parent_row_id").toString(), parentMap.get("tree_row_id").toString());
		} else {
			treeMap = getTree("", "");
		}
		map.putAll(treeMap);
		return map;
	}

	/**
	 * 
	 * @param map： where qry cond. map:{filed:fieldVale}
	 * @param cols：
	 *            select columns.
	 * @param tableJoin
	 *            语句的拼接，不带别名传入 [{"alias":"a","name":"tb_gb_price","join":"","on":""},{"alias":"b","name":"tb_price_level","join":"left","on":"a.pb_price_level_id=b.pb_price_level_id"}]
	 * @return tableMap：tableJoin, map (where data with alias-qualified keys), cols (alias-qualified columns),
	 *         fieldList, and per table name its alias and fieldList
	 * @throws ExceptionInMessage
	 */
	public Map<String, Object> replaceDbInfo(Map<String, Object> map, String cols, String tableJoin)
			throws ExceptionInMessage {
		Map<String, Object> tableMap = new HashMap<String, Object>();
		Gson gson = new GsonBuilder().create();
		// Each join entry needs alias and name; a join key also needs on.
		List<Map<String, String>> joinList = gson.fromJson(tableJoin, List.class);
		JoinTable jTb = new JoinTable();
		WhereTable wTable = new WhereTable();
		String aliasStr = null;
		String tableStr = null;
		String joinStr = null;
		String onSql = null;
		Map<String, Object> caheMap = null;
		List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> tableFieldList = null;

		// Wrapping in commas lets the first and last column match as ",name," too. With "*", the
		// wrapped ",*," matches no field and passes through unchanged.
		cols = "," + cols + ",";
		for (Map<String, String> aliasMap : joinList) {
			aliasStr = aliasMap.get("alias").toString();
			tableStr = aliasMap.get("name").toString();
			if (aliasMap.containsKey("join")) {
				joinStr = aliasMap.get("join").toString().trim();
				onSql = aliasMap.get("on").toString().trim();
				if ("".equals(joinStr)) {
					// An empty join value, or no join key, starts a new JoinTable and drops
					// earlier joins; values other than left, right or inner add nothing.
					jTb = new JoinTable(tableStr, aliasStr);
				} else if ("left".equals(joinStr)) {
					jTb.leftJoin(tableStr, aliasStr, onSql);
				} else if ("right".equals(joinStr)) {
					jTb.rightJoin(tableStr, aliasStr, onSql);
				} else if ("inner".equals(joinStr)) {
					jTb.innerJoin(tableStr, aliasStr, onSql);
				}
			} else {
				jTb = new JoinTable(tableStr, aliasStr);
			}
			caheMap = findCacheTable(tableStr);
			tableFieldList = new ArrayList<Map<String, Object>>();
			tableFieldList.addAll((List<Map<String, Object>>) caheMap.get("fieldList"));
			String fieldStr = caheMap.get("fields").toString();
			// Columns from the companion "More" cache entry count as this table's when that entry
			// exists.
			Map<String, Object> tableMapMore = findCacheTable(tableStr + "More");
			if (tableMapMore != null) {
				fieldStr = fieldStr + tableMapMore.get("fields").toString();
				tableFieldList.addAll((List<Map<String, Object>>) tableMapMore.get("fieldList"));
			}
			String[] fields = null, fields0 = null;
			String col = null;
			if (cols != null && !"".equals(cols) && !"*".equals(cols)) {
				fields = cols.split(",");
				for (int i = 0; i < fields.length; i++) {
					col = fields[i].trim() + ",";
					if (!",".equals(col) && ("," + fieldStr).indexOf("," + col) != -1) {
						// A column in two tables is qualified by the first one listing it. E.g.
						// with a and b both having id, ",id," becomes ",a.id," and no longer
						// matches for b.
						cols = cols.replace("," + col, "," + aliasStr + "." + col);
					}
				}
			}

			fields0 = fieldStr.split(",");
			int len = fields0.length;
			// Where keys matching this table move to alias-qualified keys, and the loop stops
			// early once the map is empty. Keys matching no table stay unqualified.
			for (int j = 0; j < len; j++) {
				col = fields0[j].trim();
				if (map.containsKey(col)) {
					wTable.put(aliasStr + "." + col, map.get(col));
					map.remove(col);
				}
				if (map.size() == 0) {
					break;
				}
			}
			fieldList.addAll(tableFieldList);
			Map<String, Object> tableInfoMap = new HashMap<String, Object>();
			tableInfoMap.put("alias", aliasStr);
			tableInfoMap.put("fieldList", tableFieldList);
			tableMap.put(tableStr, tableInfoMap);
		}
		map.putAll(wTable.getMap());
		tableMap.put("tableJoin", jTb.toString());
		tableMap.put("map", map);
		// Strips the commas added around cols.
		tableMap.put("cols", cols.substring(1, cols.length() - 1));
		tableMap.put("fieldList", fieldList);
		return tableMap;
	}
}
