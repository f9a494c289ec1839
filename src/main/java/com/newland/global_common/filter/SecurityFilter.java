/*
 * Servlet filter that hands the downstream chain a SecurityRequestWrapper for GET and POST
 * requests whose URI ends with a configured suffix, building that wrapper from a shared map of
 * filtering rules. At init, loadConfigParams reads the include and exclude suffix patterns and
 * then calls loadRegParams, which fills regList with on/off flags, XSS and SQL pattern lists,
 * their replacement lists and a list of URL prefixes. Each setting comes from one of three
 * sources: the filter's init parameters, PropertiesUtils keys prefixed with securityfilter. when
 * paramFileName is securityscan.properties, or ConfigUtil otherwise. doFilter consults isInTheRule
 * on each request and reads the fields loaded at init, so init must complete before requests
 * arrive.
 */
package com.newland.global_common.filter;

import com.newland.global_common.util.ConfigUtil;
import com.newland.global_common.util.ExtString;
import com.newland.global_common.util.PropertiesUtils;
import com.newland.global_common.util.SecurityCommandUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SecurityFilter implements Filter {
	protected FilterConfig filterConfig; //过滤器配置
	/**
	 * Chooses the source of every setting; Boolean.valueOf gives false for a missing or non-true
	 * value, so init parameters are the default source.
	 */
	protected boolean isOpenParamFile = false;
	/**
	 * Compared case-insensitively with securityscan.properties to pick PropertiesUtils over
	 * ConfigUtil.
	 */
	protected String paramFileName = "";
	protected String extPattern; //排除的链接格式（后缀），多个链接使用|分隔
	protected String doPattern; //过滤的链接格式（后缀），多个链接使用|分隔
	/**
	 * Suffixes from doPattern with asterisks removed; a URI must end with one of them to be
	 * wrapped.
	 */
	protected List<String> patnList; //链接格式List
	/**
	 * Suffixes from extPattern; a URI ending with any of them is never wrapped, even if it also
	 * matches patnList.
	 */
	protected List<String> extPatnList;
	/**
	 * Raw untyped map passed as-is to every SecurityRequestWrapper; loadRegParams writes the three
	 * filter flags, the raw rule strings, safeless, safelessresult, badStrs, badResultStrs and
	 * validUrlList into it.
	 */
	protected HashMap regList = new HashMap();
	protected static Logger log = Logger.getLogger(SecurityFilter.class);

	public void init(FilterConfig filterConfig) throws ServletException {
		System.out.println("init SecurityFilter....");
		this.filterConfig = filterConfig; //初始化
		loadConfigParams();
	}
	
	/**
	 * Each setting is read in its own try block, so a failure in one still lets the rest load, and
	 * a failed step leaves its field at its previous value.
	 */
	protected void loadConfigParams(){
		try {
			isOpenParamFile = Boolean.valueOf(filterConfig.getInitParameter("isOpenParamFile")).booleanValue();
			System.out.println("isOpenParamFile:" + isOpenParamFile);
		} catch (Exception ex) {}
		try {

			paramFileName = filterConfig.getInitParameter("paramFileName");
			System.out.println("paramFileName:" + paramFileName);
		} catch (Exception ex) {}
		try {
			if (isOpenParamFile) {
				// A null paramFileName or any name other than securityscan.properties falls back
				// to ConfigUtil's unprefixed keys; only that exact name, ignoring case, selects
				// the securityfilter.-prefixed PropertiesUtils keys. A null property makes new
				// String throw, so extPattern keeps its prior value.
				if ((paramFileName == null) || (!paramFileName.equalsIgnoreCase("securityscan.properties"))) {
					extPattern = ConfigUtil.getValue("extPattern");
				} else
					extPattern = new String(PropertiesUtils.getProperty("securityfilter.extPattern"));
			} else {
				extPattern = filterConfig.getInitParameter("extPattern");
			}
			System.out.println("extPattern:" + extPattern);
		} catch (Exception ex) {}
		try {
			if (isOpenParamFile) {
				if ((paramFileName == null) || (!paramFileName.equalsIgnoreCase("securityscan.properties"))) {
					doPattern = ConfigUtil.getValue("doPattern");
				} else
					doPattern = new String(PropertiesUtils.getProperty("securityfilter.doPattern"));
			} else {
				doPattern = filterConfig.getInitParameter("doPattern");
			}
			System.out.println("doPattern:" + doPattern);
		} catch (Exception ex) {}
		try {
			// Asterisks are stripped before splitting, so '*.do|*.jsp' becomes '.do|.jsp' and then
			// the suffixes '.do' and '.jsp' that isInTheRule compares with String.endsWith.
			String[] doPatnArray = ExtString.split(ExtString.replace(doPattern, "*", ""), "|", "");
			if (doPatnArray != null)
				patnList = Arrays.asList(doPatnArray);
		} catch (Exception ex) {
		}
		try {
			String[] extPatnArray = ExtString.split(ExtString.replace(extPattern, "*", ""), "|", "");
			if (extPatnArray != null)
				extPatnList = Arrays.asList(extPatnArray);
		} catch (Exception ex) {
		}
		// Runs last because it reuses filterConfig and may overwrite isOpenParamFile and
		// paramFileName.
		loadRegParams();
	}
	
	protected void loadRegParams(){
		String validUrlPre = "";
		List<String> validUrlList = null;
		String[] safeless = null;
		String[] safelessresult = null;
		String[] badStrs = null;
		String[] badResultStrs = null;
		try {

			// The flag is re-read only when the init parameter is non-blank; otherwise the value
			// set by loadConfigParams stands.
			String temp = filterConfig.getInitParameter("isOpenParamFile");
			if ((temp != null) && (!temp.trim().equals("")))
			isOpenParamFile = Boolean.valueOf(temp).booleanValue();

			boolean isOpenSpecialFilter;
			boolean isOpenXssFilter;
			boolean isOpenSqlFilter;
			String rule4specialRegEx;
			String rule4XssRegEx;
			String rule4XssRegResult;
			String rule4SqlRegEx;
			String rule4SqlRegResult;
			if (isOpenParamFile) {
				paramFileName = filterConfig.getInitParameter("paramFileName");
				log.info("paramFileName:" + paramFileName);
				if ((paramFileName == null) || (!paramFileName.equalsIgnoreCase("securityscan.properties"))) {
					isOpenSpecialFilter = Boolean.valueOf(ConfigUtil.getValue("isOpenSpecialFilter")).booleanValue();
					isOpenXssFilter = Boolean.valueOf(ConfigUtil.getValue("isOpenXssFilter")).booleanValue();
					isOpenSqlFilter = Boolean.valueOf(ConfigUtil.getValue("isOpenSqlFilter")).booleanValue();
					rule4specialRegEx = ConfigUtil.getValue("rule4specialRegEx");

					rule4XssRegEx = ConfigUtil.getValue("rule4XssRegEx");
					rule4XssRegResult = ConfigUtil.getValue("rule4XssRegResult");
					rule4SqlRegEx = ConfigUtil.getValue("rule4SqlRegEx");
					rule4SqlRegResult = ConfigUtil.getValue("rule4SqlRegResult");
					validUrlPre = ConfigUtil.getValue("validUrlPre");
				} else {
					isOpenSpecialFilter = Boolean.valueOf(PropertiesUtils.getProperty("securityfilter.isOpenSpecialFilter")).booleanValue();
					isOpenXssFilter = Boolean.valueOf(PropertiesUtils.getProperty("securityfilter.isOpenXssFilter")).booleanValue();
					isOpenSqlFilter = Boolean.valueOf(PropertiesUtils.getProperty("securityfilter.isOpenSqlFilter")).booleanValue();
					rule4specialRegEx = PropertiesUtils.getProperty("securityfilter.rule4specialRegEx");

					rule4XssRegEx = PropertiesUtils.getProperty("securityfilter.rule4XssRegEx");
					rule4XssRegResult = PropertiesUtils.getProperty("securityfilter.rule4XssRegResult");
					rule4SqlRegEx = PropertiesUtils.getProperty("securityfilter.rule4SqlRegEx");
					rule4SqlRegResult = PropertiesUtils.getProperty("securityfilter.rule4SqlRegResult");
					validUrlPre = PropertiesUtils.getProperty("securityfilter.validUrlPre");
				}
			} else {
				isOpenSpecialFilter = Boolean.valueOf(filterConfig.getInitParameter("isOpenSpecialFilter")).booleanValue();
				isOpenXssFilter = Boolean.valueOf(filterConfig.getInitParameter("isOpenXssFilter")).booleanValue();
				isOpenSqlFilter = Boolean.valueOf(filterConfig.getInitParameter("isOpenSqlFilter")).booleanValue();
				rule4specialRegEx = filterConfig.getInitParameter("rule4specialRegEx");

				rule4XssRegEx = filterConfig.getInitParameter("rule4XssRegEx");
				rule4XssRegResult = filterConfig.getInitParameter("rule4XssRegResult");
				rule4SqlRegEx = filterConfig.getInitParameter("rule4SqlRegEx");
				rule4SqlRegResult = filterConfig.getInitParameter("rule4SqlRegResult");
				validUrlPre = filterConfig.getInitParameter("validUrlPre");
			}
			// These keys are written only if every read above succeeded; an exception anywhere in
			// this try block skips all later puts, so the wrapper may find some keys absent.
			regList.put("isOpenSpecialFilter", Boolean.valueOf(isOpenSpecialFilter));
			regList.put("isOpenXssFilter", Boolean.valueOf(isOpenXssFilter));
			regList.put("isOpenSqlFilter", Boolean.valueOf(isOpenSqlFilter));
			regList.put("rule4specialRegEx", rule4specialRegEx);
			regList.put("rule4XssRegEx", rule4XssRegEx);
			regList.put("rule4XssRegResult", rule4XssRegResult);
			regList.put("rule4SqlRegEx", rule4SqlRegEx);
			regList.put("rule4SqlRegResult", rule4SqlRegResult);
			regList.put("validUrlPre", validUrlPre);
			// A rule containing '||' after its first character is split on the double bar,
			// otherwise on single bars; because the test is indexOf > 0, a '||' at the very start
			// does not count.
			if (rule4XssRegEx != null) {
				if (rule4XssRegEx.indexOf("||") > 0)
					safeless = ExtString.split(rule4XssRegEx, "||", "");
				else
					safeless = ExtString.split(rule4XssRegEx, "|", "");
			}
			regList.put("safeless", safeless);
			if (rule4XssRegResult != null) {
				String[] aTemp = null;
				if (rule4XssRegResult.indexOf("||") > 0)
					aTemp = ExtString.split(rule4XssRegResult, "||", "");
				else {
					aTemp = ExtString.split(rule4XssRegResult, "|", "");
				}
				// When fewer replacements than patterns are given, the array takes the pattern
				// count and its tail keeps the patterns themselves; for patterns a|b|c and result
				// x, safelessresult is x, b, c. With at least as many replacements, it takes the
				// replacement count, so extra replacements stay unpaired.
				if ((safeless != null) && (safeless.length > aTemp.length)) {
					safelessresult = new String[safeless.length];
					for (int i = aTemp.length; i < safeless.length; i++) {
						safelessresult[i] = safeless[i];
					}
				} else {
					safelessresult = new String[aTemp.length];
				}

				for (int i = 0; i < aTemp.length; i++) {
					safelessresult[i] = aTemp[i];
				}
			}
			else if (rule4XssRegEx != null) {
				if (rule4XssRegEx.indexOf("||") > 0) {
					safelessresult = new String[safeless.length];
					for (int i = 0; i < safelessresult.length; i++) {
						safelessresult[i] = SecurityCommandUtils.btoQ("*");
					}
				} else {
					safelessresult = new String[safeless.length];
					for (int i = 0; i < safelessresult.length; i++) {
						safelessresult[i] = SecurityCommandUtils.btoQ(safeless[i]);
					}
				}
			}
			regList.put("safelessresult", safelessresult);
			// SQL rules and their replacements are always split on single bars, unlike the XSS
			// rules.
			if (rule4SqlRegEx != null) {
				badStrs = ExtString.split(rule4SqlRegEx, "|", "");
			}
			regList.put("badStrs", badStrs);
			if (rule4SqlRegResult != null) {
				String[] aTemp = null;

				aTemp = ExtString.split(rule4SqlRegResult, "|", "");
				// Same padding as the XSS lists: with patterns a|b|c and replacement x,
				// badResultStrs is x, b, c.
				if ((badStrs != null) && (badStrs.length > aTemp.length)) {
					badResultStrs = new String[badStrs.length];
					for (int i = aTemp.length; i < badStrs.length; i++) {
						badResultStrs[i] = badStrs[i];
					}
				} else {
					badResultStrs = new String[aTemp.length];
				}

				for (int i = 0; i < aTemp.length; i++) {
					badResultStrs[i] = aTemp[i];
				}
			}
			else if (rule4SqlRegEx != null) {
				badResultStrs = new String[badStrs.length];
				for (int i = 0; i < badResultStrs.length; i++) {
					badResultStrs[i] = SecurityCommandUtils.btoQ(badStrs[i]);
				}
			}
			regList.put("badResultStrs", badResultStrs);
		} catch (Exception ex) {
		}
		// Kept in a separate try so the URL prefix list is still built when rule loading failed;
		// validUrlPre is then whatever was assigned before the failure, starting from an empty
		// string.
		try {
			String[] aArray = ExtString.split(validUrlPre, "|", "");
			if (aArray != null)
				validUrlList = Arrays.asList(aArray);
			regList.put("validUrlList", validUrlList);
		} catch (Exception ex) {
		}
	}

	/**
	 * Only GET and POST requests that isInTheRule accepts are passed on inside a
	 * SecurityRequestWrapper sharing regList; every other request goes down the chain untouched.
	 * The cast means a non-HTTP request ends in a ClassCastException.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String uri = httpRequest.getRequestURI();
		String method = httpRequest.getMethod().toUpperCase();
		log.info("going on the SecurityFilter, and uri:" + uri);
		if (((method.equalsIgnoreCase("GET")) || (method.equalsIgnoreCase("POST"))) && (isInTheRule(uri))) {
			log.info("uri:" + uri + ";method:" + method);
			log.info("begin filter...");
			SecurityRequestWrapper wrapper = new SecurityRequestWrapper(httpRequest, regList);
			chain.doFilter(wrapper, response);
			log.info("end filter!");
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * Writes a GBK-encoded script that shows msg in a browser alert, then closes the writer, which
	 * ends the response body; a null msg is printed as the text null.
	 */
	public void alarm(String msg, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html;charset=gbk");
		PrintWriter pwriter = response.getWriter();
		// escape the message so it cannot break out of the script string literal
		String safeMsg = (msg == null) ? null : msg.replace("\\", "\\\\").replace("'", "\\'")
				.replace("<", "\\x3c").replace("\r", "\\r").replace("\n", "\\n");
		pwriter.println("<script>");
		pwriter.println("alert('" + safeMsg + "')");
		pwriter.println("</script>");
		pwriter.close();
	}

	/**
	 * Exclusions win: a URI ending with any trimmed, non-blank extPatnList entry returns false
	 * before patnList is checked. Otherwise it returns true on the first patnList entry the URI
	 * ends with; for patnList .do and .jsp, /a/save.do gives true and /a/logo.png gives false.
	 * With no patterns loaded it returns false.
	 */
	public boolean isInTheRule(String uri) {
		boolean isInTheRule = false;
		if ((extPatnList != null) && (extPatnList.size() > 0)) {
			for (String patn : extPatnList) {
				if ((patn == null) || (patn.trim().equals("")) || (!uri.endsWith(patn.trim())))
					continue;
				isInTheRule = false;
				return isInTheRule;
			}
		}

		if ((patnList != null) && (patnList.size() > 0)) {
			Iterator<String> patnIterator = patnList.iterator();
			while (patnIterator.hasNext()) {
				String patn = patnIterator.next();
				// Entries are neither trimmed nor blank-checked here, so an empty entry matches
				// every URI because endsWith of an empty string is true.
				if ((patn == null) || (!uri.endsWith(patn)))
					continue;
				isInTheRule = true;

				break;
			}
		}

		return isInTheRule;
	}

	/**
	 * Any exception while clearing is swallowed, so destroy never throws.
	 */
	public void destroy() {
		try {
			patnList.clear();
			patnList = null;
			extPatnList.clear();
			extPatnList = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the raw pattern string as read at init, asterisks included.
	 */
	public String getExtPattern() {
		return extPattern;
	}

	public String getDoPattern() {
		return doPattern;
	}

	public void setExtPattern(String extPattern) {
	}

	public void setDoPattern(String doPattern) {
	}

}
