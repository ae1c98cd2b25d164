/*
 * Declares the table service each BaseAction subclass exposes. Every controller endpoint calls one
 * of these methods, and the checked ExceptionInMessage lets service failures reach the
 * controller's handler as {code, message}.
 */
package com.pb.ifc;

import com.enumall.ExceptionInMessage;

import java.util.List;
import java.util.Map;

/*
 * 控制器使用的表操作
 */
public interface TableUseIfc {
	Map<String, Object> findRow(String pkId) throws ExceptionInMessage;

	Map<String, Object> findRow(Map<String, Object> map) throws ExceptionInMessage;

	List<Map<String, Object>> findList(Map<String, Object> map) throws ExceptionInMessage;

	Map<String, Object> findPage(Map<String, Object> map) throws ExceptionInMessage;

	int addRow(Map<String, Object> map) throws ExceptionInMessage;

	int update(Map<String, Object> map, Map<String, Object> wMap) throws ExceptionInMessage;

	int delete(Map<String, Object> map) throws ExceptionInMessage;

	/**
	 * Resolves an identifier to SQL text; doSqlAll passes the request's pb_UrlId here.
	 */
	String getTable(String table) throws ExceptionInMessage;

	String getPrimaryKey() throws ExceptionInMessage;
}
