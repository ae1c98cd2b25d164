/*
 * Binds the pTemJsp table, keyed by id, to the shared base service under the bean name
 * pTemJsp_Ser.
 */
package com.pb.service.xt;

import com.pb.service.PLangMoreService;

import org.springframework.stereotype.Service;

@Service("pTemJsp_Ser")
public class pTemJspServer extends PLangMoreService{
	
	public String getTable() {
		return "pTemJsp";
	}

	public String getPrimaryKey() {
		return "id";
	}
	
}
