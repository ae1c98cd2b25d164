/*
 * Lists reply codes with their user text; getObjMess turns one constant into a fresh mutable map,
 * which BaseAction returns as is or fills with data.
 */
package com.enumall;

import java.util.HashMap;
import java.util.Map;

/*
 * 返回给前台的消息
 */
public enum Message {
	SUCCESS("0", "操作成功！"),
	NO_DATA("1", "没有数据！"),
	ERROR("2", "操作失败！"),
	NO_TABLE("3", "表不存在！"),
	Duplicate_Entry("4", "主键已经存在！"),
	NULL_OBJ("5", "对象为空！"),
	Report_SameFile("6", "报表文件名与内部name属性不符！");

	private final String code;
	private final String text;

	Message(String code, String text) {
		this.code = code;
		this.text = text;
	}

	/**
	 * Codes are the digit strings "0" to "6" in declaration order, and callers compare them as
	 * strings.
	 */
	public String getCode() {
		return code;
	}

	// 每次新建，调用者可再放入data
	public Map<String, Object> getObjMess() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("code", code);
		map.put("message", text);
		return map;
	}
}
