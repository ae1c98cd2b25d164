/*
 * Runs the program's Spring context from applicationContext.xml as a web application and builds a
 * MockMvc over it before each test, so subclasses can call controllers through post without a
 * server. Subclasses seed, inspect and empty tables with the shared JdbcTemplate and clear.
 */
package com.pb;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

/*
 * The program's own Spring context and web layer, against MariaDB and Redis.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class WebTestBase {
	@Autowired
	protected WebApplicationContext wac;
	@Autowired
	protected JdbcTemplate jdbcTemplate;
	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		// JUnit runs this before any subclass @Before, so mvc is ready for their setup.
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	/** Posts JSON (single quotes stand for double quotes) and reads the JSON answer. */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> post(String url, String json) throws Exception {
		// Every single quote becomes a double quote, so values cannot hold an apostrophe; the
		// answer is read as UTF-8 so Chinese text decodes correctly.
		String body = mvc.perform(MockMvcRequestBuilders.post(url).contentType(MediaType.APPLICATION_JSON)
				.content(json.replace('\'', '"'))).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		// Jackson maps JSON numbers to Integer or Long and objects to maps, which is what the
		// callers' casts expect.
		return new ObjectMapper().readValue(body, Map.class);
	}

	protected void clear(String... tables) {
		for (String table : tables) {
			// Table names go straight into the SQL, so callers pass fixed names; rows are deleted
			// while the tables remain.
			jdbcTemplate.update("delete from " + table);
		}
	}
}
