<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8" import="java.util.Map,java.io.InputStream" %><%
	for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
		for (String value : e.getValue()) {
			out.println(e.getKey() + "=" + value);
		}
	}
	String type = request.getContentType();
	if ("POST".equals(request.getMethod()) && (type != null) && type.toLowerCase().startsWith("multipart/form-data")) {
		InputStream in = request.getInputStream();
		int count = 0;
		while (in.read() != -1) {
			count++;
		}
		out.println("body bytes=" + count);
	}
%>