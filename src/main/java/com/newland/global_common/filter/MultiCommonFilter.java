/*
 * Inspects multipart/form-data uploads on chosen URIs and rejects any whose file extension is not
 * in a configured list or whose file body is larger than a configured size. init turns filter
 * parameters and one property into a URI prefix list, page and path exclusions, upper-cased
 * allowed suffixes, a size limit and a suspend mode. doFilter passes a request straight on unless
 * its URI starts with a listed prefix, is not excluded, is multipart and names a boundary.
 * Otherwise it wraps the request in MultiReqWrapper, scans the body with checkMutiRequest, and on
 * rejection answers according to suspend_method.
 */
package com.newland.global_common.filter;

import com.newland.global_common.util.ExtString;
import com.newland.global_common.util.PropertiesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MultiCommonFilter implements Filter
{
	protected String encoding = null;
	protected FilterConfig filterConfig = null;
	private String no_filter_page = null;
	private String no_filter_path = null;
	private String accurate_type = null;
	/**
	 * -1 turns the size check off; it stays -1 when fileupload_maxsize is absent or not an
	 * integer.
	 */
	private int fileupload_maxsize = -1;
	/**
	 * Exact page names map to "", while key "*" maps to a list of substrings taken from entries
	 * that contain a star.
	 */
	private HashMap no_filter_page_map = new HashMap();
	/**
	 * Keyed by prefix length, each value a HashMap of prefixes of that length, so isNoFilter tests
	 * one substring of the URI per distinct length.
	 */
	private HashMap no_filter_path_map = new HashMap();
	/**
	 * Upper-case suffixes allowed for uploaded files; while empty, doFilter skips every check.
	 */
	private List accurate_type_list = new ArrayList();
	/**
	 * "0" writes an alert script, "1" a red message, "2" sends a redirect, and any other value
	 * writes a script that sets top.location; init defaults it to "0".
	 */
	private String suspend_method = null;
	/**
	 * Stays null when the property is missing, and then isInWhitelist is false for every URI, so
	 * no request is inspected.
	 */
	protected List<String> whitelist;
	//每个请求各自的 Content-Type 与 ReadLine 读到的行长，按线程保存
	private ThreadLocal<String> request_type = new ThreadLocal<String>();
	/**
	 * ReadLine stores the length of the line it found, CRLF included, and leaves the old value
	 * when it finds no CRLF.
	 */
	private ThreadLocal<Integer> iTempLen = new ThreadLocal<Integer>();
	protected static Logger logger = Logger.getLogger(MultiCommonFilter.class);
	public MultiCommonFilter()
	{
	}
	public void init(FilterConfig config) throws ServletException
	{  
		try
		{
			System.out.println("init MultiCommonFilter....");
			filterConfig = config;
			encoding = filterConfig.getInitParameter("encoding");
			
			try{
				String strlist = PropertiesUtils.getProperty("multiCommonfilter.white.pagelist");
				String[] whitesArray = ExtString.split(strlist.replace("*",""),"|","");
				if(null!=whitesArray){
					whitelist = Arrays.asList(whitesArray);
				}		
			}catch(Exception ex){
			}
			
			try
			{
				// getInitParameter gives null when the parameter is absent, so trim throws and the
				// field stays null.
				no_filter_page = filterConfig.getInitParameter("no_filter_page").trim();
			}
			catch (Exception ex)
			{
			}
			try
			{
				no_filter_path = filterConfig.getInitParameter("no_filter_path").trim();
			}
			catch (Exception ex)
			{
			}
			if (null != no_filter_page)
			{
				String[] no_filter_pages = ExtString.split(no_filter_page, "|", "");
				if (null != no_filter_pages)
				{
					for (int i = 0; i < no_filter_pages.length; i++)
					{
						try
						{
							String key = no_filter_pages[i].trim().toLowerCase();
							if(null!=key && key.length()!=0){
								// Only the text after the first star is kept, e.g. "*.do" stores
								// ".do", which later matches as a substring anywhere in the URI.
								if (key.indexOf("*") >= 0)
								{
									ArrayList pages = (ArrayList) no_filter_page_map.get("*");
									if (null == pages)
									{
										pages = new ArrayList();
									}
									int index = key.indexOf("*");
									key = key.substring(index + 1);
									pages.add(key);
									no_filter_page_map.put("*", pages);
								}
								else
								{
									no_filter_page_map.put(key, "");
								}
							}

						}
						catch (Exception ex)
						{
						}
					}
				}
			}
			
			if (null != no_filter_path)
			{
				String[] no_filter_pages = ExtString.split(no_filter_path, "|", "");
				if (null != no_filter_pages)
				{
					for (int i = 0; i < no_filter_pages.length; i++)
					{
						try
						{
							String key = no_filter_pages[i].trim().toLowerCase();
							if(null!=key && key.length()!=0){
								// Entries of equal length share one inner map, e.g. "/static/" and
								// "/images/" both go under key 8.
								HashMap paths = (HashMap) no_filter_path_map.get(new Integer(key.length()));
								if (null == paths)
								{
									paths = new HashMap();
								}
								paths.put(key, "");
								no_filter_path_map.put(new Integer(key.length()), paths);
							}

						}
						catch (Exception ex)
						{
						}
					}
				}
			}
				accurate_type = filterConfig.getInitParameter("accurate_type");
				if (null != accurate_type)
				{
					String[] accurate_types = ExtString.split(accurate_type, "|", "");
					if (null != accurate_types)
					{
						for (int i = 0; i < accurate_types.length; i++)
						{
							try
							{
								// Suffixes are upper-cased so they compare against the upper-cased
								// extension without regard to case.
								accurate_type_list.add(accurate_types[i].toUpperCase());
							}
							catch (Exception ex)
							{
							}
						}
					}
				}
				String sFileuploadMxsize = filterConfig.getInitParameter("fileupload_maxsize");
				try
				{
					fileupload_maxsize = Integer.parseInt(sFileuploadMxsize);
				}
				catch (Exception ex)
				{
				}
		
				// Read once here, whereas suspend_hint and redirect_url are read on each
				// rejection.
				suspend_method = filterConfig.getInitParameter("suspend_method");
				if (null == suspend_method)
				{
					suspend_method = "0";
				}
	
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void destroy()
	{
		try
		{
			whitelist.clear();
			whitelist=null;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Lower-cases the URI, then tries star substrings, then an exact page name, then each
	 * configured prefix length; e.g. "/App/Static/a.js" with path "/app/static" takes key 11 and
	 * the first 11 characters match, giving true.
	 */
	private boolean isNoFilter(String old_url)
	{
		String key = old_url.trim().toLowerCase();
		if (no_filter_page_map.isEmpty() && no_filter_path_map.isEmpty())
		{
			return false;
		}
		List pages = (List) no_filter_page_map.get("*");
		if (null != pages)
		{
			for (int i = 0; i < pages.size(); i++)
			{
				String extPageName = (String) pages.get(i);
				if (key.indexOf(extPageName) >= 0)
				{
					logger.debug("[" + old_url + "] is set no filter");
					return true;
				}
			}
		}
		if (no_filter_page_map.get(key) == null)
		{
			if (no_filter_path_map.isEmpty())
			{
				return false;
			}
			Iterator list = no_filter_path_map.keySet().iterator();
			while (list.hasNext())
			{
				int key_size = (Integer) list.next();
				// Lengths longer than the URI are skipped so substring cannot go past its end.
				if (key_size > key.length())
				{
					continue;
				}
				HashMap map = (HashMap) no_filter_path_map.get(new Integer(key_size));
				if (map.get(key.substring(0, key_size)) != null)
				{
					logger.debug("[" + old_url + "] is set no filter");
					return true;
				}
			}
			return false;
		}
		else
		{
			logger.debug("[" + old_url + "] is set no filter");
			return true;
		}
	}

	/**
	 * Sets the configured encoding only when it differs, ignoring case, from the request's; it
	 * runs before the body is read so the setting can still take effect.
	 */
	protected void convertEncoding(ServletRequest request)
	{
		if (encoding == null || encoding.equals(""))
		{
			return;
		}
		try
		{
			String characterEncoding = request.getCharacterEncoding();
			if (!encoding.equalsIgnoreCase(characterEncoding))
			{
				request.setCharacterEncoding(encoding);
			}
		}
		catch (Exception ex)
		{
		}
		return;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		try
		{
			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse res = (HttpServletResponse) response;
			String old_url = req.getRequestURI();
			logger.info("old_url:"+old_url);
			if(isInWhitelist(old_url )==false)
			{ 
				chain.doFilter(request, response);//不用过滤
				return;
			}
			logger.info("going on isMultipart....");
			if (accurate_type_list.size() == 0 || isNoFilter(old_url) == true)
			{
				chain.doFilter(request, response);
				return;
			}
			if (isMultipart(req) == false)
			{
				chain.doFilter(request, response);
				return;
			}
			// isMultipart has just stored this request's Content-Type in the ThreadLocal, so the
			// boundary belongs to the current request.
			String sSplit=extractBoundary(request_type.get());
			String sEndSplit=sSplit+"--";
			if(null==sSplit || sSplit.trim().length()==0){
				logger.error("not find split str!");
				chain.doFilter(request, response);
				return;
			}
			convertEncoding(request);
			// The wrapper is what checkMutiRequest reads and what the chain receives afterwards.
			request = new MultiReqWrapper(req);
			// True means accept; checkMutiRequest also returns true for an empty body or when
			// scanning throws.
			if (checkMutiRequest(request, sSplit, sEndSplit) == true)
			{
				chain.doFilter(request, response);
				return;
			}
			if (encoding != null)
			{
				// The content type is set before getWriter so the charset applies to the written
				// page.
				res.setContentType("text/html; charset=" + encoding);
			}
			if ("0".equals(suspend_method) || "1".equals(suspend_method))
			{
				String suspend_hint = filterConfig.getInitParameter("suspend_hint");
				if (null == suspend_hint)
				{
					suspend_hint = "you request error";
				}

				if ("0".equals(suspend_method))
				{
					StringBuffer sbResult = new StringBuffer();
					sbResult.append("<script>\r\n");
					sbResult.append("   function initPage(){").append("\r\n     alert(\"" + suspend_hint + "\");return false;").append("\r\n   }\r\n");
					sbResult.append("   window.onload=initPage;\r\n");
					sbResult.append("</script>");
					res.getWriter().write(new String(sbResult));
					return;
				}
				res.getWriter().print("<font color=red>" + suspend_hint + "</font>");
				return;
			}
			String redirect_url = filterConfig.getInitParameter("redirect_url");
			// A request to the redirect target itself is passed on rather than rejected again.
			if (null != redirect_url && old_url.toLowerCase().equals(redirect_url.toLowerCase()) == true)
			{
				chain.doFilter(request, response);
				return;
			}
			if ("2".equals(suspend_method))
			{
				logger.info("redirect to [" + redirect_url + "]");
				res.sendRedirect(redirect_url);
				return;
			}
			logger.info("top redirect to [" + redirect_url + "]");
			StringBuffer sbResult = new StringBuffer();
			sbResult.append("<script>\r\n");
			sbResult.append("   function initPage(){").append("\r\n     top.location.replace(\"" + redirect_url + "\");").append("\r\n   }").append("\r\n");
			sbResult.append("   window.onload=initPage;\r\n");
			sbResult.append("</script>");
			res.getWriter().write(new String(sbResult));
			return;
		}
		catch (IOException ex)
		{
			logger.error("", ex);
			throw ex;
		}
		catch (ServletException ex)
		{
			logger.error("", ex);
			throw ex;
		}
		
	}

	/**
	 * When both header sources are present the longer one wins, e.g. "multipart/form-data" against
	 * "multipart/form-data; boundary=x" picks the latter; on equal length getContentType is used.
	 * The ThreadLocal is set only when the result is true.
	 */
	private boolean isMultipart(HttpServletRequest request)
	{
		try
		{
			String request_type = null;
			String type1 = request.getHeader("Content-Type");
			String type2 = request.getContentType();
			if (type1 == null && type2 != null)
			{
				request_type = type2;
			}
			else if (type2 == null && type1 != null)
			{
				request_type = type1;
			}
			else if (type1 != null && type2 != null)
			{
				request_type = (type1.length() <= type2.length()) ? type2 : type1;
			}
			if ((request_type == null) || (!request_type.toLowerCase().startsWith("multipart/form-data")))
			{
				return false;
			}
			this.request_type.set(request_type);
			return true;
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	private String extractBoundary(String line)
	{
		// The last "boundary=" is used; its 9 characters are skipped. For `boundary="ab"` the
		// quotes are stripped and "--ab" is returned, the form delimiter lines take in the body.
		int index = line.lastIndexOf("boundary=");
		if (index == -1)
		{
			return null;
		}
		String boundary = line.substring(index + 9);
		if (boundary.charAt(0) == '"')
		{
			index = boundary.lastIndexOf('"');
			boundary = boundary.substring(1, index);
		}
		boundary = "--" + boundary;
		return boundary;
	}

	/**
	 * Reads the body byte by byte into an array of the declared length, or of available() when
	 * none is declared. At each CRLF it checks whether the bytes just before the CR equal the
	 * delimiter or closing delimiter. iSplitNum flips on each one, so every delimiter after the
	 * first ends the part that began after the previous one, and that part's first line is
	 * inspected for a filename.
	 */
	private boolean checkMutiRequest(ServletRequest request, String sSplit, String sEndSplit)
	{
		try
		{
			int iGetNum = request.getContentLength();
			ServletInputStream in = request.getInputStream();
			if (iGetNum <=0)
			{
				iGetNum = in.available();
			}
			if (iGetNum <=0)
			{
				return true;
			}
			logger.debug("get data size=["+iGetNum+"]");
			int iTempStart=0;
			int iTempEnd=0;
			int iRead=0;
			int iSplitNum=0;
			String sTemp="";
			int iIndex=0;
			byte[] filecontent= new byte[iGetNum];
			Vector aDataList=new Vector();
			while (iRead!=-1){
				iRead = in.read();
				if(iRead==-1){ 
					break;
				}
				
				filecontent[iTempEnd]=(byte)iRead;
				if(filecontent[iTempEnd]=='\n'){
					if(iTempEnd >0 && filecontent[iTempEnd-1]=='\r' ){
						if((iTempEnd-iTempStart+1)>=sSplit.length()){
							sTemp=new String(filecontent,iTempEnd-sSplit.length()-1,sSplit.length());
							boolean bGetData=false;
							if(sTemp.equals(sSplit)){
								iSplitNum=(iSplitNum+1)%2;
								bGetData=true;
							}else{
								sTemp =new String(filecontent,iTempEnd-sEndSplit.length()-1,sEndSplit.length());
								if(sTemp.equals(sEndSplit)){
									iSplitNum=(iSplitNum+1)%2;
									bGetData=true;
								}
							}
							if(bGetData==true){
								if(iSplitNum==0){
									int iSplitLen=sTemp.length();
									sTemp=ReadLine(filecontent,iTempStart,iGetNum);
									if(null!=sTemp){
										iIndex = sTemp.indexOf("; filename=\"");
										if(iIndex!=-1){
											logger.info("get file str =["+sTemp+"], size=["+iTempLen.get()+"]");
											iIndex+="; filename=\"".length();
											// Skips past `; filename="` and drops the last three
											// characters, the closing quote and CRLF; `C:\d\a.jpg`
											// then becomes `a.jpg` after the slash step below and
											// gives suffix "JPG".
											sTemp = sTemp.substring(iIndex,sTemp.length() - 3);
									    	sTemp=ExtString.replace(sTemp,"\\","/");
									    	iIndex=sTemp.lastIndexOf("/");
									    	if(iIndex!=-1){
									    		sTemp = sTemp.substring(iIndex + 1);	
									    	}
									    	boolean bEmptyName=(sTemp==null || "".equals(sTemp));
									    	String suffix_name = "";
									    	iIndex=sTemp.lastIndexOf("."); 
									    	if(iIndex!=-1){
									    		suffix_name = sTemp.substring(iIndex + 1).toUpperCase();	
									    	}
									    	logger.info("get file suffix =["+suffix_name+"]");
									    	// An empty filename, as sent when no file was chosen,
									    	// is accepted; a name without a dot gives suffix ""
									    	// and is accepted only if "" is in the list.
									    	if(bEmptyName==false && accurate_type_list.contains(suffix_name)==false){
									    		return false;
									    	}
									    	int[] aRec=new int[2];
									    	aRec[0]=iTempStart;
									    	// Part length from its start up to, but not counting,
									    	// the CRLF before the matched delimiter; iSplitLen
									    	// covers the "--" of a closing delimiter.
									    	aRec[1]=iTempEnd-aRec[0]-iSplitLen-1-2;
									    	aDataList.add(aRec);
										}
									}
									iSplitNum=1;
								}
								iTempStart=iTempEnd+1;
							}
						}
					}
				}
				iTempEnd++;
				// Stops once the array is full, so bytes past the declared length are not read.
				if(iTempEnd>=iGetNum){
					break;
				}
			}
			if(fileupload_maxsize!=-1){
				Enumeration eDataList=aDataList.elements();
				while(eDataList.hasMoreElements()){
					try
					{
						int[] aRec=(int[])eDataList.nextElement();
						if(null!=aRec && aRec.length==2){
							int iLen=0;
							sTemp=ReadLine(filecontent,aRec[0],iGetNum);
							iLen=iTempLen.get()+iLen;
							sTemp=ReadLine(filecontent,aRec[0]+iLen,iGetNum);
							iLen=iTempLen.get()+iLen;
							sTemp=ReadLine(filecontent,aRec[0]+iLen,iGetNum);
							iLen=iTempLen.get()+iLen;
							// The three ReadLine calls step over three lines at the start of the
							// part; the rest is taken as file size, e.g. part 500 with lines of
							// 60, 26 and 2 bytes gives 412.
							int FileLen=aRec[1]-iLen;
							logger.info("附件大小："+FileLen);
							if(FileLen > fileupload_maxsize){												
								return false;
							}
						}
					}catch(Exception ex){
					}
				}
				return true;
			}else{
				return true;
			}
		}
		catch (Exception ex)
		{
			logger.error("checkMutiRequest fail", ex);
		}
		// Any exception during scanning accepts the request.
		return true;
	}
	
	/**
	 * Returns bytes from start through the first CRLF, decoded with the platform charset; with no
	 * CRLF it returns an empty string.
	 */
	private String ReadLine(byte[] content,int start,int totalNum){
        try{
			int LineLen=0;
	        for(int i=start;i < totalNum;i++){
	            if(content[i] =='\n'){
	                if(i-1 >0 && content[i-1]=='\r'){
	                    LineLen=i-start+1;
	                    iTempLen.set(LineLen);
	                    break;
	                }
	            }
	        }
			return new String(content,start,LineLen);
        }catch(Exception e){
        	return null;
        }
    }
	
	/**
	 * Plain case-sensitive prefix match on the raw URI, unlike isNoFilter, which lower-cases.
	 */
	public boolean isInWhitelist(String uri)
	{
        boolean isInTheRule = false;
        
        try {
        	if(null != whitelist && whitelist.size()>0){
                for (String patn : whitelist) {
                    if (uri.startsWith(patn.trim())) {
                    	logger.info("url in the whitelist,  patn>" + patn.trim() + ",uri>" + uri);
                        isInTheRule = true;
                        break;
                    }
                }        		
        	}
        } catch (Exception ex) {
		}

		return isInTheRule;
		
	}
}
