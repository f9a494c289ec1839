/*
 * Checks file paths and URLs against allowed prefixes and turns ASCII text into fullwidth
 * characters. The download whitelist comes from the multiCommonfilter.white.download.pathlist
 * property, loaded in a static block and retried on demand while it is still null.
 */
package com.newland.global_common.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class SecurityCommandUtils {
	/**
	 * Null until init reads a non-empty property; every * is removed from it, so entries act as
	 * plain prefixes.
	 */
	private  static  List<String> whitelist  = null;
	
	//此处使用.取得与类名相同的logger
	protected static Logger log = Logger.getLogger(SecurityCommandUtils.class);
	
	static {
		try {
			init();
		} catch (Exception e) {
			log.error("初始化配置失败", e);
		}
    }
	
	private static void init() throws Exception{
		String strlist = PropertiesUtils.getProperty("multiCommonfilter.white.download.pathlist");
		if(strlist ==null || strlist.equals("")){
			log.error("加载 PropertiesUtils工具类失败");
			throw new Exception("加载 PropertiesUtils工具类失败");						
		}else{			
			strlist = ExtString.replace(strlist,"*","");
			String[] whitesArray = ExtString.split(strlist,"|","");
			
			if (whitesArray != null){
				whitelist = Arrays.asList(whitesArray);
			}
		}
	}
	
	//检查白名单路径
	public static boolean isInWhiteDownloadPath(String filepath) {
		boolean isInTheRule = false;// 默认不在白名单路径下
		try {
			// Slashes are unified and . and .. resolved first, so /data/../etc becomes /etc and
			// fails a /data entry; a null path is caught and gives false.
			filepath = filepath.replaceAll("\\\\", "/");
			filepath = normalizePath(filepath);
			if(whitelist == null){
				try {
					init();
				} catch (Exception e) {
					log.error(e.getMessage());
				}
			}
			
			if ((whitelist == null) || (whitelist.size() <= 0)) {
				return isInTheRule;
			}
			Iterator<String> iterator = whitelist.iterator();
			while (iterator.hasNext()) {
				String patn = iterator.next();
				if (filepath.indexOf(patn) == 0) {
					isInTheRule = true;
					break;
				}
			}
		} catch (Exception ex) {
			log.error(ex);
		}
		return isInTheRule;
	}
	
	//解析路径中的 . 与 .. 段
	private static String normalizePath(String path) {
		// For /a/b/../c/./d/ the leading slash is kept, .. pops b, and the trailing slash is
		// restored, giving /a/c/d/.
		int lead = 0;
		while (lead < path.length() && path.charAt(lead) == '/') {
			lead++;
		}
		LinkedList<String> parts = new LinkedList<String>();
		for (String seg : path.substring(lead).split("/")) {
			if (seg.length() == 0 || seg.equals(".")) {
				continue;
			}
			if (seg.equals("..")) {
				// A .. with nothing to pop, or after another .., is kept, so ../x stays ../x.
				if (!parts.isEmpty() && !parts.getLast().equals("..")) {
					parts.removeLast();
				} else {
					parts.addLast(seg);
				}
				continue;
			}
			parts.addLast(seg);
		}
		StringBuilder sb = new StringBuilder(path.substring(0, lead));
		Iterator<String> it = parts.iterator();
		while (it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append('/');
			}
		}
		if (path.endsWith("/") && !parts.isEmpty()) {
			sb.append('/');
		}
		return sb.toString();
	}
	
	/**
	 * Space becomes U+3000 and each other char below 127 shifts by 65248 into the fullwidth block,
	 * so a (97) becomes 65345, fullwidth a; a null input returns the empty string.
	 */
	public static String btoQ(String input) {
		try {			
			char[] c = input.toCharArray();
			for (int i = 0; i < c.length; i++) {
				if (c[i] == 32) {// 半角空格
					c[i] = 12288;
				}
				// 非空格字符
				else if (c[i] < 127) {
					c[i] = (char) (c[i] + 65248);
				}
			}
			return new String(c);
		} catch (Exception e) {
			return "";
		}
	}

	//sUrl 以 url 开头，且主机名（含端口）在 url 处已结束，如 http://a.com 不算 http://a.com.cn 的前缀
	public static boolean isUrlPrefix(String sUrl, String url) {
		if ((url == null) || url.trim().equals("") || !sUrl.startsWith(url)) {
			return false;
		}
		return (sUrl.length() == url.length()) || !isHostChar(url.charAt(url.length() - 1)) || !isHostChar(sUrl.charAt(url.length()));
	}

	private static boolean isHostChar(char c) {
		return Character.isLetterOrDigit(c) || (c == '.') || (c == '-');
	}


}
