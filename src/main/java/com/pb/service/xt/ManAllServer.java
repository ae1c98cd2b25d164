/*
 * Registers service manAll_Ser, which reports table pMan and primary key column urlId to the
 * PLangMoreService it extends.
 */
package com.pb.service.xt;

import com.pb.service.PLangMoreService;

import org.springframework.stereotype.Service;

@Service("manAll_Ser")
public class ManAllServer extends PLangMoreService{
	
	public String getTable() {
		return "pMan";
	}

	public String getPrimaryKey() {
		return "urlId";
	}
	
}
