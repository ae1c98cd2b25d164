/*
 * Spring controller mapped to /pturl.do whose only code overrides BaseAction's getTabelServer to
 * return the autowired urlconfigSer, so any request handlers come from BaseAction.
 */
package com.pb.action.xt;

import com.pb.action.BaseAction;
import com.pb.ifc.TableUseIfc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value="/pturl.do")
public class PtUrlAct extends BaseAction {
	@Autowired
	TableUseIfc urlconfigSer;

	@Override
	public TableUseIfc getTabelServer() {
		return urlconfigSer;
	}
}
