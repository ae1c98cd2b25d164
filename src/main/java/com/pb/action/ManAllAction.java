/*
 * Spring controller at /xt/man.do that overrides BaseAction's getTabelServer to return its
 * autowired TableUseIfc; PseeNotAction extends it.
 */
package com.pb.action;

import com.pb.ifc.TableUseIfc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/xt/man.do")
public class ManAllAction extends BaseAction{
	@Autowired
	TableUseIfc manAll_Ser;
	@Override
	public TableUseIfc getTabelServer() {
		return manAll_Ser;
	}

}
