/*
 * Builds SQL for tables that can have a companion table whose name adds the suffix "More" and
 * which holds per-language columns keyed by lkey and lId. Query methods resolve the table through
 * getMoreTable and check hasMore. Without a More table they take the inherited single-table path;
 * with one they build a left join (aliases p, pm and optionally pc), a prefixed column list from
 * twoAlisFiled, and prefixed conditions from reFeildMap. addRow and update(map, wMap) first make
 * sure the base row and the More row for the language exist, then write through the join.
 * getFields caches combined field lists per More table through ItemHelper.
 */
package com.pb.service;

import com.enumall.ExceptionInMessage;
import com.util.ItemHelper;
import com.util.JoinTable;
import com.util.WhereTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PLangMoreService extends TableUseAbs {
	/**
	 * Returns the bare table name when there is no More table. Otherwise it returns a join string
	 * in which pm holds the rows for langNo, or for the default language when langNo is absent. A
	 * pc join is added only when langNoC names another language, and it supplies fallback values.
	 */
	public String getTable(Map<String, Object> langMap)throws ExceptionInMessage{
		String table=getMoreTable(langMap);
		if(!this.hasMore(table))return table;//接袭PLang
		JoinTable join=new JoinTable(table, "p");
		String langNo = null;
		if(ItemHelper.isNotEmpty(langMap, "langNo")){
			langNo=getLangId(langMap.get("langNo").toString());
		}
		String langNoC = null;
		if(ItemHelper.isNotEmpty(langMap, "langNoC")){
			langNoC=this.getLangId(langMap.get("langNoC").toString());
		}
		// getLangId turns a missing langNo into langId, so a request without langNo joins on
		// pm.lId='1'.
		join.leftJoin(table+"More","pm","p."+this.getPrimaryKey(table)+"=pm.lkey and pm.lId='"+escapeLiteral(this.getLangId(langNo))+"'");
		if(langNoC!=null && !langNoC.equals(this.getLangId(langNo)))join.leftJoin(table+"More","pc","p."+this.getPrimaryKey(table)+"=pc.lkey and pc.lId='"+escapeLiteral(this.getLangId(langNoC))+"'");
		return join.toString();
	}
	
	/**
	 * Prepares a value for a single-quoted SQL literal by doubling backslashes and quotes, so
	 * O'Neil becomes O''Neil; null passes through unchanged.
	 */
	private String escapeLiteral(String value){
		if(value==null)return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * A name containing a space is already a join expression rather than a table, so it has no
	 * More table. getFields is called first so that the cache entry read below has been filled.
	 */
	public boolean hasMore(String tb)throws ExceptionInMessage{
		if(tb.indexOf(" ")!=-1)return false;
		this.getFields(tb);
		String tableMore=tb+"More";
		String moreHas=ItemHelper.findCacheTableMore(tableMore);
		if(moreHas==null || "0".equals(moreHas))return false;
		return true;
	}
	
	@Override
	public String getFields(String tb)throws ExceptionInMessage{
		String tableMore=tb+"More";
		String moreHas=ItemHelper.findCacheTableMore(tableMore);
		String fields="";
		if(moreHas==null || "0".equals(moreHas)){
			fields=super.getFields(tb);
			String more=super.getFields(tableMore);
			if(more!=null && !"".equals(more)){
				fields+=more;
				ItemHelper.cacheTableMore(tableMore, fields);
			}
		}else{
			fields=moreHas;
		}
		return fields;
	}
	//默认非多语言
	public String langId="1";
	
	public String getLangId(String lId){
		if(lId==null || "".equals(lId.trim()))return langId;
		return lId;
	}
	/**
	 * Builds the column list for a query. A caller-supplied pbCol replaces the full list only when
	 * it contains none of the listed keywords. It is removed from map either way, so later calls
	 * that use the same map don't see it. {dou} stands for a comma inside a single column
	 * expression.
	 */
	protected String getFindCol(Map<String, Object> map,Map<String, Object> langMap)throws ExceptionInMessage{
		String table=getMoreTable(langMap);
		if(!this.hasMore(table))return super.getFindCol(map).replace("{dou}", ",");//接袭PLang
		String pFs=super.getFields(table);
		String pmFs=super.getFields(table+"More");
		String col=null;
		String pbCol=pFs+pmFs;
		if(map.containsKey("pbCol")){
			col=map.get("pbCol").toString();
			if(col.indexOf("select")==-1&&col.indexOf("delete")==-1&&col.indexOf("update")==-1&&col.indexOf("insert")==-1&&col.indexOf("case")==-1)pbCol=col;
			map.remove("pbCol");
		}
		return twoAlisFiled(pFs, pmFs, pbCol,langMap).toString().replace("{dou}", ",");//findRow,find,findPage
	}
	
	/**
	 * Reads the table from table_pb, or else takes getTable() and stores it there, so later calls
	 * with the same langMap resolve the same table.
	 */
	public String getMoreTable(Map<String, Object> langMap){
		String table=null;
		if(langMap.containsKey("table_pb")&&langMap.get("table_pb")!=null){
			table=langMap.get("table_pb").toString();
		}else{
			table = getTable();
			langMap.put("table_pb", table);
		}
		return table;
	}
	
	/**
	 * Prefixes each requested column. Names from the More list, except the primary key, become
	 * pm.name, or IFNULL(pm.name,pc.name) name when a different fallback language is set. Base
	 * names other than lkey become p.name, and anything else is left as written. With langNo 1 and
	 * langNoC 2, a More column title yields IFNULL(pm.title,pc.title) title.
	 */
	private StringBuffer twoAlisFiled(String oneFiels,String twoFiels,String theField,Map<String, Object> langMap)throws ExceptionInMessage{
		List<String> remfield=new ArrayList<>();
		String table=getMoreTable(langMap);
		String pKey=this.getPrimaryKey(table);
		remfield.add("lkey");
		String[] field=theField.split(",");
		StringBuffer sBuffer=new StringBuffer();
		
		String langNo = null;
		if(ItemHelper.isNotEmpty(langMap, "langNo")){
			langNo=this.getLangId(langMap.get("langNo").toString());
		}
		
		String langNoC = null;
		if(ItemHelper.isNotEmpty(langMap, "langNoC")){
			langNoC=this.getLangId(langMap.get("langNoC").toString());
		}
		String allFiled="";
		String field_=null;
		String[] all_=null;
		for(int i=0;i<field.length;i++){
			field_=field[i].trim();
			if(field_.equals(""))continue;
			if(sBuffer.length()>0)sBuffer.append(",");
			
			// For "expr as alias", the alias is the name matched against the field lists, and
			// {dou} is turned back into a comma only inside the expression.
			if(field_.indexOf(" as ")!=-1){
				all_=field_.split(" as ");
				allFiled=all_[1].trim();
				field_=all_[0].trim().replace("{dou}", ",");
			}else{
				all_=null;
				allFiled=field_;
			}
			
			// The lists are comma-separated and matched as ",name,", so a field matches only when
			// a comma follows it in the list.
			if((","+twoFiels).indexOf(","+allFiled+",")!=-1 && !pKey.equals(allFiled)){
				if(langNoC!=null && !langNoC.equals(this.getLangId(langNo))){
					field_=field_.replace(allFiled, "IFNULL(pm."+allFiled+",pc."+allFiled+") "+allFiled);
				}else{
					field_=field_.replace(allFiled, "pm."+allFiled);
				}
			}else if((","+oneFiels).indexOf(","+allFiled+",")!=-1 && !remfield.contains(allFiled)){
				field_=field_.replace(allFiled, "p."+allFiled);
			}
			if(all_==null){
				sBuffer.append(field_);
			}else{
				sBuffer.append(field_).append(" as ").append(allFiled);
			}
		}
		return sBuffer;
	}

	/**
	 * Joins the names in fields as alias.name, skipping empty entries and those listed in
	 * remField.
	 */
	private String getCol(String fields,String alis,List<String> remField){
		String[] field=fields.split(",");
		StringBuffer sBuffer=new StringBuffer();
		int one=0;
		for(int i=0;i<field.length;i++){
			if(remField.contains(field[i])||field[i].equals(""))continue;
			if(one!=0){
				sBuffer.append(",");
			}else{
				one=1;
			}
			sBuffer.append(alis).append(".").append(field[i]);
		}
		return sBuffer.toString();
	}
	
	@Override
	public int delete(Map<String, Object> map) throws ExceptionInMessage {
		Map<String, Object> langMap =ItemHelper.removeLangNo(map, "");
		String table=this.getMoreTable(langMap);
		if(this.hasMore(table)){
			String pKey=this.getPrimaryKey(table);
			if(map.containsKey(pKey))this.delete(table+"More", new WhereTable("lkey",map.get(pKey)).getMap());
		}
		return this.delete(table, map);
	}
	
	@Override
	public Map<String, Object> findRow(Map<String, Object> map) throws ExceptionInMessage {
		Map<String, Object> langMap =ItemHelper.removeLangNo(map, "");
		String table=this.getMoreTable(langMap);
		if(!this.hasMore(table))return this.selectRow(table, getFindCol(map), map);//接袭PLang
		return this.selectRow(getTable(langMap), this.getFindCol(map, langMap), this.reFeildMap(map, table));
	}

	@Override
	public int update(Object pkValue, Map<String, Object> map) throws ExceptionInMessage {
		String table=this.getTable();
		if(map.containsKey("table_pb"))table=map.get("table_pb").toString();
		return this.update(this.getPrimaryKey(table), pkValue, map);
	}

	@Override
	public List<Map<String, Object>> findList(Map<String, Object> map)
			throws ExceptionInMessage {
		Map<String, Object> langMap =ItemHelper.removeLangNo(map, "");
		String table=this.getMoreTable(langMap);
		this.reMoveKey(map);
		if(!this.hasMore(table))return this.select(table, this.getFindCol(map), map);//接袭PLang
		return this.select(getTable(langMap), this.getFindCol(map, langMap), this.reFeildMap(map, table));
	}
	
	private void reMoveKey(Map<String, Object> map){
		if(map.containsKey("pb_UrlId"))map.remove("pb_UrlId");
	}

	@Override
	public Map<String, Object> findPage(Map<String, Object> map)
			throws ExceptionInMessage {
		Map<String, Object> langMap =ItemHelper.removeLangNo(map, "");
		String table=this.getMoreTable(langMap);
		this.reMoveKey(map);
		if(!this.hasMore(table))return this.selectPage(table, this.getFindCol(map), map);//接袭PLang
		return this.selectPage(getTable(langMap), this.getFindCol(map, langMap), this.reFeildMap(map, table));
	}
	/**
	 * An empty lKey makes getPrikeyIdValue generate a new key.
	 */
	public String createPrimaryKeyValue(String table)throws ExceptionInMessage {
		table=getTable(table);
		String pKey=this.getPrimaryKey(table);
		return this.getPrikeyIdValue(table, "", pKey);
	}
	
	@Override
	public int addRow(Map<String, Object> map) throws ExceptionInMessage {
		Map<String, Object> langMap =ItemHelper.removeLangNo(map, "");
		String table=this.getMoreTable(langMap);
		String lKey=null;
		String pKey=this.getPrimaryKey(table);
		if(map.containsKey(pKey)){
			lKey=map.get(pKey).toString();
		}else{
			lKey=this.getPrikeyIdValue(table, lKey,pKey);
		}
		boolean hasKeyBack=true;
		try {
			if(map.containsKey("pbKey")){
				if(map.get("pbKey").toString().equals("1"))hasKeyBack=false;
				map.remove("pbKey");
			}
			addRowInKey(table, lKey, pKey);//自定义主键时会产生异常
		} catch (ExceptionInMessage e) {
			log.info(e.getMessText());
			if(hasKeyBack)throw e;
		}
		// The language entries go back into map because update(map, wMap) reads them again to pick
		// the language.
		map.putAll(langMap);
		Map<String, Object> oneHasMap=new HashMap<>();
		oneHasMap.put(pKey, lKey);
		if(this.hasMore(table)){//得有语言扩展
			Map<String, Object> w=new HashMap<>();
			w.put("lId", langMap.get("langNo"));
			w.put("lkey", lKey);
			Object obj=this.selectOne(table+"More", "count(1)", w);
			if(obj==null||obj.toString().equals("")||Integer.parseInt(obj.toString())==0){
				this.insert(table+"More", w);
			}
		}
		return this.update(map, oneHasMap);
	}

	private void addRowInKey(String table,String lKey,String pKey)throws ExceptionInMessage{
		Map<String, Object> addMap=new HashMap<>();
		addMap.put(pKey, lKey);
		addMap.put("table_pb", table);
		addMap.put("table_key", pKey);
		super.addRow(addMap);
	}
	
	@Override
	public String getPrikeyIdValue(String table, Object lKey,String pKey) {
		String rkey=null;
		if(lKey==null || "".equals(lKey.toString().trim())){
			try {
				Object idKey=this.selectOne(table, "IFNULL(max("+pKey+"),0) id", "LENGTH("+pKey+")=(select Max(LENGTH("+pKey+")) id from "+table+" where LENGTH("+pKey+")!=32)");
				peng.pb.lang.Math pbMath=new peng.pb.lang.Math();
				rkey=pbMath.add(idKey.toString(), "1");
				rkey=pbMath.sheRu(rkey, -1);
			} catch (Exception e) {
				e.printStackTrace();
				rkey=ItemHelper.createPrimaryKey();
			}
		}else{
			rkey=lKey.toString();
		}
		return rkey;
	}
	
	@Override
	public int update(Map<String, Object> map, Map<String, Object> wMap)
			throws ExceptionInMessage {
		Map<String, Object> langMap =ItemHelper.removeLangNo(map, null);
		String table=this.getMoreTable(langMap);
		if(!this.hasMore(table))return this.update(table, map, wMap);//接袭PLang
		String lKey=null;
		String pKey=this.getPrimaryKey(table);
		if(map.containsKey(pKey)){
			lKey=map.get(pKey).toString();
		}
		if(wMap.containsKey(pKey)){
			lKey=wMap.get(pKey).toString();
		}
		if(lKey==null || "".equals(lKey.trim()))lKey=ItemHelper.createPrimaryKey();
		Map<String, Object> oneHasMap=new HashMap<>();
		// This read must come before the lId rename below, which removes pKey from wMap.
		oneHasMap.put(pKey, wMap.get(pKey));
		// When the key column itself is lId, the condition is renamed to p.lId so it is not
		// confused with pm.lId; otherwise any lId value in map is dropped.
		if(pKey.equals("lId")){
			if(wMap.containsKey(pKey)){
				wMap.put("p.lId", wMap.get(pKey));
				wMap.remove(pKey);
			}
		}else{
			if(map.containsKey("lId")){
				map.remove("lId");
			}
		}
		Object obj1=this.selectOne(table, "count(1)", oneHasMap);
		Map<String, Object> inOrUp=new HashMap<>();
		if(obj1==null||obj1.toString().equals("")||Integer.parseInt(obj1.toString())==0){
			inOrUp.putAll(oneHasMap);
			this.insert(table, inOrUp);
		}
		Map<String, Object> w=new HashMap<>();
		w.put("lId", langMap.get("langNo"));
		w.put("lkey", lKey);
		wMap.put("pm.lId", langMap.get("langNo"));
		wMap.put("pm.lkey", lKey);
		Object obj=this.selectOne(table+"More", "count(1)", w);
		if(obj==null||obj.toString().equals("")||Integer.parseInt(obj.toString())==0){
			this.insert(table+"More", w);
		}
		// Dropping langNoC keeps the pc join out of the update.
		langMap.remove("langNoC");
		return this.update(getTable(langMap), this.reFeildMap(map, table), this.reFeildMap(wMap, table));
	}
	
	/**
	 * Prefixes a key with p. when it is in the base field list, and with pm. when it is only in
	 * the More list. Other keys are kept unless ItemHelper.getRemoveKey() lists them. The base
	 * list is checked first, so a name in both lists goes to p.
	 */
	public Map<String, Object> reFeildMap(Map<String, Object> map,String table)throws ExceptionInMessage{
		Map<String, Object> reMap=new HashMap<>();
		String fieldsStr=super.getFields(table);
		String fieldsMoreStr=super.getFields(table+"More");
		List<String> reList=ItemHelper.getRemoveKey();
		for(String key:map.keySet()){
			if((","+fieldsStr).indexOf(","+key+",")!=-1){
				reMap.put("p."+key, map.get(key));
			}else if((","+fieldsMoreStr).indexOf(","+key+",")!=-1){
				reMap.put("pm."+key, map.get(key));
			}else if(!reList.contains(key)){
				reMap.put(key, map.get(key));
			}
		}
		return reMap;
	}
	
}
