/*
 * A test harness that runs an embedded Jetty server with only an in-memory LocalConnector, so raw
 * HTTP request text goes in and raw response text comes back without opening a socket. start
 * builds a context with one filter on every path for REQUEST dispatch and one servlet behind it.
 * Callers must call stop when they are done.
 */
package com.newland.global_common.filter;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.BufferUtil;

//测试用：在 Jetty 的 LocalConnector 上运行一个应用，或以给定的 init-param 运行一个过滤器和其后的 servlet
public class FilterRunner {
	private Server server = new Server();
	private LocalConnector connector = new LocalConnector(server);

	public FilterRunner(ServletContextHandler context) throws Exception {
		server.addConnector(connector);
		server.setHandler(context);
		server.start();
	}

	public static FilterRunner start(Class<? extends Filter> filter, Class<? extends Servlet> servlet, String... params) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		FilterHolder holder = context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		// params are read as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			holder.setInitParameter(params[i], params[i + 1]);
		}
		context.addServlet(servlet, "/*");
		return new FilterRunner(context);
	}

	public String send(String raw) throws Exception {
		return BufferUtil.toString(connector.getResponse(BufferUtil.toBuffer(raw, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	public String post(String uri, String type, String body) throws Exception {
		// Content-Length counts UTF-8 bytes, not chars, so a non-ASCII body is framed correctly.
		return send("POST " + uri + " HTTP/1.1\r\nHost: localhost:8080\r\nConnection: close\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
	}

	public void stop() throws Exception {
		server.stop();
	}
}
