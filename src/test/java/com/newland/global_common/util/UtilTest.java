/*
 * Unit tests for the helpers: the download path whitelist, ConfigUtil lookups from the default
 * configuration and from a file named in a FilterConfig, and the URL check and main output of the
 * sample class test.
 */
package com.newland.global_common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

public class UtilTest {

	@Test
	public void whiteDownloadPath() {
		// Paths with "./" or backslashes are accepted, a ".." that climbs out is rejected, and the
		// path must start at /data/download rather than merely contain it.
		assertTrue(SecurityCommandUtils.isInWhiteDownloadPath("/data/download/a/./b.txt"));
		assertTrue(SecurityCommandUtils.isInWhiteDownloadPath("\\data\\download\\a.txt"));
		assertFalse(SecurityCommandUtils.isInWhiteDownloadPath("/data/download/../../etc/passwd"));
		assertFalse(SecurityCommandUtils.isInWhiteDownloadPath("/etc/data/download/a.txt"));
	}

	@Test
	public void configValues() {
		assertEquals("*.jsp|*.do", ConfigUtil.getValue("doPattern"));
		// A missing name gives "" rather than null, and the two-name form gives "" when either
		// name is missing, in either order.
		assertEquals("", ConfigUtil.getValue("noSuchName"));
		assertEquals("", ConfigUtil.getValue("doPattern", "noSuchName"));
		assertEquals("", ConfigUtil.getValue("noSuchName", "doPattern"));
		FilterConfig config = new FilterConfig() {
			public String getFilterName() {
				return "security";
			}

			public ServletContext getServletContext() {
				// Returns a null context, so ConfigUtil.create has to work from the paramFileName
				// init parameter alone, given as a path relative to the working directory.
				return null;
			}

			public String getInitParameter(String name) {
				return "paramFileName".equals(name) ? "src/main/resources/securityscan.xml" : null;
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(Collections.singleton("paramFileName"));
			}
		};
		ConfigUtil configUtil = ConfigUtil.create(config);
		assertEquals("true", configUtil.getConfigValue("isOpenXssFilter"));
		assertEquals("", configUtil.getConfigValue("noSuchName"));
	}

	@Test
	public void sampleUrlCheck() {
		// A static field shared with any other user of test; it is reset to null in finally.
		test.validUrlList = Arrays.asList("http://good.example");
		try {
			assertTrue(test.isValidUrl("http://good.example/x"));
			assertFalse(test.isValidUrl("http://good.example.evil/x"));
			assertFalse(test.isValidUrl("http://evil.example/x"));
		} finally {
			test.validUrlList = null;
		}
	}

	@Test
	public void sampleRunsToFilterResult() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is captured for main and restored in finally, even if main throws.
		System.setOut(new PrintStream(out));
		try {
			test.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("\nFilter result:<?xml"));
		assertFalse(out.toString().contains("xssFilter ex:"));
	}
}
