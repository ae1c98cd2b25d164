/*
 * Spring controller mapped to /sys/prep.do whose only code overrides BaseAction's getTabelServer
 * to return the autowired PRepTemServer, so any request handlers come from BaseAction.
 */
package com.pb.action.sys;

import com.pb.action.BaseAction;
import com.pb.ifc.TableUseIfc;
import com.pb.service.sys.PRepTemServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/sys/prep.do")
public class PRepTemAction extends BaseAction{
	@Autowired
	PRepTemServer preptem_Ser;
	@Override
	public TableUseIfc getTabelServer() {
		return preptem_Ser;
	}

	

}
