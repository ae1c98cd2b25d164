/*
 * Controller at /xt/psee.do, extending ManAllAction, that replaces the list and sqlAll handlers
 * and adds a red=del endpoint, all backed by the autowired PseeNotServer.
 */
package com.pb.action.xt;

import com.enumall.ExceptionInMessage;
import com.enumall.Message;
import com.pb.action.ManAllAction;
import com.pb.service.xt.PseeNotServer;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/xt/psee.do")
public class PseeNotAction extends ManAllAction {

	
	@Autowired
	PseeNotServer pseeNot_Ser;

	@Override
	@RequestMapping(params = {"m=get", "data=list"})
	@ResponseBody
	public Map<String, Object> findList(@RequestBody Map<String, Object> map, HttpServletRequest req) throws ExceptionInMessage {
		Map<String, Object> mapRe = Message.SUCCESS.getObjMess();
		HttpSession session = req.getSession();
		// The session's data attribute is copied into the request map as sessionData before
		// getCongfig runs.
		map.put("sessionData", session.getAttribute("data"));
		List<Map<String, Object>> list = pseeNot_Ser.getCongfig(map);
		// A null or empty result returns the NO_DATA message instead; otherwise the rows go under
		// data in the SUCCESS map.
		if (list == null || list.size() <= 0) {
			mapRe = Message.NO_DATA.getObjMess();
		} else {
			mapRe.put("data", list);
		}
		return mapRe;
	}
	/**
	 * 删除
	 */
	@RequestMapping(params = "red=del")
	@ResponseBody
	public Map<String, Object> redDel(String user_id,String rid) throws ExceptionInMessage {
		// user_id and rid bind from plain request parameters, not a JSON body, and SUCCESS is
		// returned whenever delRedis throws nothing.
		Map<String, Object> mapRe = Message.SUCCESS.getObjMess();
		pseeNot_Ser.delRedis(user_id,rid);
		
		return mapRe;
	}

	@Override
	@RequestMapping(params = "m=sqlAll")
	@ResponseBody
	public Map<String, Object> doSqlAll(@RequestBody Map<String, Object> map){
		// without an explicit url id, fall back to "18" and let the service adjust the sql
		if (!map.containsKey("pb_UrlId")) {
			map.put("pb_UrlId", "18");
			// repInsql runs only after the default id is set, so a caller-supplied pb_UrlId skips
			// it.
			pseeNot_Ser.repInsql(map);
		}
		return super.doSqlAll(map);
	}

}
