/*
 * Loads XML configuration with dom4j and serves trimmed element text from it. A static initializer
 * runs readConfig at class load, which finds securityscan.xml in the classpath root directory and
 * keeps its root element for the static getValue lookups. The FilterConfig constructor instead
 * parses the file named by the paramFileName init parameter into a per-instance root read by
 * getConfigValue, and create keeps the first such instance. Both paths write the shared sFileName.
 */
package com.newland.global_common.util;

import java.io.File;
import java.net.URI;
import java.net.URL;

import javax.servlet.FilterConfig;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConfigUtil {
    //此处使用.取得与类名相同的logger
    protected static Logger log = Logger.getLogger(ConfigUtil.class);

    private static String sConfigFileName = "securityscan.xml";
    /**
     * Holds the file last loaded by either path, or null after a null parse result.
     */
    private static String sFileName = "";

    /**
     * Root stays null until a successful read; until then the static getValue methods return empty
     * strings.
     */
    private static SAXReader xml = new SAXReader();
    private static Element root = null;

    private SAXReader xml_filter = new SAXReader();
    private Element root_filter = null;

    private static ConfigUtil instance = null;

    /**
     * Synchronized so concurrent first calls build one instance; later calls ignore their
     * filterConfig and return the first instance.
     */
    public synchronized static ConfigUtil create(FilterConfig filterConfig) {
        if (instance == null) {
            instance = new ConfigUtil(filterConfig);
        }

        return instance;
    }

    /**
     * 构造函数
     */
    public ConfigUtil() {
        ConfigUtil.readConfig();
    }

    public ConfigUtil(FilterConfig filterConfig) {
        try {
            // A missing init parameter gives null, so new File throws; the catch only prints it
            // and root_filter stays null.
            sFileName = filterConfig.getInitParameter("paramFileName");
            System.out.println("sFileName:" + sFileName);

            Document document = xml_filter.read(new File(sFileName));

            if (document == null) {
                log.fatal("\r\nERROR CODE=-2============LOAD CONFIG FILE " +
                    sConfigFileName + " FAIL,XML ParseFail!!!!============\r\n" +
                    "===================================================\r\n");
                sFileName = null;
            } else {
                root_filter = document.getRootElement();
                log.info("===============read db config file[" + sFileName +
                    "]=====================");
                System.out.println("===============read db config file[" +
                    sFileName + "]=====================");
            }
        } catch (Exception ex) {
            System.out.println("ConfigUtil:" + ex);
        }
    }

    // 读取配置文件
    static {
        // Runs once on class load, so the static getters work without any constructor call.
        ConfigUtil.readConfig();
    }

    /**
     * Returns true only when a document was parsed into root; every failure returns false and
     * keeps the previous root.
     */
    public static boolean readConfig() {
        try {
            String path = "";

            URL urlpath = null;
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            // Even with a context loader present, the path comes from the system class loader's
            // resource for the empty name.
            if (cl != null) {
                //获取classes目录所在路径
                urlpath = ClassLoader.getSystemResource("");

                if (urlpath != null) {
                    path = urlpath.toString();
                } else {
                    System.out.print("urlpath is null");
                }
            }

            System.out.println("path0:" + path);

            // 取不到路径时改用本类的类装载器
            if ((path == null) || path.equals("")) {
                // If this loader finds no resource, getPath on null throws and the method returns
                // false.
                try {
                    cl = ConfigUtil.class.getClassLoader();

                    if (cl != null) {
                        path = cl.getResource("").getPath();
                    }
                } catch (Exception ex) {
                    System.out.println("readConfig getClassLoader:" +
                        ex.getMessage());

                    return false;
                }
            }

            // A value such as file:/opt/app/classes/ loses its five-character file: prefix here,
            // leaving /opt/app/classes/.
            if (path.startsWith("file")) {
                path = path.substring(5);
            }

            System.out.println("path:" + path);

            path = ExtString.replace(path, "file:/", "/");
            path = ExtString.replace(path, "!/", "");
            // URL 中的 %20 等转义还原为文件路径
            path = new URI(path).getPath();
            System.out.println("path:" + path);
            // The directory ends with a slash, giving for example
            // /opt/app/classes/securityscan.xml.
            sFileName = path + sConfigFileName;
            System.out.println("sFileName:" + sFileName);

            boolean bResult = true;
            // SAXReader.read throws on a missing or malformed file, so those cases reach the catch
            // below rather than the null branch.
            Document document = xml.read(new File(sFileName));

            if (document == null) {
                bResult = false;
                log.fatal("\r\nERROR CODE=-2============LOAD CONFIG FILE " +
                    sConfigFileName + " FAIL,XML ParseFail!!!!============\r\n" +
                    "===================================================\r\n");
                sFileName = null;
            } else {
                root = document.getRootElement();
                log.info("===============read db config file[" + sFileName +
                    "]=====================");
                System.out.println("===============read db config file[" +
                    sFileName + "]=====================");
            }

            return bResult;
        } catch (Exception ex) {
            System.out.println("readConfig:" + ex.getMessage());

            return false;
        }
    }

    /**
     * 根据传入的[sMasterConfigItemName]和[sChildConfigItemName]取得配置文件中[value]的值，
     * 此方法目标精确到配置节点
     * @param sMasterConfigItemName 配置节点名称1
     * @param sChildConfigItemName 配置节点名称2
     * @return 取得字串，未找到时返回空串
     */
    public static String getValue(String sMasterConfigItemName,
        String sChildConfigItemName) {
        // Each name selects the first child element with that name; for
        // <db><port>9002</port></db>, getValue("db", "port") returns 9002, and a missing level
        // leaves the empty string.
        String sResult = "";

        if (root != null) {
            Element element = root.element(sMasterConfigItemName);
            if (element != null) {
                Element sub_element = element.element(sChildConfigItemName);
                if (sub_element != null) {
                    sResult = sub_element.getTextTrim();
                }
            }
        }

        return sResult;
    }

    /**
     * 取得根节点下指定节点的文本
     *  例如
     *  <PORT>9002</PORT>
     *  会取得{9002}
     * @return sResult 节点文本，未找到时返回空串
     */
    public static String getValue(String sConfigItemName) {
        Element element = null;
        String sResult = "";

        if (root != null) {
            element = root.element(sConfigItemName);

            if (element != null) {
                sResult = element.getTextTrim();
            }
        }

        return sResult;
    }

    /**
     * 从过滤器参数指定的配置文件中取得节点文本
     * @param sConfigItemName 配置节点名称
     * @return String sResult
     */
    public String getConfigValue(String sConfigItemName) {
        Element element = null;
        String sResult = "";

        // Uses this instance's filter file and never the shared root, so this lookup and the
        // static getValue can return different text for the same name.
        if (root_filter != null) {
            element = root_filter.element(sConfigItemName);

            if (element != null) {
                sResult = element.getTextTrim();
            }
        }

        return sResult;
    }
}
