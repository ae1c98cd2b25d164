/*
 * Maps combinations of request parameters on one controller path to table operations supplied by a
 * subclass's TableUseIfc, then wraps each result in a reply map. List results go through listMess,
 * which answers NO_DATA for a null or empty list. Other results go through dataMess, which answers
 * SUCCESS with the value under data. An ExceptionInMessage thrown by the service is turned by
 * errorMess into {code, message} with no data.
 */
package com.pb.action;

import com.enumall.ExceptionInMessage;
import com.enumall.Message;
import com.pb.ifc.TableUseIfc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/*
 * 表操作控制器：JSON进，JSON出，结果放在data
 */
@Controller
public abstract class BaseAction {

	/**
	 * Each subclass returns the service whose table the inherited endpoints work on; it is called
	 * again on every request.
	 */
	public abstract TableUseIfc getTabelServer();

	@RequestMapping(params = {"m=get", "data=list"})
	@ResponseBody
	public Map<String, Object> findList(@RequestBody Map<String, Object> map, HttpServletRequest req) throws ExceptionInMessage {
		return listMess(getTabelServer().findList(map));
	}

	@RequestMapping(params = {"m=get", "data=row"})
	@ResponseBody
	public Map<String, Object> findRow(@RequestBody Map<String, Object> map) throws ExceptionInMessage {
		// A null row still gives SUCCESS with data null, unlike findList, which answers NO_DATA.
		return dataMess(getTabelServer().findRow(map));
	}

	@RequestMapping(params = {"m=get", "data=page"})
	@ResponseBody
	public Map<String, Object> findPage(@RequestBody Map<String, Object> map) throws ExceptionInMessage {
		return dataMess(getTabelServer().findPage(map));
	}

	@RequestMapping(params = "m=add")
	@ResponseBody
	public Map<String, Object> addRow(@RequestBody Map<String, Object> map) throws ExceptionInMessage {
		return dataMess(getTabelServer().addRow(map));
	}

	// 条件放在where键下
	@SuppressWarnings("unchecked")
	@RequestMapping(params = "m=up")
	@ResponseBody
	public Map<String, Object> update(@RequestBody Map<String, Object> map) throws ExceptionInMessage {
		// Removing where first keeps the condition map out of the columns to set, so the remaining
		// entries become the SET values; a body without where passes null as the condition.
		Map<String, Object> where = (Map<String, Object>) map.remove("where");
		return dataMess(getTabelServer().update(map, where));
	}

	@RequestMapping(params = "m=del")
	@ResponseBody
	public Map<String, Object> delete(@RequestBody Map<String, Object> map) throws ExceptionInMessage {
		return dataMess(getTabelServer().delete(map));
	}

	// 按url编号的actionTable查询，joinTi中的键替换为其值
	@SuppressWarnings("unchecked")
	@RequestMapping(params = "m=sqlAll")
	@ResponseBody
	public Map<String, Object> doSqlAll(@RequestBody Map<String, Object> map) {
		try {
			// String.valueOf turns a missing pb_UrlId into the text "null" rather than failing
			// here.
			String table = getTabelServer().getTable(String.valueOf(map.get("pb_UrlId")));
			Map<String, Object> joinTi = (Map<String, Object>) map.remove("joinTi");
			if (joinTi != null) {
				// Each joinTi key is replaced literally in the SQL text, e.g. table "t where a =
				// X" with joinTi {X: 5} becomes "t where a = 5"; joinTi was removed from the body,
				// so it never reaches the query as a condition.
				for (Map.Entry<String, Object> entry : joinTi.entrySet()) {
					table = table.replace(entry.getKey(), entry.getValue().toString());
				}
			}
			// The built SQL travels to findList under table_pb.
			map.put("table_pb", table);
			return listMess(getTabelServer().findList(map));
		} catch (ExceptionInMessage e) {
			return errorMess(e);
		}
	}

	/**
	 * Registered as the controller's exception handler, so an ExceptionInMessage thrown from any
	 * endpoint becomes this JSON body.
	 */
	@ExceptionHandler(ExceptionInMessage.class)
	@ResponseBody
	public Map<String, Object> errorMess(ExceptionInMessage e) {
		Map<String, Object> mapRe = new HashMap<String, Object>();
		mapRe.put("code", e.getCode());
		mapRe.put("message", e.getMessText());
		return mapRe;
	}

	private Map<String, Object> listMess(List<Map<String, Object>> list) {
		if (list == null || list.isEmpty()) {
			return Message.NO_DATA.getObjMess();
		}
		return dataMess(list);
	}

	private Map<String, Object> dataMess(Object data) {
		Map<String, Object> mapRe = Message.SUCCESS.getObjMess();
		mapRe.put("data", data);
		return mapRe;
	}
}
