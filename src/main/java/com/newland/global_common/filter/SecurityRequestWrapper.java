/*
 * Wraps a servlet request so that every parameter read through getParameter, getParameterValues or
 * getParameterMap passes through filter. filter rewrites each value in a fixed order of up to
 * three stages: special characters, then XSS patterns, then SQL words. All rules and switches come
 * from the regList map given by the caller, and each stage runs only when its switch key holds
 * Boolean.TRUE. In the XSS stage, a link whose scheme and host are not prefixed by this request's
 * own address or by an entry of validUrlList has that part replaced with the request's own
 * address.
 */
package com.newland.global_common.filter;

import com.newland.global_common.util.SecurityCommandUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {
	/**
	 * Read by key only, and each value is cast to Boolean, String, String[] or List<String> as its
	 * key expects, so a value of the wrong type fails with ClassCastException when a parameter is
	 * read.
	 */
	protected HashMap regList;
	private static final Pattern linkPattern = Pattern.compile("https?://([^/]*)");

	public SecurityRequestWrapper(HttpServletRequest request, HashMap regList) {
		super(request);
		this.regList = regList;
	}

	public String getParameter(String name) {
		return filter(super.getParameter(name));
	}

	public String[] getParameterValues(String name) {
		return filter(super.getParameterValues(name));
	}

	public Map<String, String[]> getParameterMap() {
		// A new map is built each call: keys are unchanged and each value array is filtered
		// element by element, so the container's own map is never handed out.
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
			map.put(entry.getKey(), filter(entry.getValue()));
		}
		return map;
	}

	protected String[] filter(String[] values) {
		if (values == null) {
			return null;
		}
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = filter(values[i]);
		}
		return result;
	}

	//依次做特殊字符、XSS、SQL 过滤
	protected String filter(String value) {
		if (value == null) {
			return null;
		}
		if (isOpen("isOpenSpecialFilter")) {
			// The pattern is compiled on every call, and each match is replaced by btoQ of the
			// matched text (in the tests ';' comes back as '；'); quoteReplacement keeps any '$' or
			// '\' in that text literal.
			Matcher m = Pattern.compile((String) regList.get("rule4specialRegEx")).matcher(value);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				m.appendReplacement(sb, Matcher.quoteReplacement(SecurityCommandUtils.btoQ(m.group())));
			}
			value = m.appendTail(sb).toString();
		}
		// Parallel arrays: a match of safeless[i] is replaced by safelessresult[i], so
		// safelessresult must be at least as long as safeless.
		String[] safeless = (String[]) regList.get("safeless");
		String[] safelessresult = (String[]) regList.get("safelessresult");
		if (isOpen("isOpenXssFilter") && (safeless != null)) {
			for (int i = 0; i < safeless.length; i++) {
				String s = safeless[i];
				if ((s == null) || (s.trim().equals(""))) {
					continue;
				}
				if (s.indexOf("http") == 0) {
					if (value.toLowerCase().indexOf(s.toLowerCase()) >= 0) {
						//逐个链接检查，不合法的换成本站地址
						Matcher m = linkPattern.matcher(value);
						StringBuffer sb = new StringBuffer();
						while (m.find()) {
							m.appendReplacement(sb, Matcher.quoteReplacement(isValidUrl(value.substring(m.start())) ? m.group() : getServerPre()));
						}
						value = m.appendTail(sb).toString();
					}
					continue;
				}
				Pattern p;
				try {
					// An entry that is not a valid regex, such as "alert(", falls back to literal
					// matching; both cases ignore case.
					p = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
				} catch (PatternSyntaxException ex) {
					p = Pattern.compile(Pattern.quote(s), Pattern.CASE_INSENSITIVE);
				}
				value = p.matcher(value).replaceAll(Matcher.quoteReplacement(safelessresult[i]));
			}
		}
		String[] badStrs = (String[]) regList.get("badStrs");
		String[] badResultStrs = (String[]) regList.get("badResultStrs");
		if (isOpen("isOpenSqlFilter") && (badStrs != null)) {
			for (int i = 0; i < badStrs.length; i++) {
				// Three tries, and the first that finds a match wins: the word between whitespace
				// anywhere (all matches replaced, surrounding whitespace collapsed to one space
				// each side), else the word at the start followed by whitespace (with a leading
				// space added), else a one-character word replaced everywhere. So "1 OR 1=1" gives
				// "1 [or] 1=1", "DROP table t" gives " [drop] table t", and "a'b" gives "a[q]b",
				// while "order for" is kept. An entry of " " trims to empty and is skipped.
				String bad = badStrs[i].trim();
				if (bad.equals("")) {
					continue;
				}
				String word = Pattern.quote(bad);
				String result = Matcher.quoteReplacement(badResultStrs[i]);
				Matcher m = Pattern.compile("\\s+" + word + "\\s+", Pattern.CASE_INSENSITIVE).matcher(value);
				if (m.find()) {
					value = m.replaceAll(" " + result + " ");
				} else if ((m = Pattern.compile("^" + word + "\\s+", Pattern.CASE_INSENSITIVE).matcher(value)).find()) {
					value = m.replaceFirst(" " + result + " ");
				} else if (bad.length() == 1) {
					value = Pattern.compile(word, Pattern.CASE_INSENSITIVE).matcher(value).replaceAll(result);
				}
			}
		}
		return value;
	}

	protected boolean isOpen(String name) {
		// Only a Boolean true turns a stage on; a missing key, or the String "true", leaves it
		// off.
		return Boolean.TRUE.equals(regList.get(name));
	}

	//本请求自身的 scheme://server:port
	protected String getServerPre() {
		return getScheme() + "://" + getServerName() + ":" + getServerPort();
	}

	//以本站地址或 validUrlList 中的前缀开头的为合法链接
	protected boolean isValidUrl(String sUrl) {
		if (SecurityCommandUtils.isUrlPrefix(sUrl, getServerPre())) {
			return true;
		}
		List<String> validUrlList = (List<String>) regList.get("validUrlList");
		if (validUrlList != null) {
			for (String url : validUrlList) {
				if (SecurityCommandUtils.isUrlPrefix(sUrl, url)) {
					return true;
				}
			}
		}
		return false;
	}
}
