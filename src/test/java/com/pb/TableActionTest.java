/*
 * Drives the table layer end to end: it posts JSON to the lang, des, prep, pTemJsp, pturl and man
 * endpoints through the inherited post helper and checks each answer's code and data. It also
 * calls PLangService, pTemJspServer and ManAllServer directly for table-name and key lookup, key
 * generation, join rewriting, where-map rules and caching of table info. Before each test, clean
 * empties the tables the tests write, keeping only pLang row 1 and the pMan row with urlId 18,
 * which later assertions count on. Some tests need Redis through ItemHelper, and one swaps the
 * service's Redis helper and restores it in finally.
 */
package com.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.enumall.ExceptionInMessage;
import com.enumall.Message;
import com.pb.service.PLangService;
import com.pb.service.xt.ManAllServer;
import com.pb.service.xt.pTemJspServer;
import com.util.ItemHelper;
import com.util.RedisHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import redis.clients.jedis.Jedis;

public class TableActionTest extends WebTestBase {
	@Autowired
	PLangService langService;
	@Autowired
	pTemJspServer temService;
	@Autowired
	ManAllServer manService;

	@Before
	public void clean() {
		// Runs before every test so that ids and counts start from a known state, for example the
		// single pTemJsp row getting id 1 in pageTemplateHandler.
		clear("pYeDes", "pRepTem", "pTemJsp", "p_demo", "pOpenTree", "pOpenTreeMore", "pTable");
		// Language row 1 survives, so lists start with one row and adding lId 1 again is a
		// duplicate.
		jdbcTemplate.update("delete from pLang where lId <> '1'");
		// The pMan row with urlId 18 survives; whereMapRules passes pb_UrlId 18.
		jdbcTemplate.update("delete from pMan where urlId <> '18'");
	}

	/**
	 * Fails with the whole answer in the message unless code is SUCCESS, then hands back data cast
	 * to whatever type the caller assigns it to, so a wrong type shows up as a ClassCastException
	 * at the caller.
	 */
	@SuppressWarnings("unchecked")
	private <T> T data(Map<String, Object> answer) {
		assertEquals(answer.toString(), Message.SUCCESS.getCode(), answer.get("code"));
		return (T) answer.get("data");
	}

	@Test
	public void langHandlerAddsListsPagesUpdatesDeletes() throws Exception {
		data(post("/lang.do?m=add", "{'lName':'English'}"));
		// The kept row 1 plus the new English row gives two.
		assertEquals(2, this.<List<?>>data(post("/lang.do?m=get&data=list", "{}")).size());
		// With two rows and page_size 1, page 2 holds only the second row, while total still
		// counts both.
		Map<String, Object> page = data(post("/lang.do?m=get&data=page", "{'page':2,'page_size':1}"));
		assertEquals(2, page.get("total"));
		assertEquals("[{lId=2, lName=English}]", page.get("rows").toString());
		// New values sit at the top level and the match goes under where.
		data(post("/lang.do?m=up", "{'lName':'Eng','where':{'lId':'2'}}"));
		assertEquals("Eng", this.<Map<?, ?>>data(post("/lang.do?m=get&data=row", "{'lId':'2'}")).get("lName"));
		data(post("/lang.do?m=del", "{'lId':'2'}"));
		assertEquals(1, this.<List<?>>data(post("/lang.do?m=get&data=list", "{}")).size());
	}

	@Test
	public void desListByPageCountsRowsWithoutPage() throws Exception {
		data(post("/des.do?m=add", "{'sKey':'a','uId':'','des':'all'}"));
		data(post("/des.do?m=add", "{'sKey':'b','uId':'p1','des':'p1'}"));
		data(post("/des.do?m=add", "{'sKey':'c','uId':'p2','des':'p2'}"));
		// Three rows exist with uIds '', p1 and p2; filtering by yeId p1 is expected to return two
		// of them.
		List<Map<String, Object>> rows = data(post("/des.do?m=get&data=list", "{'yeId':'p1'}"));
		assertEquals(2, rows.size());
		// A filter that matches nothing answers with the NO_DATA code, not SUCCESS with an empty
		// list.
		assertEquals(Message.NO_DATA.getCode(), post("/des.do?m=get&data=list", "{'yeId':'p1','des':'p2'}").get("code"));
	}

	@Test
	public void reportTemplateHandler() throws Exception {
		data(post("/sys/prep.do?m=add", "{'name':'r','content':'x'}"));
		assertEquals("r", this.<Map<?, ?>>data(post("/sys/prep.do?m=get&data=row", "{'id':'1'}")).get("name"));
	}

	@Test
	public void pageTemplateHandler() throws Exception {
		data(post("/xt/pTemJsp.do?m=add", "{'name':'t','content':'<p/>'}"));
		data(post("/xt/pTemJsp.do?m=del", "{'id':'1'}"));
		// After deleting its only row, the list comes back as NO_DATA.
		assertEquals(Message.NO_DATA.getCode(), post("/xt/pTemJsp.do?m=get&data=list", "{}").get("code"));
	}

	@Test
	public void urlConfigChangesDropTheCachedDemoConfig() throws Exception {
		// Each entry is the url and the body joined by '|', split apart in the loop.
		String[] calls = { "/pturl.do?m=add|{'id':'1','url':'/a'}", "/pturl.do?m=up|{'url':'/b','where':{'id':'1'}}",
				"/pturl.do?m=del|{'id':'1'}" };
		try (Jedis jedis = ItemHelper.getRedisCacheHelper().getJedis()) {
			for (String call : calls) {
				// The key is set again before each call, so add, up and del are each shown to drop
				// it on their own.
				jedis.set("demo_config", "cached");
				data(post(call.split("\\|")[0], call.split("\\|")[1]));
				assertFalse(call, jedis.exists("demo_config"));
			}
		}
		// The closing del leaves p_demo without rows.
		assertTrue(jdbcTemplate.queryForList("select * from p_demo").isEmpty());
	}

	@Test
	public void manHandlerKeepsEachLanguageAndRunsUrlQueries() throws Exception {
		// Language 2 must exist so man rows can carry a second text.
		data(post("/lang.do?m=add", "{'lId':'2','lName':'English'}"));
		data(post("/xt/man.do?m=add", "{'table_pb':'pOpenTree','langNo':'1','url':'/a','text':'甲'}"));
		// Row id 1 is the one just added; langNo 2 stores the text for that language.
		data(post("/xt/man.do?m=up", "{'table_pb':'pOpenTree','langNo':'2','text':'A','where':{'id':'1'}}"));
		List<Map<String, Object>> zh = data(post("/xt/man.do?m=get&data=list", "{'table_pb':'pOpenTree','langNo':'1'}"));
		Map<String, Object> en = data(post("/xt/man.do?m=get&data=row", "{'table_pb':'pOpenTree','langNo':'2','id':'1'}"));
		// Language 1 still reads 甲 after the langNo 2 update, so each language keeps its own text.
		assertEquals("甲", zh.get(0).get("text"));
		assertEquals("A", en.get("text"));

		// The stored actionTable is a join whose pb_lang placeholder is filled from joinTi in the
		// sqlAll call, here with 2, so the joined text is the English A.
		jdbcTemplate.update("insert into pMan (urlId, actionTable) values ('78', 'pOpenTree o join pOpenTreeMore t on t.lkey=o.id and t.lId=pb_lang')");
		List<Map<String, Object>> rows = data(post("/xt/man.do?m=sqlAll", "{'pb_UrlId':'78','joinTi':{'pb_lang':'2'}}"));
		assertEquals("[A]", Arrays.toString(new Object[] { rows.get(0).get("text") }));
	}

	@Test
	public void mistakesAnswerJson() throws Exception {
		// lId 1 survives clean, so adding it again gives Duplicate_Entry; an unknown column gives
		// the generic ERROR.
		assertEquals(Message.Duplicate_Entry.getCode(), post("/lang.do?m=add", "{'lId':'1','lName':'again'}").get("code"));
		assertEquals(Message.ERROR.getCode(), post("/lang.do?m=add", "{'lId':'9','noSuchColumn':'x'}").get("code"));
		// No pMan row has urlId 999, so sqlAll answers NO_TABLE; getName throws the same code for
		// an unknown tId.
		assertEquals(Message.NO_TABLE.getCode(), post("/xt/man.do?m=sqlAll", "{'pb_UrlId':'999'}").get("code"));
		try {
			langService.getName("none");
			fail();
		} catch (ExceptionInMessage e) {
			assertEquals(Message.NO_TABLE.getCode(), e.getCode());
		}
	}

	@Test
	public void tableLayerCalls() throws Exception {
		// getName maps a pTable tId to its tName.
		jdbcTemplate.update("insert into pTable (tId, tName) values ('t1', 'pLang')");
		assertEquals("pLang", langService.getName("t1"));
		// getPrimaryKey goes from the urlId to the pMan actionTable and returns that table's key
		// column.
		jdbcTemplate.update("insert into pMan (urlId, actionTable) values ('77', 'pLang')");
		assertEquals("lId", manService.getPrimaryKey("77"));

		// With the only row at id 9, the next key is expected as "10".
		jdbcTemplate.update("insert into pTemJsp (id) values ('9')");
		assertEquals("10", temService.createPrimaryKeyValue("pTemJsp"));
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", "only id");
		// addRowOnlyId writes the generated id into the caller's map, which is why id is removed
		// below before the map is reused.
		temService.addRowOnlyId(row);
		assertEquals("only id", temService.findRow("10").get("name"));

		row.remove("id");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(new HashMap<String, Object>(row));
		rows.add(new HashMap<String, Object>(row));
		temService.addRows(rows, "5");
		// Matching on name finds the id 10 row plus the two just added.
		assertEquals(3, temService.findList(row).size());

		Map<String, Object> where = new HashMap<String, Object>();
		where.put("lName", "中文");
		// From a JSON list of tables with alias, name, join and on, replaceDbInfo builds the join
		// clause, prefixes each column and where key with the alias of the table that owns it, and
		// keys each table's entry by its name.
		Map<String, Object> info = langService.replaceDbInfo(where, "lName,url",
				"[{'alias':'a','name':'pLang','join':'','on':''},{'alias':'b','name':'pOpenTree','join':'left','on':'a.lId=b.id'}]".replace('\'', '"'));
		assertEquals("pLang a left join pOpenTree b on a.lId=b.id", info.get("tableJoin"));
		assertEquals("a.lName,b.url", info.get("cols"));
		assertEquals("{a.lName=中文}", info.get("map").toString());
		assertEquals("a", ((Map<?, ?>) info.get("pLang")).get("alias"));
		assertEquals("b", ((Map<?, ?>) info.get("pOpenTree")).get("alias"));
		// id belongs to pOpenTree, though pUsers has user_id
		info = langService.replaceDbInfo(new HashMap<String, Object>(), "id,url",
				"[{'alias':'a','name':'pUsers'},{'alias':'b','name':'pOpenTree'}]".replace('\'', '"'));
		assertEquals("b.id,b.url", info.get("cols"));
	}

	@Test
	public void whereMapRules() throws Exception {
		for (String values : new String[] { "'1','a','x'", "'2','b','x'", "'3','c','y'" }) {
			jdbcTemplate.update("insert into pOpenTree (id, url, des) values (" + values + ")");
		}
		Map<String, Object> one = new HashMap<String, Object>();
		one.put("id", "1");
		Map<String, Object> three = new HashMap<String, Object>();
		three.put("id", "3");
		three.put("des", "y");
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("or", Arrays.asList(one, three));
		where.put("add", "order by id desc");
		// Each map in the or list must match as a whole, so id 1 and the id 3 row with des y come
		// back, and add is appended as trailing SQL, giving descending order.
		assertEquals("[{id=3}, {id=1}]", temService.select("pOpenTree", "id", where).toString());

		where.clear();
		where.put("concat(url,des)", "bx");
		where.put("pb_UrlId", "18");
		assertEquals("2", temService.selectOne("pOpenTree", "id", where));
		where.clear();
		where.put("url", "a' or '1'='1");
		// The quoted text is compared as a literal value, so no url equals it and nothing comes
		// back.
		assertTrue(temService.select("pOpenTree", "id", where).isEmpty());

		where.clear();
		where.put("page", 2);
		where.put("page_size", 2);
		where.put("add", "order by id");
		// Three rows, two per page, ordered by id: page 2 holds only id 3; total arrives as a Long
		// here, unlike the Integer 2 read from JSON above.
		Map<String, Object> page = temService.selectPage("pOpenTree", "id", where);
		assertEquals(3L, page.get("total"));
		assertEquals("[{id=3}]", page.get("rows").toString());
	}

	@Test
	public void tableInfoIsCachedUntilRedisFlagsAReload() throws Exception {
		jdbcTemplate.execute("drop table if exists pCacheProbe");
		jdbcTemplate.execute("create table pCacheProbe (id varchar(32) primary key)");
		try (Jedis jedis = ItemHelper.getRedisCacheHelper().getJedis()) {
			// The first read caches the field list, so the added column stays hidden until the
			// reLoadField hash flags this table.
			assertEquals("id,", temService.getFields("pCacheProbe"));
			jdbcTemplate.execute("alter table pCacheProbe add column name varchar(9)");
			assertEquals("id,", temService.getFields("pCacheProbe"));
			jedis.hset("reLoadField", "pCacheProbe", "1");
			assertEquals("id,name,", temService.getFields("pCacheProbe"));
			// Removes the flag so it is not left set for later runs.
			jedis.hdel("reLoadField", "pCacheProbe");
		} finally {
			jdbcTemplate.execute("drop table pCacheProbe");
		}
	}

	@Test
	public void tableInfoIsReadWhenRedisIsDown() throws Exception {
		jdbcTemplate.execute("drop table if exists pCacheDown");
		jdbcTemplate.execute("create table pCacheDown (id varchar(32) primary key)");
		Properties deadRedis = new Properties();
		deadRedis.setProperty("redis.host", "localhost");
		deadRedis.setProperty("redis.port", "1");
		// Nothing listens on port 1, so every Redis call by the service fails while this helper is
		// in place.
		ReflectionTestUtils.setField(temService, "redM", new RedisHelper(deadRedis));
		try {
			// Key and field lookups still answer from the database.
			assertEquals("id", temService.getPrimaryKey("pCacheDown"));
			assertEquals("id,", temService.getFields("pCacheDown"));
		} finally {
			// The Spring context is shared across test classes, so the service must get the normal
			// helper back whatever happens above.
			ReflectionTestUtils.setField(temService, "redM", ItemHelper.getRedisCacheHelper());
			jdbcTemplate.execute("drop table pCacheDown");
		}
	}
}
