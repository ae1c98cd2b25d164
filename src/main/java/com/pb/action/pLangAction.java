/*
 * Spring controller mapped to /lang.do whose only code overrides BaseAction's getTabelServer to
 * return the autowired PLangService, so any request handlers come from BaseAction.
 */
package com.pb.action;

import com.pb.ifc.TableUseIfc;
import com.pb.service.PLangService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/lang.do")
public class pLangAction extends BaseAction {
	@Autowired
	PLangService moreLangSer;

	@Override
	public TableUseIfc getTabelServer() {
		return moreLangSer;
	}


}
