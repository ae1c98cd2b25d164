/*
 * Controller at /des.do that returns the autowired pYeDesService from getTabelServer and overrides
 * the list query. That override rewrites a yeId filter into an SQL expression key, then delegates
 * to BaseAction.findList.
 */
package com.pb.action;

import com.enumall.ExceptionInMessage;
import com.pb.ifc.TableUseIfc;
import com.pb.service.pYeDesService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/des.do")
public class pYeDesAction extends BaseAction {
	@Autowired
	pYeDesService pYeDesSer;

	@Override
	public TableUseIfc getTabelServer() {
		return pYeDesSer;
	}

	@Override
	@RequestMapping(params = {"m=get", "data=list"})
	@ResponseBody
	public Map<String, Object> findList(@RequestBody Map<String, Object> map,
			HttpServletRequest req) throws ExceptionInMessage {
		if (map.containsKey("yeId")) {
			
			String yeId = map.get("yeId").toString();
			
			// rows without uId are treated as belonging to the requested yeId
			StringBuilder st=new StringBuilder();
			st.append("(CASE when ifnull(uId, '')='' then '");
			// The value passes through quoteLiteral first, so for yeId a'b the literal becomes
			// 'a''b' and the quote stays inside the string.
			st.append(quoteLiteral(yeId));
			st.append("' else uId end)");
			
			// The whole CASE expression is used as the map key, with yeId as its value. Removing
			// yeId means the parent sees only the rewritten filter.
			map.put(st.toString(), yeId);
			map.remove("yeId");
		}
		return super.findList(map, req);
	}

	/**
	 * Doubles backslashes and single quotes, for example a\b'c becomes a\\b''c.
	 */
	private static String quoteLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
