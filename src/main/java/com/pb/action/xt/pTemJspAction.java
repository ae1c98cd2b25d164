/*
 * Spring controller mapped to /xt/pTemJsp.do whose only code overrides BaseAction's getTabelServer
 * to return the autowired pTemJsp_Ser, so any request handlers come from BaseAction.
 */
package com.pb.action.xt;

import com.pb.action.BaseAction;
import com.pb.ifc.TableUseIfc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/xt/pTemJsp.do")
public class pTemJspAction extends BaseAction {
	@Autowired
	TableUseIfc pTemJsp_Ser;

	@Override
	public TableUseIfc getTabelServer() {
		return pTemJsp_Ser;
	}

}
