/*
 * Boots the real application from src/main/webapp with its web.xml, so SecurityFilter and
 * MultiCommonFilter run as configured there, and maps two test servlets onto pages under /upload.
 * A GET checks parameter cleaning by the file-based rules, and a multipart POST of an .exe checks
 * the refusal text.
 */
package com.newland.global_common.filter;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class WebXmlTest {

	//以 web.xml 启动应用，页面换成测试用的 servlet
	@Test
	public void webXmlRunsBothFilters() throws Exception {
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.addServlet(SecurityFilterTest.EchoServlet.class, "/upload/echo.jsp");
		webapp.addServlet(MultiCommonFilterTest.BodyServlet.class, "/upload/body.jsp");
		// The constructor starts the server; the finally block stops it even when an assertion
		// fails.
		FilterRunner runner = new FilterRunner(webapp);
		try {
			String res = runner.send("GET /upload/echo.jsp?q=" + URLEncoder.encode("<script>alert(1)</script> or 1=1", "UTF-8")
					+ " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
			assertTrue(res, res.contains("q=＜ｓｃｒｉｐｔ＞ａｌｅｒｔ（1)</script> ｏｒ 1=1|"));
			String body = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.exe\"\r\n\r\nMZ\r\n--XyZ--\r\n";
			res = runner.post("/upload/body.jsp", "multipart/form-data; boundary=XyZ", body);
			assertTrue(res, res.contains("alert(\"upload refused\")"));
		} finally {
			runner.stop();
		}
	}
}
