/*
 * Wraps the pUsers table, keyed by user_id, with password handling on top of the inherited row
 * operations. Login lookups, updates and inserts all go through updataMd5, which reports a match
 * by setting a "hasUser" flag in the request map. Callers then read that flag and strip it before
 * any write. initPws builds the stored type, salts and hashed password. The "#find#" marker
 * switches updataMd5 to compare-only mode, and the NEW_ROW sentinel lets an inserted row skip the
 * old-password check in update.
 */
package com.pb.service.user;

import com.enumall.ExceptionInMessage;
import com.enumall.Message;
import com.pb.service.PLangMoreService;
import com.util.ItemHelper;
import com.util.RandomHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import pb.pub.MapCom;
import pb.pwd.EcshopPwd;

@Service("UserSer")
public class UserService extends PLangMoreService {

	@Override
	public String getTable() {
		return "pUsers";
	}

	@Override
	public String getPrimaryKey() {
		return "user_id";
	}

	// 区分是登录查找
	String findPwd = "#find#";
	// addRow新建的行尚无旧密码：以此标记跳过校验，客户端送不出这个对象
	private static final Object NEW_ROW = new Object();

	@Override
	public Map<String, Object> findRow(Map<String, Object> map)
			throws ExceptionInMessage {
		// Without the marker this is an ordinary lookup by the given columns.
		if (!map.containsKey(findPwd)) {
			return super.findRow(map);
		}
		// The marker is removed so it is not used as a column filter; the copy below also drops
		// both password fields so candidates are found by the other columns alone.
		map.remove(findPwd);
		Map<String, Object> hasPwsMap = new HashMap<String, Object>();
		hasPwsMap.putAll(map);
		// 先找出所有不包含特殊字段的数据
		if (hasPwsMap.containsKey("password")) {
			hasPwsMap.remove("password");
		}
		if (hasPwsMap.containsKey("md5password")) {
			hasPwsMap.remove("md5password");
		}
		// 再验证密码，然后返回ok
		List<Map<String, Object>> userList = findList(hasPwsMap);
		Map<String, Object> retMap = null;
		// The marker is put back so updataMd5 only compares hashes and does not regenerate them.
		map.put(findPwd, true);
		for (Map<String, Object> userMap : userList) {
			updataMd5(map, userMap);
			// updataMd5 resets hasUser to false on each call, so the flag reflects only the
			// current candidate.
			if (map.containsKey("hasUser") && (Boolean) map.get("hasUser")) {
				retMap = userMap;
				break;
			}
		}
		// Null when no candidate row's stored hash matches, including when the list is empty.
		return retMap;
	}

	// 用来处理语言
	@Override
	public List<Map<String, Object>> findList(Map<String, Object> map)
			throws ExceptionInMessage {
		Map<String, Object> langMap = ItemHelper.removeLangNo(map, null);
		ItemHelper.supUserCheck(map,langMap,getTable());
		return super.findList(map);
	}

	// 先验证旧密码，再更新
	@Override
	public int update(Map<String, Object> map, Map<String, Object> wMap)
			throws ExceptionInMessage {
		// The identity check means only the object set in addRow skips verification; remove also
		// keeps the "newRow" key out of the column write.
		if (map.remove("newRow") == NEW_ROW) {
			return super.update(map, wMap);
		}
		// 先验证
		List<Map<String, Object>> userList = findList(wMap);
		boolean hasUser = false;
		for (Map<String, Object> userMap : userList) {
			updataMd5(map, userMap);
			if (map.containsKey("hasUser") && (Boolean) map.get("hasUser")) {
				hasUser = true;
				// Narrows the where clause to the matched user's key so that only this row is
				// updated.
				wMap.put(getPrimaryKey(), userMap.get(getPrimaryKey()));
				break;
			}
		}
		// Runs before the throw as well, so the helper keys are removed on both outcomes.
		deleteNotHasFiled(map);
		if (!hasUser) {
			throw new ExceptionInMessage(Message.ERROR.getCode(),
					"旧密码不匹配，或者不存在此用户！");
		}
		return super.update(map, wMap);
	}

	// 删除添加不需要的字段
	private void deleteNotHasFiled(Map<String, Object> map) {
		// 删除不需要的字段
		if (map.containsKey("hasUser")) {
			map.remove("hasUser");
		}
		if (map.containsKey("md5password")) {
			map.remove("md5password");
		}
	}

	// 生成密码,保存盐操作
	public void initPws(Map<String, Object> upMap) {
		EcshopPwd ePwd = new EcshopPwd();
		String password = null;
		String md5Password = null;
		Map<String, String> map = new HashMap<String, String>();
		// 生成三个参数的值
		map.put("type", String.valueOf(RandomHelper.num(3)));
		map.put(ePwd.salt_key, RandomHelper.getStringRandom(5));
		map.put(ePwd.ec_salt_key, RandomHelper.getStringRandom(4));
		if (upMap.containsKey("password")) {
			// The plain password is salted with user_name, so user_name must be present whenever
			// password is.
			password = upMap.get("password").toString()
					+ upMap.get("user_name").toString();
		}
		if (upMap.containsKey(ePwd.md5password_key)) {
			md5Password = upMap.get(ePwd.md5password_key).toString();
			upMap.remove(ePwd.md5password_key);
		}
		// A plain password takes precedence over an md5password when both are given.
		if (password != null) {
			map.put("password", password);
		} else if (md5Password != null) {
			map.put(ePwd.md5password_key, md5Password);
		}
		// 加入第四个参数
		map.put("password", ePwd.compile_password(map));
		upMap.putAll(map);
	}

	@Override
	public int addRow(Map<String, Object> map) throws ExceptionInMessage {
		// Selects the initialising branch of updataMd5, which always sets hasUser to true.
		map.put("init", true);
		updataMd5(map, map);
		deleteNotHasFiled(map);
		map.put("newRow", NEW_ROW);
		return super.addRow(map);
	}

	/**
	 * 校验密码，并生成新的密码和盐
	 * 
	 * @param map
	 * @param userMap
	 */
	public void updataMd5(Map<String, Object> map, Map<String, Object> userMap) {
		EcshopPwd ePwd = new EcshopPwd();
		Map<String, String> pwdMap = new HashMap<String, String>();
		MapCom comMap = new MapCom();
		String oldPassword = null;
		String old = null;
		map.put("hasUser", false);
		boolean has = map.containsKey(ePwd.password_key)
				|| map.containsKey(ePwd.md5password_key);
		if (map.containsKey("init") && (Boolean) map.get("init")) {
			// 判断是否存在
			if (!has) {
				// 添加默认密码
				map.put("password", "123456");
			}
			// user_name is copied in because initPws appends it to the plain password.
			map.put("user_name", userMap.get("user_name"));
			// 如果是有密码直接生成三个数组,直接初始用户
			initPws(map);
			map.put("hasUser", true);
			map.remove("init");
		} else {
			// 复制数组
			comMap.put(pwdMap, userMap, ePwd.ec_salt_key);
			comMap.put(pwdMap, userMap, ePwd.salt_key);
			comMap.put(pwdMap, userMap, "type");
			// 解析密码的时候，直接进行解析
			if (map.containsKey(findPwd)) {
				if (map.containsKey("password")) {
					pwdMap.put("password", map.get("password").toString()
							+ userMap.get("user_name").toString());
				}
				if (map.containsKey("md5password")) {
					pwdMap.put("md5password", map.get("md5password").toString());
				}

			} else {
				// On the update path only old_md5password is checked, never the plain password.
				pwdMap.put("md5password", ItemHelper.isNull(map.get("old_md5password"), "").toString());
			}
			oldPassword = userMap.get(ePwd.password_key).toString();
			old = ePwd.compile_password(pwdMap);
			if (old.equals(oldPassword)) {
				// 旧密码只在匹配后删除，下一个用户还要用
				map.remove("old_md5password");
				// New salts and a new hash are built only on the update path; a login just
				// confirms the match.
				if (!map.containsKey(findPwd)) {
					// 自身处理，新密码以用户名加盐
					map.putIfAbsent("user_name", userMap.get("user_name"));
					initPws(map);
				}
				map.put("hasUser", true);
			}
		}

	}

}
