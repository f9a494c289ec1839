/*
 * Splits and replaces strings by literal text rather than regular expressions, and returns null
 * for a null source.
 */
package com.newland.global_common.util;

import java.util.ArrayList;
import java.util.List;

public class ExtString {

	//按字面分隔符拆分字串，空段以 sEmpty 代替
	public static String[] split(String source, String delimiter, String sEmpty) {
		if (source == null) {
			return null;
		}
		List<String> pieces = new ArrayList<String>();
		int start = 0;
		int index;
		// For "a,,b" with "," the pieces are "a", "", "b", and the empty middle piece becomes
		// sEmpty. A trailing delimiter adds one final empty piece.
		while ((index = source.indexOf(delimiter, start)) >= 0) {
			pieces.add(source.substring(start, index));
			start = index + delimiter.length();
		}
		pieces.add(source.substring(start));
		for (int i = 0; i < pieces.size(); i++) {
			if (pieces.get(i).length() == 0) {
				pieces.set(i, sEmpty);
			}
		}
		return pieces.toArray(new String[pieces.size()]);
	}

	//按字面替换全部 from
	public static String replace(String source, String from, String to) {
		if (source == null) {
			return null;
		}
		return source.replace(from, to);
	}
}
