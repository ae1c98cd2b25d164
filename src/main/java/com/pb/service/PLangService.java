/*
 * Binds the multilingual service to the pLang table, looking up its primary key through the
 * inherited table lookup.
 */
package com.pb.service;

import com.enumall.ExceptionInMessage;

import org.springframework.stereotype.Service;

/*
 * 多语言主表
 */
@Service("moreLangSer")
public class PLangService extends PLangMoreService{
	@Override
	public String getTable() {
		return "pLang";
	}
	
	@Override
	public String getPrimaryKey()throws ExceptionInMessage {
		return super.getPrimaryKey(getTable());
	}

}
