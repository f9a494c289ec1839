/*
 * Runs a fixed XML request sample through XSS rules and then SQL keyword rules, printing each
 * rule, match and the text after each filter. Rules found as literal text are handled by rewriting
 * URLs or by turning the rule text into fullwidth characters; rules not found literally are tried
 * as regular expressions, and their first match is unescaped with unescapeForAll before its
 * fullwidth form replaces every match. isValidUrl decides whether URLs in the input are left
 * alone.
 */
package com.newland.global_common.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class test {

    /**
     * Both are empty, so the host rewrite in main removes scheme and host, and req_server never
     * matches as a URL prefix.
     */
    private static String req_server = "";
    private static String req_port = "";
    private static String validUrlPre = "http://203.0.113.230|http://203.0.113.231";
    /**
     * Filled from validUrlPre in main; while it is null, isValidUrl only checks req_server.
     */
    protected static List<String> validUrlList;
    
    public static boolean isValidUrl(String sUrl) {
        boolean bResult = false;

        if (SecurityCommandUtils.isUrlPrefix(sUrl, req_server)) {
            bResult = true;
        } else {
            if ((validUrlList != null) && (validUrlList.size() > 0)) {
                Iterator<String> iterator = validUrlList.iterator();

                while (iterator.hasNext()) {
                    String url = iterator.next();

                    if ((url == null) || url.trim().equals("")) {
                        continue;
                    }

                    if (SecurityCommandUtils.isUrlPrefix(sUrl, url)) {
                        bResult = true;

                        break;
                    }
                }
            }
        }

        return bResult;
    }

	public static  String unescapeForAll(String src) {
		StringBuffer tmp = new StringBuffer();
		tmp.ensureCapacity(src.length());
		int lastPos = 0;
		int pos = 0;
		char ch;
		while (lastPos < src.length()) {
			pos = src.indexOf("\\", lastPos);
			// pos equals lastPos only when an escape starts here; otherwise the else branch copies
			// the run up to the next backslash or to the end.
			if (pos == lastPos) {
				if (src.charAt(pos + 1) == 'u') {
					ch = (char) Integer.parseInt(src.substring(pos + 2, pos + 6),
							16);
					tmp.append(ch);
					lastPos = pos + 6;
				} else if (src.charAt(pos + 1) == 'x') {
					ch = (char) Integer.parseInt(src.substring(pos + 2, pos + 4),
							16);
					tmp.append(ch);
					lastPos = pos + 4;
				} else if (src.charAt(pos + 1) >= '1' && src.charAt(pos + 1) <= '7') {
					int temp = -1;
					// For \141x the three digits 141 give 97, a.
					if (pos + 4 < src.length()) {
						temp = Integer.parseInt(src.substring(pos + 1, pos + 4), 8);
					} else {
						// 末尾不足三位时按两位八进制解析
						temp = Integer.parseInt(src.substring(pos + 1, pos + 3), 8);
					}
					// Values above 0377 (255) are reparsed from two digits, so \777 followed by
					// more text gives 077, which is 63, and leaves the third 7 as plain text.
					if (temp > 0377) {
						temp = Integer.parseInt(src.substring(pos + 1, pos + 3), 8);
						lastPos = pos + 3;
					} else {
						lastPos = pos + 4;
					}
					ch = (char) temp;
					tmp.append(ch);
				} else {
					// Any other escape reads the next two chars as hex, so \3c becomes <.
					ch = (char) Integer.parseInt(src.substring(pos + 1, pos + 3),
							16);
					tmp.append(ch);
					lastPos = pos + 3;

				}
			} else {
				if (pos == -1) {
					tmp.append(src.substring(lastPos));
					lastPos = src.length();
				} else {
					tmp.append(src.substring(lastPos, pos));
					lastPos = pos;
				}
			}
		}
		return tmp.toString();
	}

	public static void main(String[] args) {
        String sInput = "<?xml version=\"1.0\" encoding=\"GB2312\"?><operation_in><verify_code>140681366433047519724134</verify_code><sysfunc_id>21015000</sysfunc_id><process_code>CM_SqlService_EJB</process_code><accept_info><accept_city>590</accept_city><accept_org_id>9990002</accept_org_id><accept_province>5910</accept_province></accept_info><request_source>201028</request_source><request_time>20161201112043</request_time><content><head_ccms><![CDATA[rO0ABXNyAA5iYXNlLnV0aWwuSGVhZPNdRXNyUgSjAgAKWgAEYkFzeVoACmJDcmVhdGVGYXhaAAZiRW1haWxaAARiTG9nWgAEYlNtc1oABmJWb2l2ZUkACmNhbGxfdGltZXNbAAphdHRhY2hIZWFkdAATW0xqYXZhL2xhbmcvT2JqZWN0O0wACW90aGVyRmxhZ3QAEkxqYXZhL2xhbmcvU3RyaW5nO0wACXNQb29sTmFtZXEAfgACeHAAAAAAAAAAAAAAdXIAE1tMamF2YS5sYW5nLk9iamVjdDuQzlifEHMpbAIAAHhwAAAAAXNyABhidXNpbmVzcy5zeXMuT3BlckRlYWxFbnbpHW6S+y9WKwIAA0wADGJlZ2luT3B0VGltZXQAEExqYXZhL3V0aWwvRGF0ZTtMAApmdW5jdGlvbklkcQB+AAJMAAhob21lQXJlYXEAfgACeHIAGWJ1c2luZXNzLnN5cy5PcGVyTG9naW5FbnaSIgX30IkkVwIAEEwACmhvbWVDaXR5SWRxAH4AAkwADGhvbWVDaXR5TmFtZXEAfgACTAAMaG9tZUNvdW50eUlkcQB+AAJMAA5ob21lQ291bnR5TmFtZXEAfgACTAAGbXNpc2RucQB+AAJMAARuYW1lcQB+AAJMAAlvcGVyQWxpYXNxAH4AAkwABm9wZXJJZHEAfgACTAAIb3BlclR5cGVxAH4AAkwADG9wZXJUeXBlTmFtZXEAfgACTAAHb3JnYW5JZHEAfgACTAAKb3JnYW5MZXZlbHEAfgACTAAOb3JnYW5MZXZlbE5hbWVxAH4AAkwACW9yZ2FuTmFtZXEAfgACTAAJb3JnYW5UeXBlcQB+AAJMAAp2ZXJpZnlDb2RlcQB+AAJ4cHQAAzU5MHQACeecgeS4reW/g3QAATB0AAEwdAALMTM5NTAzOTgzMDB0AAfoi4/lv6AxdAAJ5peg5Yir5ZCNdAAHOTk5MDA5OHQAATF0AA/kuIDoiKznrqHnkIblkZh0AAc5OTkwMDAydAABMXQACeecgeS4reW/g3QADUJPU1PlvIDlj5HllYZ0AAIxMHQAGDE0MDY4MTM2NjQzMzA0NzUxOTcyNDEzNHNyAA5qYXZhLnV0aWwuRGF0ZWhqgQFLWXQZAwAAeHB3CAAAAVi4ZgHreHQACDIxMDE1MDAwdAABMHBw]]></head_ccms><body_ccms><![CDATA[rO0ABXNyAA5iYXNlLnV0aWwuQm9keeIRJ63/boDgAgADWwAGYWFCb2R5dAAUW1tMamF2YS9sYW5nL1N0cmluZztbAAphdHRhY2hCb2R5dAATW0xqYXZhL2xhbmcvT2JqZWN0O0wACmlucHV0cGFyYW10ABJMamF2YS9sYW5nL09iamVjdDt4cHVyABRbW0xqYXZhLmxhbmcuU3RyaW5nOzJNCa2EMuRXAgAAeHAAAAABdXIAE1tMamF2YS5sYW5nLlN0cmluZzut0lbn6R17RwIAAHhwAAAAAXQANVNFTEVDVCBDaGVja0lzQ2hpbGRCeU9yZ0lEKDk5OTAwMDIsMTAxMDAwMCkgZnJvbSBEVUFMcHA=]]></body_ccms></content></operation_in>";

        try {
			String[] aArray = ExtString.split(validUrlPre, "|", "");
            if (validUrlList == null) {
                validUrlList = Arrays.asList(aArray);
            }
			
			System.out.println("Filter str:" + sInput);

			// 非法字符串XSS规则集合
			String rule4XssRegEx = "[pP][rR][oO][mM][pP][tT]\\s*\\(|"
					+ "|[\\s+/][hH][rR][eE][fF]\\s*=||[\\s+/][sS][rR][cC]\\s*=||^\\s*[hH][tT][tT][pP]([sS])?://||[cC][oO][nN][fF][iI][rR][mM]\\s*\\(||"
					+ "[eE][xX][pP][rR][eE][sS][sS][iI][oO][nN]||"
					+ "[sS][tT][yY][lL][eE]||"
					+ "(a|\\u0061|\\x61|\\141)(l|\\u006c|\\x6c|\\154)(e|\\u0065|\\x65|\\145)(r|\\u0072|\\x72|\\162)(t|\\u0074|\\x74|\\164)\\s*(\\(|\\u0028|\\x28|\\50)||"
					+ "(<|\\u003c|\\x3c|<)\\s*(s|\\u0073|\\x73|\\163)(c|\\u0063|\\x63|\\143)(r|\\u0072|\\x72|\\162)(i|\\u0069|\\x69|\\151)(p|\\u0070|\\x70|\\160)(t|\\u0074|\\x74|\\164)\\s*(>|\\u003e|\\x3e|\\76)||"
					+ "(d|\\u0064|\\x64|\\144)(o|\\u006f|\\x6f|\\157)(c|\\u0063|\\x63|\\143)(u|\\u0075|\\x75|\\165)(m|\\u006d|\\x6d|\\155)(e|\\u0065|\\x65|\\145)(n|\\u006e|\\x6e|\\156)(t|\\u0074|\\x74|\\164)||"
					+ "onload\\s*=";

			String[] safeless = null;

			// The rules are joined with ||, so they are split by ExtString.split on that; single |
			// inside a rule stays as regex alternation.
			if (rule4XssRegEx.indexOf("||") > 0) {
                safeless = ExtString.split(rule4XssRegEx,"||","");
			} else {
				safeless = ExtString.split(rule4XssRegEx,"|","");
			}

			if (!"".equals(sInput)) {
				for (String s : safeless) {
					System.out.println("xssFilter 规则:" + s);

					// Only the input is lowercased, so a rule holding regex syntax such as \s
					// matches here only if the input contains that text literally; otherwise it
					// falls through to the regex branch.
					int index = sInput.toLowerCase().indexOf(s);

					if (index >= 0) {
						System.out.println(sInput + "[" + s + "]");

						if (s.indexOf("http") == 0) {
							if (!isValidUrl(sInput)) {
								sInput = sInput.replaceAll("http://([^/]*)",
										req_server + req_port);
								sInput = sInput.replaceAll(
										"https://([^/]*)", req_server
												+ req_port);
							}
						} else {
							// The exact rule text is replaced by its fullwidth form first;
							// parentheses are then escaped so the same rule can be reapplied
							// case-insensitively as a regex.
							sInput = ExtString.replace(sInput, s,SecurityCommandUtils.btoQ(s));
							// 转义括号
							s = ExtString.replace(s, "(", "\\(");
							s = ExtString.replace(s, ")", "\\)");

							System.out.println("xssFilter s:" + s);
							sInput = sInput.replaceAll("(?i)" + s, SecurityCommandUtils.btoQ(s)); // 忽略大小写过滤
						}
					} else {
						try {
							// An invalid rule pattern throws here and is caught below, skipping
							// only that rule.
							Pattern p = Pattern.compile(s);
							Matcher m = p.matcher(sInput);

							if (m.find()) {
								String sMatch = m.group();
								System.out.println("xssFilter sMatch:"
										+ sMatch);

								// For input <script> the decoded match has no spaces to strip and
								// the replacement becomes ＜ｓｃｒｉｐｔ＞.
								String sQMatch = unescapeForAll(sMatch); 
								sQMatch = sQMatch.replaceAll(" ", ""); // 去除空格

								sInput = sInput.replaceAll(s, SecurityCommandUtils.btoQ(sQMatch));
							}
						} catch (Exception ex) {
							System.out.println("xssFilter str :" + ex);
						}
					}
				}

			}
			System.out.println("xssFilter result:" + sInput);
			
			// 非法字符串SQL规则集合
			String rule4SqlRegEx ="truncate|drop|or|alert";

			// Keywords are replaced only when surrounded by whitespace or leading the text before
			// whitespace, so order is not touched by the or rule.
			String[] badStrs = ExtString.split(rule4SqlRegEx,"|","");

			for (int i = 0; i < badStrs.length; i++) {
				System.out.println("sql 规则:" + badStrs[i]);
				// matches needs the whole string; for select a or b the or becomes ｏｒ with single
				// spaces around it.
				if (sInput.toLowerCase().matches(".*\\s+" + badStrs[i].trim() + "\\s+.*")) {
					System.out.println("匹配成功:" + badStrs[i]);
					sInput = sInput.replaceAll("\\s+(?i)" + badStrs[i].trim()
							+ "\\s+", " "+SecurityCommandUtils.btoQ(badStrs[i].trim())+" ");
				} else if (sInput.toLowerCase().matches(badStrs[i].trim() + "\\s+.*")) {
					System.out.println("匹配成功:" + badStrs[i]);
					// The leading form gains a leading space, so or x becomes " ｏｒ x".
					sInput = sInput.replaceAll("^(?i)" + badStrs[i].trim()
							+ "\\s+", " "+SecurityCommandUtils.btoQ(badStrs[i].trim())+" ");
				}
				else if(badStrs[i].trim().length() == 1){
						// A one-character rule is replaced everywhere it occurs, with or without
						// whitespace around it.
						sInput = ExtString.replace(sInput, badStrs[i].trim() ,SecurityCommandUtils.btoQ(badStrs[i].trim()));
				}
			}
			
			System.out.println("sqlFilter result:" + sInput);
		} catch (Exception ex) {
			// A failure here stops the remaining rules, and the text as filtered so far is printed
			// below.
			System.out.println("xssFilter ex:" + ex);
		}

		System.out.println("Filter result:" + sInput);
	
	}
}
