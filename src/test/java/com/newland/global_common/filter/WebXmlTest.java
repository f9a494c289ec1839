package com.newland.global_common.filter;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class WebXmlTest {

	//以 web.xml 启动应用，页面换成测试用的 servlet
	@Test
	public void webXmlRunsBothFilters() throws Exception {
		Server server = new Server();
		LocalConnector connector = new LocalConnector(server);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.addServlet(SecurityFilterTest.EchoServlet.class, "/upload/echo.jsp");
		webapp.addServlet(MultiCommonFilterTest.BodyServlet.class, "/upload/body.jsp");
		server.setHandler(webapp);
		server.start();
		try {
			String res = BufferUtil.toString(connector.getResponse(BufferUtil.toBuffer("GET /upload/echo.jsp?q="
					+ URLEncoder.encode("<script>alert(1)</script> or 1=1", "UTF-8") + " HTTP/1.1\r\nHost: localhost\r\n\r\n")),
					StandardCharsets.UTF_8);
			assertTrue(res, res.contains("q=＜ｓｃｒｉｐｔ＞ａｌｅｒｔ（1)</script> ｏｒ 1=1|"));
			String body = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.exe\"\r\n\r\nMZ\r\n--XyZ--\r\n";
			res = connector.getResponse("POST /upload/body.jsp HTTP/1.1\r\nHost: localhost\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
					+ "Content-Length: " + body.length() + "\r\n\r\n" + body);
			assertTrue(res, res.contains("alert(\"upload refused\")"));
		} finally {
			server.stop();
		}
	}
}
