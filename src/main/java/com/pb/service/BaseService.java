/*
 * Builds SQL strings for select, paged select, insert, update and delete from a table name and
 * maps, and runs them through the injected JdbcTemplate with ? placeholders. The private where and
 * conditions methods append each condition value to a shared args list in the order its
 * placeholder appears. Callers that add SET values or paging numbers must therefore put them
 * before or after, exactly as they sit in the SQL text. Writes pass through write, which turns
 * Spring data-access failures into ExceptionInMessage with the ERROR code.
 */
package com.pb.service;

import com.enumall.ExceptionInMessage;
import com.enumall.Message;
import com.util.ItemHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/*
 * JDBC基础操作。where map：键为字段或SQL表达式，以"= ?"比较；
 * "or"为map列表，各map内AND、之间OR；"add"为附在WHERE后的SQL；page、page_size为分页；
 * 请求中不是字段的键（ItemHelper.getRemoveKey）不进SQL
 */
public abstract class BaseService {
	protected final Log log = LogFactory.getLog(getClass());
	@Autowired
	protected JdbcTemplate jdbcTemplate;

	public List<Map<String, Object>> select(String table, String cols, Map<String, Object> where) {
		List<Object> args = new ArrayList<Object>();
		String sql = "select " + cols + " from " + table + where(where, args);
		return jdbcTemplate.queryForList(sql, args.toArray());
	}

	public Map<String, Object> selectRow(String table, String cols, Map<String, Object> where) {
		List<Map<String, Object>> list = select(table, cols, where);
		// Returns null when nothing matches; with several matches, only the first row in result
		// order is kept.
		return list.isEmpty() ? null : list.get(0);
	}

	public Object selectOne(String table, String col, Map<String, Object> where) {
		return first(select(table, col, where));
	}

	public Object selectOne(String table, String col, String where) {
		// The where text goes into the SQL as given, with no placeholders or args.
		return first(jdbcTemplate.queryForList("select " + col + " from " + table + " where " + where));
	}

	private Object first(List<Map<String, Object>> list) {
		// Takes the first value in the first row's map, which for a single-column select is that
		// column; no rows gives null.
		return list.isEmpty() ? null : list.get(0).values().iterator().next();
	}

	// 分页：page从1开始，返回 {rows, total}
	public Map<String, Object> selectPage(String table, String cols, Map<String, Object> where) {
		// Defaults apply only when the key is absent or null; values are parsed from their text,
		// so "2" and 2 both work.
		int page = Integer.parseInt(ItemHelper.isNull(where.get("page"), 1).toString());
		int pageSize = Integer.parseInt(ItemHelper.isNull(where.get("page_size"), 10).toString());
		List<Object> args = new ArrayList<Object>();
		String from = " from " + table + where(where, args);
		Map<String, Object> pageMap = new HashMap<String, Object>();
		// The count wraps the same from and where text, including any add clause, and runs before
		// the paging numbers join args, so its placeholders match.
		pageMap.put("total", jdbcTemplate.queryForObject("select count(1) from (select 1" + from + ") t", Long.class, args.toArray()));
		// Offset for LIMIT, e.g. page 3 with page_size 10 gives offset 20 and reads rows 21 to 30.
		args.add((page - 1) * pageSize);
		args.add(pageSize);
		pageMap.put("rows", jdbcTemplate.queryForList("select " + cols + from + " limit ?, ?", args.toArray()));
		return pageMap;
	}

	public int insert(String table, Map<String, Object> map) throws ExceptionInMessage {
		// Works on a filtered copy, so the caller's map keeps its non-column keys.
		map = columns(map);
		List<String> marks = new ArrayList<String>();
		for (int i = 0; i < map.size(); i++) {
			marks.add("?");
		}
		// Keys and values come from the same map, so their orders agree, e.g. {a:1, b:2} gives
		// "(a,b) values (?,?)" with args [1, 2].
		return write("insert into " + table + " (" + String.join(",", map.keySet()) + ") values ("
				+ String.join(",", marks) + ")", new ArrayList<Object>(map.values()));
	}

	// table可为多表连接
	public int update(String table, Map<String, Object> map, Map<String, Object> where) throws ExceptionInMessage {
		map = columns(map);
		// SET values come first in args and where then appends the condition values, matching
		// placeholder order, e.g. {name:x} with where {id:5} gives "update t set name = ? where id
		// = ?" with args [x, 5].
		List<Object> args = new ArrayList<Object>(map.values());
		String sql = "update " + table + " set " + String.join(" = ?, ", map.keySet()) + " = ?" + where(where, args);
		return write(sql, args);
	}

	public int delete(String table, Map<String, Object> where) throws ExceptionInMessage {
		List<Object> args = new ArrayList<Object>();
		return write("delete from " + table + where(where, args), args);
	}

	private int write(String sql, List<Object> args) throws ExceptionInMessage {
		try {
			return jdbcTemplate.update(sql, args.toArray());
		} catch (DataAccessException e) {
			// The message of the most specific cause, not Spring's wrapper text, becomes the reply
			// message.
			throw new ExceptionInMessage(Message.ERROR.getCode(), e.getMostSpecificCause().getMessage());
		}
	}

	public String getPrikeyIdValue(String table, Object lKey, String pKey) {
		// Keeps a caller-supplied key and generates a 32-character key from a UUID without hyphens
		// only when the supplied key is null or blank.
		return ItemHelper.isEmpty(lKey) ? ItemHelper.createPrimaryKey() : lKey.toString();
	}

	// 树：row_id新主键，tree_row_id为父节点的tree_row_id加本节点
	public Map<String, Object> getTree(String parentRowId, String parentTreeRowId) {
		Map<String, Object> tree = new HashMap<String, Object>();
		String rowId = ItemHelper.createPrimaryKey();
		tree.put("row_id", rowId);
		tree.put("parent_row_id", parentRowId);
		// E.g. parent path "a,b" and new id c give "a,b,c"; an empty parent path makes the node's
		// own id its whole path.
		tree.put("tree_row_id", ItemHelper.isEmpty(parentTreeRowId) ? rowId : parentTreeRowId + "," + rowId);
		return tree;
	}

	// 去掉请求中不是字段的键
	private Map<String, Object> columns(Map<String, Object> map) {
		// A LinkedHashMap copy keeps the caller's key order for the column list and leaves the
		// caller's map untouched.
		Map<String, Object> columns = new LinkedHashMap<String, Object>(map);
		columns.keySet().removeAll(ItemHelper.getRemoveKey());
		return columns;
	}

	/**
	 * where must not be null; the add text is appended even when there are no conditions, e.g.
	 * {add: "order by x"} gives " order by x".
	 */
	private String where(Map<String, Object> where, List<Object> args) {
		String conditions = conditions(where, args);
		return (conditions.isEmpty() ? "" : " where " + conditions)
				+ (where.containsKey("add") ? " " + where.get("add") : "");
	}

	@SuppressWarnings("unchecked")
	private String conditions(Map<String, Object> where, List<Object> args) {
		List<String> parts = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : where.entrySet()) {
			String key = entry.getKey();
			// E.g. {or: [{a:1}, {b:2, c:3}]} gives "((a = ?) or (b = ? and c = ?))" with args [1,
			// 2, 3]; nested maps follow the same key rules.
			if ("or".equals(key)) {
				List<String> ors = new ArrayList<String>();
				for (Map<String, Object> orMap : (List<Map<String, Object>>) entry.getValue()) {
					ors.add("(" + conditions(orMap, args) + ")");
				}
				parts.add("(" + String.join(" or ", ors) + ")");
			} else if (!"add".equals(key) && !"page".equals(key) && !"page_size".equals(key)
					&& !ItemHelper.getRemoveKey().contains(key)) {
				// The key is pasted in as SQL, so an expression key such as "date(x)" compares the
				// expression's result.
				parts.add(key + " = ?");
				args.add(entry.getValue());
			}
		}
		return String.join(" and ", parts);
	}
}
