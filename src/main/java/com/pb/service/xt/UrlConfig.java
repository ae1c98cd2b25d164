/*
 * Service for the p_demo table, keyed by id. Each update, addRow and delete first deletes the
 * Redis key "demo_config" and then hands the write to the base class.
 */
package com.pb.service.xt;

import com.enumall.ExceptionInMessage;
import com.pb.service.PLangMoreService;
import com.util.ItemHelper;
import com.util.RedisHelper;

import java.util.Map;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;

@Service("urlconfigSer")
public class UrlConfig extends PLangMoreService{
	
	public String getTable() {
		return "p_demo";
	}

	public String getPrimaryKey() {
		return "id";
	}

	@Override
	public int update(Map<String, Object> map, Map<String, Object> wMap) throws ExceptionInMessage {
		delCacheDemo();
		return super.update(map, wMap);
	}

	@Override
	public int addRow(Map<String, Object> map) throws ExceptionInMessage {
		delCacheDemo();
		return super.addRow(map);
	}

	/**
	 * Runs before the write, so if Redis cannot be reached the exception is thrown and the write
	 * is never attempted.
	 */
	private void delCacheDemo() throws ExceptionInMessage{
		RedisHelper redM=ItemHelper.getRedisCacheHelper();
		Jedis jedis=redM.getJedis();		
		try {
			jedis.del("demo_config");				
		}finally {
			redM.close(jedis);
		}
	}
	
	@Override
	public int delete(Map<String, Object> map) throws ExceptionInMessage {
		delCacheDemo();
		return super.delete(map);
	}
}
