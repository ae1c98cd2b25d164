/*
 * Works out which tree URLs a role and user may not see, from pSeeNot rows joined to pOpenTree,
 * and caches the result in Redis hashes named "nosee_<rid>_<user>". getNotSeeCongfig reads the
 * cache first and fills it from the database when the hash is empty, and isNoSee builds on it.
 * delRedis removes those hashes by pattern so the next read queries the database again. getCongfig
 * and repInsql build SQL join conditions for the same see/not-see rules, and sqlText escapes every
 * value placed inside those quoted literals.
 */
package com.pb.service.xt;

import com.enumall.ExceptionInMessage;
import com.enumall.Message;
import com.pb.service.PLangMoreService;
import com.util.ItemHelper;
import com.util.JoinTable;
import com.util.RedisHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

@Service("pseeNot_Ser")
public class PseeNotServer extends PLangMoreService{
	
	public String getTable() {
		
		return "pSeeNot";
	}

	public String getPrimaryKey() {
		
		return "sId";
	}
	
	
	/**
	 * Maps each joined URL to its notsee_userId, using "" when the column is null; rows without a
	 * url are skipped.
	 */
	public Map<String, String> getSeeCongfig(String user_id,String rid){
		
		JoinTable table=new JoinTable("pSeeNot","ps");
		table.leftJoin("pOpenTree","pu","pu.id=ps.urlId");
		Map<String,Object> findMap=new HashMap<String,Object>();
		findMap.put("ifnull(ps.notsee_userId,'')", user_id);
		Map<String,String> seeMap=new HashMap<String,String>();
		for(Map<String,Object> map:select(table.toString(), "pu.url,ps.notsee_userId", findMap)) {
			if(ItemHelper.isNotEmpty(map, "url"))
			seeMap.put(map.get("url").toString(),ItemHelper.isNull(map.get("notsee_userId"),"").toString());
		}
		return seeMap;
	}
	
	/**
	 * Matches the URL as given and also with its first character dropped, so "/a" matches a stored
	 * "a".
	 */
	public boolean isNoSee(String url,String user_id,String rid,String gs) throws ExceptionInMessage{
	
		Map<String,String> noSeeMap=getNotSeeCongfig(user_id,rid,gs);
		if(noSeeMap.containsKey(url)||noSeeMap.containsKey(url.substring(1))) {
			return true;
		}		
		return false;
	}
	
	/**
	 * The leading "*" in each pattern also matches keys carrying a gs prefix. An empty rid clears
	 * every nosee hash, an empty user_id clears all users of that rid, and otherwise only the one
	 * user's hash is cleared.
	 */
	public void delRedis(String user_id,String rid) throws ExceptionInMessage{
		RedisHelper redM=ItemHelper.getRedisCacheHelper();
		Jedis jedis=redM.getJedis();
		
		try {
			if(ItemHelper.isEmpty(rid)) {
				redM.delRedKeys(jedis.keys("*nosee_"+"*"));				
			}else {
				if(ItemHelper.isEmpty(user_id)) {
					redM.delRedKeys(jedis.keys("*nosee_"+rid+"_*"));
				} else {
					redM.delRedKeys(jedis.keys("*nosee_"+rid+"_"+user_id));						
				}
			}
		}finally {
			redM.close(jedis);
		}
	}
	
	public Map<String,String> getNotSeeCongfig(String user_id,String rid,String gs) throws ExceptionInMessage{
		
		RedisHelper redM=ItemHelper.getRedisCacheHelper();
		Jedis jedis=redM.getJedis();
		Map<String,String> noseeMap=new HashMap<String,String>();
		try {
			String cacheKey="nosee_"+rid+"_"+user_id;
			// With gs "x", rid "5" and user "u", the key is "x_nosee_5_u".
			if(gs!=null) cacheKey=gs+"_"+cacheKey;
			noseeMap=jedis.hgetAll(cacheKey);
			if(noseeMap.isEmpty()) {
				noseeMap=new HashMap<String,String>();
				JoinTable table=new JoinTable("pSeeNot","ps");				
				table.leftJoin("pOpenTree","pu","pu.id=ps.urlId");
				table.leftJoin("pSeeNot", "s", "s.urlId=ps.urlId and ifnull(s.see_userId,'')='"+sqlText(user_id)+"'");
				Map<String,Object> findMap=new HashMap<String,Object>();
				Map<String,Object> findMap2=new HashMap<String,Object>();
				// The or-list matches rows with no rId that target this user, or rows whose rId
				// equals rid. Rows that have a see_userId are excluded.
				findMap2.put("ifnull(ps.notsee_userId,'')", user_id);
				findMap2.put("ifnull(ps.rId,'')", "");
				Map<String,Object> findMap1=new HashMap<String,Object>();
				findMap1.put("ifnull(ps.rId,'')", rid);
				List<Map<String,Object>> orList=new ArrayList<Map<String,Object>>();		
				orList.add(findMap2);
				orList.add(findMap1);
				findMap.put("or", orList);
				findMap.put("ifnull(ps.see_userId,'')", "");
				findMap.put("ifnull(s.see_userId,'')", "");
				findMap.put("add", "group by pu.url");
				// Grouping by url gives one entry per URL, and a null notsee_userId falls back to
				// the user's own id.
				List<Map<String,Object>> noseeList =select(table.toString(), "pu.url,max(Ifnull(ps.notsee_userId,'"+sqlText(user_id)+"')) notsee_userId", findMap);
				for(Map<String,Object> map:noseeList) {
					if(ItemHelper.isNotEmpty(map, "url"))
					noseeMap.put(map.get("url").toString(),map.get("notsee_userId").toString());
				}
				// Only a non-empty result is cached, so an empty one reaches the database again on
				// every call.
				if(noseeMap.size()>0) jedis.hmset(cacheKey, noseeMap);
				return noseeMap;
			}		
		}catch(JedisConnectionException e) {
			// A lost Redis connection is reported as an ExceptionInMessage instead of a Jedis
			// exception.
			throw new ExceptionInMessage(Message.ERROR.getCode(), "缓存服务器未打开！");
		}finally {
			redM.close(jedis);
		}
		return noseeMap;
		
	}
	
	/**
	 * Both keys must be present or an ExceptionInMessage is thrown before any query runs.
	 */
	public List<Map<String,Object>> getCongfig(Map<String,Object> map) throws ExceptionInMessage{
		if(!map.containsKey("user_id")) throw new ExceptionInMessage(Message.ERROR.getCode(), "user_id值没有传递");
		if(!map.containsKey("rid")) throw new ExceptionInMessage(Message.ERROR.getCode(), "rid权限id值没有传递");
		return getCongfig(map.get("user_id").toString(),map.get("rid").toString(),map);
	}
	
	public List<Map<String,Object>> getCongfig(String user_id,String rid,Map<String,Object> map) throws ExceptionInMessage{		                     
		 Map<String,Object> langMap=ItemHelper.removeLangNo(map, null);
		 langMap.put("table_pb", "pOpenTree");
		 
		 JoinTable table=new JoinTable("("+"select "+getFindCol(new HashMap<String,Object>(), langMap)+" from "+this.getTable(langMap)+")","o");
		 String ridSql="ifnull(m.rId,'') =''";
		 String findCol="DISTINCT o.id,o.url,o.text,o.des,m.sId,o.id as urlId,o.parentId";
		 String ridText=sqlText(rid);
		 String userText=sqlText(user_id);
		 // With a blank user the join matches role rows, meaning rid or "p_"+rid. Otherwise it
		 // matches only rows without an rId whose effective user equals user_id, where see_userId
		 // wins and notsee_userId falls back to user_id.
		 if(user_id.trim().equals("")) ridSql="m.rId in ('"+ridText+"' ,'p_"+ridText+"')";
		 table.leftJoin("pSeeNot", "m","m.urlId=o.id and "+ridSql+" and (case when IFNULL(m.see_userId,'')='' then IFNULL(m.notsee_userId,'"+userText+"') else m.see_userId end)='"+userText+"'");		 
		 if(user_id!=null&&!user_id.trim().equals("")) {
			 // m1 shows whether the role has a row for this URL. That row decides the default for
			 // whichever user column m leaves null.
			 table.leftJoin("pSeeNot", "m1","m1.urlId=o.id and m1.rId='"+ridText+"'");
			 findCol=findCol+",IFNULL(m.notsee_userId,(case when m1.rId = '"+ridText+"' then '"+userText+"' else '' end)) as notsee_userId,IFNULL(m.see_userId,(case  when m1.rId = '"+ridText+"' then '' else '"+userText+"' end)) as see_userId";
		 }else{
			 findCol=findCol+",ifnull(m.rId,'') rId";
		 }
		 Map<String,Object> whereMap=new HashMap<String,Object>();
		 return select(table.toString(), findCol,whereMap);
	}
	
	/**
	 * Runs once per map: if "joinTi" is already set it returns at once. Otherwise it removes rid
	 * and user_id from the map and stores the join condition under "pb_rId_pb".
	 */
	public void repInsql(Map<String,Object> map){		 
		 if(map.containsKey("joinTi")) return;
		 Map<String,Object> ti=new HashMap<String,Object>();
		 String rid = null;
		 String userId = null;		 
		 if(map.containsKey("rid"))  {
			 rid=map.get("rid").toString();
			 map.remove("rid");
		 }
		 if(map.containsKey("user_id")) {
			 userId=map.get("user_id").toString();
			 map.remove("user_id");		 
		 }
		 String ridText=sqlText(rid);
		 String userText=sqlText(userId);
		 // An m.rId that is null or empty counts as rid, so with rid "5" the accepted values are
		 // "5" and "p_5".
		 ti.put("pb_rId_pb", "ifnull((case when IFNULL(m.rId,'')='' then NULL ELSE m.rId end),'"+ridText+"') in ('"+ridText+"' ,'p_"+ridText+"') and (case when IFNULL(m.see_userId,'')='' then IFNULL(m.notsee_userId,'"+userText+"') else m.see_userId end)='"+userText+"'");				  	 
		 map.put("joinTi", ti);
	}
	
	/**
	 * Doubles backslashes and single quotes so a value can sit inside a quoted SQL literal; for
	 * example a'b becomes a''b. Null is returned unchanged.
	 */
	private static String sqlText(String value) {
		if(value==null) return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
