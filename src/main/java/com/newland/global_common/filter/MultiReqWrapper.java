/*
 * Buffers the whole request body in memory when the wrapper is built, so the body can be read more
 * than once. Each getInputStream call returns a new stream that starts at the first byte of the
 * same buffer.
 */
package com.newland.global_common.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class MultiReqWrapper extends HttpServletRequestWrapper {
	private byte[] body;

	//读取一次请求体，之后每次 getInputStream 都从头读取
	public MultiReqWrapper(HttpServletRequest request) throws IOException {
		super(request);
		// The original request stream is read to its end here. Code after this wrapper must read
		// the body through getInputStream, because the original stream is already used up.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = request.getInputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		body = out.toByteArray();
	}

	public ServletInputStream getInputStream() throws IOException {
		// A new ByteArrayInputStream for each call gives each caller its own read position over
		// the shared bytes.
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			public int read() throws IOException {
				return in.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return in.read(b, off, len);
			}

			public int available() throws IOException {
				return in.available();
			}

			// Finished once every buffered byte is read: a 10-byte body is finished after 10
			// single-byte reads, and an empty body is finished at once.
			public boolean isFinished() {
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
				throw new UnsupportedOperationException();
			}
		};
	}
}
