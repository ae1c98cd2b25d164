/*
 * Checks UserService password handling against pUsers, each test starting from a single user ann
 * whose password pw1 was stored through addRow. Logins go through findRow with the #find# flag,
 * which gives back null for a wrong password; changes and resets go through update; findList must
 * stay on its own table; and updataMd5 rewrites the values map it is given in place. The helpers
 * build maps from key-value pairs and make the hex MD5 of password followed by user name, the form
 * old_md5password and md5password take here.
 */
package com.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.enumall.ExceptionInMessage;
import com.pb.service.user.UserService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.DigestUtils;

public class UserServiceTest extends WebTestBase {
	@Autowired
	UserService UserSer;

	@Before
	public void clean() throws Exception {
		clear("pUsers");
		UserSer.addRow(map("user_name", "ann", "password", "pw1"));
	}

	/**
	 * Arguments alternate key and value; an odd count runs past the end of the array.
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i].toString(), keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Hex MD5 of the UTF-8 bytes, 32 lowercase characters.
	 */
	private static String md5(String text) {
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}

	private Map<String, Object> login(String user, String password) throws ExceptionInMessage {
		return UserSer.findRow(map("#find#", true, "user_name", user, "password", password));
	}

	private Map<String, Object> stored(String user) {
		return jdbcTemplate.queryForMap("select * from pUsers where user_name = ?", user);
	}

	@Test
	public void addUserStoresSaltedHashOrTheDefaultPassword() throws Exception {
		Map<String, Object> ann = stored("ann");
		// The stored password is a 32-character hex digest, with a 5-character salt, a 4-character
		// ec_salt and a type from 1 to 3.
		assertEquals(32, ann.get("password").toString().length());
		assertEquals(5, ann.get("salt").toString().length());
		assertEquals(4, ann.get("ec_salt").toString().length());
		assertTrue((Integer) ann.get("type") >= 1 && (Integer) ann.get("type") <= 3);

		// Without a password the user gets the default 123456.
		UserSer.addRow(map("user_name", "bob"));
		assertEquals("bob", login("bob", "123456").get("user_name"));
	}

	@Test
	public void loginNeedsTheRightPassword() throws Exception {
		assertEquals("ann", login("ann", "pw1").get("user_name"));
		assertNull(login("ann", "pw2"));
		// md5password, the MD5 of password plus name, logs in in place of the plain password.
		assertEquals("ann", UserSer.findRow(map("#find#", true, "user_name", "ann", "md5password", md5("pw1ann"))).get("user_name"));
	}

	@Test
	public void changePasswordChecksTheOldOne() throws Exception {
		// The old MD5 must match before pw2 replaces pw1.
		UserSer.update(map("old_md5password", md5("pw1ann"), "password", "pw2", "user_name", "ann"), map("user_name", "ann"));
		assertNull(login("ann", "pw1"));
		assertEquals("ann", login("ann", "pw2").get("user_name"));

		try {
			// pw1's MD5 no longer matches after the change, so update throws and pw3 is never
			// stored.
			UserSer.update(map("old_md5password", md5("pw1ann"), "password", "pw3", "user_name", "ann", "newRow", true), map("user_name", "ann"));
			fail();
		} catch (ExceptionInMessage e) {
			assertEquals("旧密码不匹配，或者不存在此用户！", e.getMessText());
		}
		assertNull(login("ann", "pw3"));
	}

	@Test
	public void changePasswordFindsTheMatchingUserWithoutItsName() throws Exception {
		UserSer.addRow(map("user_name", "bob", "password", "pw1"));
		// ann is read first and does not match; bob's name salts his new password
		UserSer.update(map("old_md5password", md5("pw1bob"), "password", "pw2"), map());
		assertEquals("bob", login("bob", "pw2").get("user_name"));
		assertEquals("ann", login("ann", "pw1").get("user_name"));
		try {
			// Without old_md5password the change is refused with the same message.
			UserSer.update(map("password", "pw3"), map("user_name", "ann"));
			fail();
		} catch (ExceptionInMessage e) {
			assertEquals("旧密码不匹配，或者不存在此用户！", e.getMessText());
		}
	}

	@Test
	public void resetPasswordWithInit() throws Exception {
		// init resets to 123456, or to the given password when one is passed.
		UserSer.update(map("init", true), map("user_name", "ann"));
		assertNull(login("ann", "pw1"));
		assertEquals("ann", login("ann", "123456").get("user_name"));

		UserSer.update(map("init", true, "password", "xyz"), map("user_name", "ann"));
		assertNull(login("ann", "123456"));
		assertEquals("ann", login("ann", "xyz").get("user_name"));
	}

	@Test
	public void userListReadsItsOwnTableOnly() throws Exception {
		assertEquals(1, UserSer.findList(map()).size());
		try {
			UserSer.findList(map("table_pb", "pLang"));
			fail();
		} catch (ExceptionInMessage e) {
			// Pointing table_pb at another table is refused with code 2.
			assertEquals("2", e.getCode());
		}
	}

	@Test
	public void updataMd5InitLoginAndChange() {
		// The same map serves as values and user row: init is consumed, hasUser is set, and the
		// password is hashed rather than left as the plain 123456cy.
		Map<String, Object> init = map("init", true, "user_name", "cy");
		UserSer.updataMd5(init, init);
		assertEquals(true, init.get("hasUser"));
		assertFalse(init.containsKey("init"));
		assertNotEquals("123456cy", init.get("password"));

		Map<String, Object> ann = stored("ann");
		// A login check leaves the plain password in the map and only sets hasUser.
		Map<String, Object> check = map("#find#", true, "password", "pw1");
		UserSer.updataMd5(check, ann);
		assertEquals(true, check.get("hasUser"));
		assertEquals("pw1", check.get("password"));

		Map<String, Object> change = map("old_md5password", md5("pw1ann"), "password", "pw2", "user_name", "ann");
		// A matching old MD5 removes old_md5password and replaces the password with a new hash,
		// unlike the stored one.
		UserSer.updataMd5(change, ann);
		assertEquals(true, change.get("hasUser"));
		assertNotEquals(ann.get("password"), change.get("password"));
		assertFalse(change.containsKey("old_md5password"));

		Map<String, Object> wrong = map("old_md5password", md5("nope"), "password", "pw2", "user_name", "ann");
		// A wrong old MD5 sets hasUser false and leaves the password as given.
		UserSer.updataMd5(wrong, ann);
		assertEquals(false, wrong.get("hasUser"));
		assertEquals("pw2", wrong.get("password"));
	}
}
