/*
 * Binds the generic table service to table pYeDes with primary key sKey as Spring bean pYeDesSer.
 */
package com.pb.service;

import org.springframework.stereotype.Service;

@Service("pYeDesSer")
public class pYeDesService extends PLangMoreService {

	@Override
	public String getTable() {
		return "pYeDes";
	}

	@Override
	public String getPrimaryKey() {
		return "sKey";
	}

}
