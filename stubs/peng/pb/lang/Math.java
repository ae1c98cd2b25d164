/*
 * Stand-in for the exact decimal arithmetic of an outside library that no registry serves: only
 * add and sheRu (round half-up), on BigDecimal.
 */
package peng.pb.lang;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Math {
	// 精确加法
	public String add(String a, String b) {
		return new BigDecimal(a).add(new BigDecimal(b)).toPlainString();
	}

	// 四舍五入到n位小数；n<0时保留原有位数
	public String sheRu(String value, int n) {
		BigDecimal v = new BigDecimal(value);
		if (n < 0) {
			return v.stripTrailingZeros().toPlainString();
		}
		return v.setScale(n, RoundingMode.HALF_UP).toPlainString();
	}
}
