package cn.sybedor.android.utils;

import cn.sybedor.android.exception.KscException;

import java.util.Map;
import java.util.zip.DataFormatException;

/**
 * Reads server data that has been turned into maps and lists.
 */
public class ApiDataHelper {

	/**
	 * Data built from a server map.
	 */
	public interface IKscData {
		interface Parser<T> {
			T parserMap(Map<String, Object> map, String... names) throws DataFormatException, KscException;
		}
	}

	/**
	 * The value under key as text, or null when the key is absent.
	 */
	public static String asString(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value == null ? null : value.toString();
	}
}
