/*
 * Stand-in for the number helper of an outside library that no registry serves: only isNum.
 */
package peng.pb.lang;

public class MathHelper {
	// 是否为数字
	public static boolean isNum(String s) {
		return s != null && s.matches("-?\\d+(\\.\\d+)?");
	}
}
