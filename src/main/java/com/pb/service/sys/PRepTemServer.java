/*
 * Binds the pRepTem table, keyed by id, to the inherited PLangMoreService row operations.
 */
package com.pb.service.sys;

import com.pb.service.PLangMoreService;

import org.springframework.stereotype.Service;

@Service("preptem_Ser")
public class PRepTemServer extends PLangMoreService{

	@Override
	public String getTable() {
		return "pRepTem";
	}
	
	@Override
	public String getPrimaryKey() {
		return "id";
	}
	
}
