/*
 * Stand-in for the map helper of an outside library that no registry serves: only put.
 */
package pb.pub;

import java.util.Map;

public class MapCom {
	// from中有key时复制到to
	public void put(Map<String, String> to, Map<String, Object> from, String key) {
		if (from.get(key) != null) {
			to.put(key, from.get(key).toString());
		}
	}
}
