/*
 * Offers a per-thread data source name, but the private ThreadLocal is never set, so getDbCongfig
 * returns null.
 */
package com.pb.multiData;

/*
 * 当前线程所用的数据源；本程序只有一个，故为null
 */
public class SpObserver {
	private static final ThreadLocal<String> dbCongfig = new ThreadLocal<String>();

	public static String getDbCongfig() {
		return dbCongfig.get();
	}
}
