/*
 * Binds the multilingual service to the pReport table with the fixed key ReportID, and adds a
 * lookup of child reports whose ParentReportID equals a given id.
 */
package com.pb.service;

import com.enumall.ExceptionInMessage;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/*
 * 报表
 */
@Service("report")
public class ReportService extends PLangMoreService{

	@Override
	public String getTable() {
		return "pReport";
	}
	
	@Override
	public String getPrimaryKey() {
		return "ReportID";
	}
	/**
	 * 查询子报表
	 */
	public List<Map<String, Object>> getListByParentReportID(String reportid)throws ExceptionInMessage{
		return this.findList("ParentReportID",reportid);
	}

}
