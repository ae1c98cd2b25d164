/*
 * Stand-in for the salted-password library of an outside shop system that no registry serves:
 * its key names and compile_password, written from how UserService calls it.
 */
package pb.pwd;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.util.DigestUtils;

public class EcshopPwd {
	public String password_key = "password";
	public String md5password_key = "md5password";
	public String salt_key = "salt";
	public String ec_salt_key = "ec_salt";

	// type 1(或无)：md5(md5password+ec_salt)，无ec_salt时为md5password；type 2：md5(salt+md5password)；type 3：md5(md5password+salt)
	public String compile_password(Map<String, String> map) {
		String md5password = map.get(md5password_key);
		if (map.get(password_key) != null) {
			md5password = md5(map.get(password_key));
		}
		String type = map.get("type");
		if ("2".equals(type)) {
			return md5(map.get(salt_key) + md5password);
		}
		if ("3".equals(type)) {
			return md5(md5password + map.get(salt_key));
		}
		String ecSalt = map.get(ec_salt_key);
		return ecSalt == null || ecSalt.isEmpty() ? md5password : md5(md5password + ecSalt);
	}

	private String md5(String text) {
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
