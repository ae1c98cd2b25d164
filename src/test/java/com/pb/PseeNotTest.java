/*
 * Tests page-visibility rules through the psee.do endpoints and the PseeNotServer bean, against
 * seeded tree, language and not-see rows. Redis keys containing nosee_ are cleared before each
 * test. The checks cover the list view per user or role, request errors, Redis cache deletion by
 * user and by role, the sqlAll query, and isNoSee with its caching, where a rule added to the
 * database takes effect only after delRedis drops the cached entry.
 */
package com.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.enumall.Message;
import com.pb.service.xt.PseeNotServer;
import com.util.ItemHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;

public class PseeNotTest extends WebTestBase {
	@Autowired
	PseeNotServer pseeNot_Ser;
	Jedis jedis;

	@Before
	public void seed() {
		clear("pOpenTree", "pOpenTreeMore", "pSeeNot");
		// Node 2's url has no leading slash, yet isNoSee("/b.jsp") is expected to match it.
		jdbcTemplate.update("insert into pOpenTree (id, url) values ('1','/a.jsp'), ('2','b.jsp'), ('3','/c.jsp')");
		jdbcTemplate.update("insert into pOpenTreeMore (lkey, lId, text) values ('1','1','A'), ('2','1','B'), ('3','1','C')");
		// role r1 may not see /a.jsp; user u1 may not see b.jsp
		jdbcTemplate.update("insert into pSeeNot (sId, urlId, rId, notsee_userId) values ('s1','1','r1',null), ('s2','2',null,'u1')");
		// The connection opened here is shared by the test methods and closed in close().
		jedis = ItemHelper.getRedisCacheHelper().getJedis();
		ItemHelper.getRedisCacheHelper().delRedKeys(jedis.keys("*nosee_*"));
	}

	@After
	public void close() {
		jedis.close();
	}

	/**
	 * Keys one column by node id, so a whole result compares as a single map string.
	 */
	private Map<Object, Object> column(List<Map<String, Object>> rows, String name) {
		Map<Object, Object> byId = new HashMap<Object, Object>();
		for (Map<String, Object> row : rows) {
			byId.put(row.get("id"), row.get(name));
		}
		return byId;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void listShowsEachNodesVisibilityForUserOrRole() throws Exception {
		List<Map<String, Object>> rows = (List<Map<String, Object>>) post("/xt/psee.do?m=get&data=list", "{'user_id':'u1','rid':'r1'}").get("data");
		// For u1, nodes 1 and 2 carry u1 in notsee_userId and node 3 is empty.
		assertEquals("{1=u1, 2=u1, 3=}", column(rows, "notsee_userId").toString());
		assertEquals("A", rows.get(0).get("text"));
		// A blank user_id switches the listing to the role, which marks only node 1 with r1.
		rows = (List<Map<String, Object>>) post("/xt/psee.do?m=get&data=list", "{'user_id':'','rid':'r1'}").get("data");
		assertEquals("{1=r1, 2=, 3=}", column(rows, "rId").toString());

		// Without user_id the reply carries this message; without rid it carries the ERROR code.
		assertEquals("user_id值没有传递", post("/xt/psee.do?m=get&data=list", "{'rid':'r1'}").get("message"));
		assertEquals(Message.ERROR.getCode(), post("/xt/psee.do?m=get&data=list", "{'user_id':'u1'}").get("code"));
	}

	@Test
	public void redDelDropsOneUserARoleOrAll() throws Exception {
		for (String key : new String[] { "nosee_r1_u1", "nosee_r1_u2", "nosee_r2_u1" }) {
			jedis.hset(key, "/a.jsp", "u");
		}
		// With both rid and user_id only nosee_r1_u1 goes, with rid alone every r1 key goes, and
		// with neither all nosee_ keys go.
		post("/xt/psee.do?red=del&rid=r1&user_id=u1", "{}");
		assertEquals("[nosee_r1_u2, nosee_r2_u1]", new java.util.TreeSet<String>(jedis.keys("nosee_*")).toString());
		post("/xt/psee.do?red=del&rid=r1", "{}");
		assertEquals("[nosee_r2_u1]", jedis.keys("nosee_*").toString());
		post("/xt/psee.do?red=del", "{}");
		assertTrue(jedis.keys("nosee_*").isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void sqlAllWithoutUrlRunsUrl18WithRoleAndUser() throws Exception {
		List<Map<String, Object>> rows = (List<Map<String, Object>>) post("/xt/psee.do?m=sqlAll", "{'rid':'r1','user_id':'u2'}").get("data");
		// Only node 1 joins to pSeeNot row s1; the other nodes come back with a null sId.
		assertEquals("{1=s1, 2=null, 3=null}", column(rows, "sId").toString());
	}

	@Test
	public void hiddenPageCheckFollowsRoleUserAndSeeRows() throws Exception {
		assertTrue(pseeNot_Ser.isNoSee("/a.jsp", "u1", "r1", null));
		assertTrue(pseeNot_Ser.isNoSee("/b.jsp", "u1", "r1", null));
		assertFalse(pseeNot_Ser.isNoSee("/c.jsp", "u1", "r1", null));
		// Passing prefix gs caches the result under gs_nosee_r1_u2, which delRedis then removes.
		assertFalse(pseeNot_Ser.isNoSee("/b.jsp", "u2", "r1", "gs"));
		assertTrue(jedis.exists("gs_nosee_r1_u2"));
		pseeNot_Ser.delRedis("u2", "r1");
		assertFalse(jedis.exists("gs_nosee_r1_u2"));
		// Only the user-level rule shows in u1's see config, keyed by the url as stored.
		assertEquals("{b.jsp=u1}", pseeNot_Ser.getSeeCongfig("u1", "r1").toString());

		// a see row shows /a.jsp to u1 despite the role, once the cache is dropped
		jdbcTemplate.update("insert into pSeeNot (sId, urlId, rId, see_userId) values ('s3','1','r1','u1')");
		assertTrue(pseeNot_Ser.isNoSee("/a.jsp", "u1", "r1", null));
		pseeNot_Ser.delRedis("u1", "r1");
		assertFalse(pseeNot_Ser.isNoSee("/a.jsp", "u1", "r1", null));
	}
}
