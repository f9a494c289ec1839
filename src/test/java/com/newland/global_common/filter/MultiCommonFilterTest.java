/*
 * Runs MultiCommonFilter in front of BodyServlet. Allowed multipart uploads must reach the servlet
 * unchanged, while a disallowed extension or size must be answered by the filter itself in each of
 * four suspend methods. The init params set the allowed types, a 10-byte limit, and exempt pages
 * and paths.
 */
package com.newland.global_common.filter;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class MultiCommonFilterTest {
	private static final String TYPE = "multipart/form-data; boundary=XyZ";
	private FilterRunner runner;

	//读出整个请求体，写回其字节数与内容
	public static class BodyServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = req.getInputStream();
			// The servlet reads the body byte by byte, so the count shows exactly what was left
			// after the filter had inspected the body.
			for (int b = in.read(); b != -1; b = in.read()) {
				out.write(b);
			}
			res.getWriter().print("bytes=" + out.size() + "\n" + out.toString("UTF-8"));
		}
	}

	@After
	public void stop() throws Exception {
		runner.stop();
	}

	private void start(String suspendMethod) throws Exception {
		// "TXT|jpg" still lets a.txt through, so type matching ignores case; no_filter_page holds
		// an exact page and a "*open.jsp" suffix pattern, and no_filter_path holds a directory
		// prefix.
		runner = FilterRunner.start(MultiCommonFilter.class, BodyServlet.class, "encoding", "UTF-8", "accurate_type", "TXT|jpg",
				"fileupload_maxsize", "10", "suspend_method", suspendMethod, "suspend_hint", "refused",
				"no_filter_page", "/upload/free.jsp|*open.jsp", "no_filter_path", "/upload/open/", "redirect_url", "/denied.jsp");
	}

	private static String file(String filename, String content) {
		return "Content-Disposition: form-data; name=\"f\"; filename=\"" + filename + "\"\r\nContent-Type: text/plain\r\n\r\n" + content;
	}

	private static String body(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append("--XyZ\r\n").append(part).append("\r\n");
		}
		return sb.append("--XyZ--\r\n").toString();
	}

	private boolean passed(String uri, String body) throws Exception {
		// Compares against body.length(), a char count, which equals the byte count only because
		// these bodies are ASCII.
		return runner.post(uri, TYPE, body).endsWith("bytes=" + body.length() + "\n" + body);
	}

	@Test
	public void passesAllowedUploadWithBodyIntact() throws Exception {
		start("0");
		assertTrue(passed("/upload/a.jsp", body("Content-Disposition: form-data; name=\"t\"\r\n\r\nhi", file("C:\\docs\\a.txt", "hello"))));
		// A part with an empty filename ahead of a valid file does not cause a refusal.
		assertTrue(passed("/upload/a.jsp", body(file("", ""), file("a.txt", "hello"))));
	}

	@Test
	public void answersRefusedTypeAndSizeInEachSuspendMethod() throws Exception {
		// Indexed by suspend_method 0 to 3: a script alert, red font text, a redirect whose
		// Location is made absolute from the Host header, and a script top.location.replace.
		String[] answers = { "alert(\"refused\")", "<font color=red>refused</font>", "Location: http://localhost:8080/denied.jsp",
				"top.location.replace(\"/denied.jsp\")" };
		for (int i = 0; i < answers.length; i++) {
			start(String.valueOf(i));
			// The three bad bodies are a disallowed extension, 11 bytes against a 10-byte limit,
			// and a bad file after an empty part.
			for (String body : new String[] { body(file("a.exe", "x")), body(file("a.txt", "12345678901")), body(file("", ""), file("a.exe", "x")) }) {
				String res = runner.post("/upload/a.jsp", TYPE, body);
				assertTrue(res, res.contains(answers[i]) && !res.contains("bytes="));
			}
			runner.stop();
		}
	}

	@Test
	public void sizeLimitCountsFileBytesOnly() throws Exception {
		start("1");
		// The limit counts file content only and applies per file: a long name with 10 content
		// bytes passes, two 10-byte files pass, and one 11-byte file is refused even next to a
		// 1-byte file.
		assertTrue(passed("/upload/a.jsp", body(file("a-very-long-file-name.txt", "1234567890"))));
		assertTrue(passed("/upload/a.jsp", body(file("b.jpg", "1234567890"), file("a.txt", "1234567890"))));
		assertTrue(runner.post("/upload/a.jsp", TYPE, body(file("b.jpg", "12345678901"), file("a.txt", "1"))).contains("refused"));
		assertTrue(runner.post("/upload/a.jsp", TYPE, body(file("a-very-long-file-name.txt", "12345678901"))).contains("refused"));
	}

	@Test
	public void passesOtherPagesAndRequests() throws Exception {
		start("1");
		String bad = body(file("a.exe", "x"));
		assertTrue(passed("/other/a.jsp", bad));
		// A non-multipart content type passes untouched, even on a filtered page.
		assertTrue(runner.post("/upload/a.jsp", "text/plain", bad).endsWith("bytes=" + bad.length() + "\n" + bad));
		assertTrue(passed("/upload/free.jsp", bad));
		assertTrue(passed("/upload/x/open.jsp", bad));
		assertTrue(passed("/upload/open/a.jsp", bad));
	}
}
