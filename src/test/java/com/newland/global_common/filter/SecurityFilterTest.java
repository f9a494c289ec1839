/*
 * Runs SecurityFilter in front of EchoServlet, which prints each parameter three ways, so every
 * check proves that the parameter map, getParameter and getParameterValues all return the same
 * cleaned value. Rules come from init params built by startWithRules or from securityscan.xml and
 * securityscan.properties. The tests cover URI matching, each filter stage with its switch, and
 * the alarm output.
 */
package com.newland.global_common.filter;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class SecurityFilterTest {
	private FilterRunner runner;

	//写回每个参数：参数表的值|getParameter|getParameterValues
	public static class EchoServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			res.setCharacterEncoding("UTF-8");
			// A request carrying alarm skips the echo and lets alarm write the whole response;
			// alarmEscapesMessage uses this.
			if (req.getParameter("alarm") != null) {
				new SecurityFilter().alarm(req.getParameter("alarm"), req, res);
				return;
			}
			// The TreeMap sorts by name, so the output order is stable.
			for (Map.Entry<String, String[]> e : new TreeMap<String, String[]>(req.getParameterMap()).entrySet()) {
				String name = e.getKey();
				res.getWriter().println(name + "=" + String.join(",", e.getValue()) + "|" + req.getParameter(name) + "|"
						+ String.join(",", req.getParameterValues(name)));
			}
		}
	}

	@After
	public void stop() throws Exception {
		runner.stop();
	}

	private void start(String... params) throws Exception {
		runner = FilterRunner.start(SecurityFilter.class, EchoServlet.class, params);
	}

	private void startWithRules(String special, String xss, String sql) throws Exception {
		start("doPattern", "*.do|*.jsp", "extPattern", "*skip.do", "isOpenSpecialFilter", special, "isOpenXssFilter", xss,
				"isOpenSqlFilter", sql, "rule4specialRegEx", "[;]",
				"rule4XssRegEx", "<\\s*script\\s*>||http://||(java|vb)script:||alert(",
				"rule4XssRegResult", "[script]||http://||[js]||[alert]",
				"rule4SqlRegEx", "drop|or| |'", "rule4SqlRegResult", "[drop]|[or]| |[q]", "validUrlPre", "http://good.example");
	}

	private static String query(String... params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// Values are URL-encoded as UTF-8 so that '<', ';' and spaces survive the request
			// line.
			sb.append(i == 0 ? "" : "&").append(params[i]).append("=").append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	private String get(String uri, String... params) throws Exception {
		return runner.send("GET " + uri + "?" + query(params) + " HTTP/1.1\r\nHost: localhost:8080\r\nConnection: close\r\n\r\n");
	}

	private String post(String uri, String... params) throws Exception {
		return runner.post(uri, "application/x-www-form-urlencoded", query(params));
	}

	private static String line(String name, String value) {
		// The expected echo for a single-valued parameter is the same value in all three places.
		return name + "=" + value + "|" + value + "|" + value;
	}

	@Test
	public void cleansGetAndPostWithInitParamRules() throws Exception {
		startWithRules("true", "true", "true");
		// The special rule [;] turns ';' into '；' and the XSS rule turns "<script>" into
		// "[script]".
		assertTrue(get("/a.do", "q", "<script>x;").contains(line("q", "[script]x；")));
		assertTrue(post("/a.jsp", "q", "1 or 1=1").contains(line("q", "1 [or] 1=1")));
	}

	@Test
	public void cleansWithRulesFromXmlAndProperties() throws Exception {
		// The same input must clean identically under the XML and the properties rule files.
		String cleaned = line("q", "＜ｓｃｒｉｐｔ＞ａｌｅｒｔ（1)</script> ｏｒ 1=1");
		start("isOpenParamFile", "true", "paramFileName", "securityscan.xml");
		assertTrue(get("/upload/echo.jsp", "q", "<script>alert(1)</script> or 1=1").contains(cleaned));
		runner.stop();
		start("isOpenParamFile", "true", "paramFileName", "securityscan.properties");
		assertTrue(post("/a.do", "q", "<script>alert(1)</script> or 1=1").contains(cleaned));
	}

	@Test
	public void leavesOtherUrisAlone() throws Exception {
		startWithRules("true", "true", "true");
		// .html is not in doPattern, and /skip.do matches the extPattern *skip.do, so both pass
		// unchanged even though the second also matches *.do.
		assertTrue(get("/a.html", "q", "<script>").contains(line("q", "<script>")));
		assertTrue(get("/skip.do", "q", "<script>").contains(line("q", "<script>")));
	}

	@Test
	public void xssRules() throws Exception {
		startWithRules("false", "true", "false");
		// a: \s* and case are ignored; b: the foreign host is replaced and the path kept; c:
		// allowed by validUrlPre; d: the site's own address; e: java and vb both match; f: the
		// literal "alert(" leaves ")"; g: each link is checked separately; h: prefix text alone is
		// not enough.
		String res = get("/a.do", "a", "<SCRIPT >", "b", "go http://evil.example/x", "c", "http://good.example/x",
				"d", "http://localhost:8080/x", "e", "JavaScript:1 vbscript:2", "f", "ALERT(1)",
				"g", "http://localhost:8080/x http://evil.example/y", "h", "http://good.example.evil/x");
		assertTrue(res, res.contains(line("a", "[script]")));
		assertTrue(res, res.contains(line("b", "go http://localhost:8080/x")));
		assertTrue(res, res.contains(line("c", "http://good.example/x")));
		assertTrue(res, res.contains(line("d", "http://localhost:8080/x")));
		assertTrue(res, res.contains(line("e", "[js]1 [js]2")));
		assertTrue(res, res.contains(line("f", "[alert]1)")));
		assertTrue(res, res.contains(line("g", "http://localhost:8080/x http://localhost:8080/y")));
		assertTrue(res, res.contains(line("h", "http://localhost:8080/x")));
	}

	@Test
	public void sqlAndSpecialRulesAndSwitches() throws Exception {
		startWithRules("false", "false", "true");
		// SQL only: "order for" is kept, and "<script>;" is kept because the special and XSS
		// stages are off.
		String res = get("/a.do", "a", "1 OR 1=1", "b", "DROP table t", "c", "a'b", "d", "order for", "e", "<script>;");
		assertTrue(res, res.contains(line("a", "1 [or] 1=1")));
		assertTrue(res, res.contains(line("b", " [drop] table t")));
		assertTrue(res, res.contains(line("c", "a[q]b")));
		assertTrue(res, res.contains(line("d", "order for")));
		assertTrue(res, res.contains(line("e", "<script>;")));
		runner.stop();
		startWithRules("true", "false", "false");
		// Special only: "or" and "<script>" stay, and only ';' changes.
		res = get("/a.do", "e", "<script> or;");
		assertTrue(res, res.contains(line("e", "<script> or；")));
	}

	@Test
	public void alarmEscapesMessage() throws Exception {
		start();
		String res = get("/alarm", "alarm", "it's </script>\n");
		// Expects the quote to be backslash-escaped, '<' written as \x3c so "</script>" cannot end
		// the script block, and the newline written as \n.
		assertTrue(res, res.contains("<script>") && res.contains("alert('it\\'s \\x3c/script>\\n')"));
	}
}
