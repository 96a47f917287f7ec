/*
 * Helpers for the manage web pages: they forward requests to the service context's request action
 * manager with shared page attributes, fill the attributes of the main template page, and write
 * no-cache text and JSON responses. Session state is shared through the attribute-name constants
 * below: reloadSessionFromCookie stores the user, permissions, menu, role name and client host
 * under them, and getLoginManageUser, getLoginUserPermissions, getLoginClientHost and
 * hasPermission read them back. Cookie values and login tickets are encrypted with the key named
 * "KEY_NAME_COMMOM" from the key manager, so what storeCookie and createVtocken produce is what
 * getCookieValue and reloadSessionFromCookie can decrypt. The rest turns request parameters into
 * pagination and order-by values and builds localized script text for client-side widgets.
 */
package com.brasavo.carpark.web;

import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.language.LanguageMap;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.ClientHost;
import com.brasavo.carpark.vo.LeftMenuVo;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.Key;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.ibatis.session.SqlSession;

public class WebUtil {

    /**
     * Session attribute names. reloadSessionFromCookie writes all five and the getters in this
     * class read them back, so renaming one here changes both ends together, but any template or
     * other code reading the literal string would lose it.
     */
    public static final String MANAGE_USER_LOGIN_ATTR = "WEB_MANAGE_USER";
    public static final String MANAGE_USER_PERMISSIONS = "MANAGE_USER_PERMISSIONS";
    public static final String MANAGE_USER_LEFT_MENU = "MANAGE_USER_LEFT_MENU";
    public static final String MANAGE_USER_ROLE_NAME = "MANAGE_USER_ROLE_NAME";
    public static final String MANAGE_CLIENT_LOGIN_HOST = "MANAGE_CLIENT_LOGIN_HOST";
    public static final String TEMPLATE_PAGE_SUFFIX = ".html";
    public static final String WEB_CHARSET = "UTF-8";
    /**
     * Cookie names. COOKIE_KEY_SUCCESS_LOGIN_USER is the last source reloadSessionFromCookie tries
     * for a user code; it reads it through getCookieValue, so the value must have been written by
     * storeCookie with the same key.
     */
    public static final String COOKIE_KEY_LAST_LOSTIN = "lafsdfsfqw001213";
    public static final String COOKIE_KEY_SUCCESS_LOGIN_USER = "jlmmhgjslpeurj89";
    /**
     * Process-wide cache of the computed logo width and left margin used by showMainContent. Zero
     * means not yet computed, so if the computed margin itself comes out as 0 the image is read
     * again on every page render.
     */
    public static int webLogoWidth = 0;
    public static int webLogoMarginLeft = 0;

    /**
     * Every page rendered through here can read "language" and "plateMinCharLength" (the minimum
     * plate length as a String) before the action manager processes the path.
     */
    public static void dispath(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setAttribute("language", LanguageMap.getInstance());
        request.setAttribute("plateMinCharLength", String.valueOf(ServiceUtil.getServiceContext().getMinPlateCharLength()));
        ServiceUtil.getServiceContext().getRequestActionManager().process(path, request, response);
    }

    public static void dispathTemplatePage(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The suffix is added only when absent, so "main" and "main.html" both resolve to
        // "/manage/template/main.html".
        if (!path.endsWith(TEMPLATE_PAGE_SUFFIX)) {
            path = path + TEMPLATE_PAGE_SUFFIX;
        }
        dispath("/manage/template/" + path, request, response);
    }

    /**
     * For content page "user" this renders main with content "/manage/template/user.html" and head
     * "/manage/template/userHead.html"; a null or empty name renders main with empty head and
     * content.
     */
    public static void showMainContentWithHead(String titile, String contentPageName,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (contentPageName == null || contentPageName.length() == 0) {
            showMainContent(titile, null, null, request, response);
        } else {
            String contentPath = "/manage/template/" + contentPageName + TEMPLATE_PAGE_SUFFIX;
            String headPath = "/manage/template/" + contentPageName + "Head" + TEMPLATE_PAGE_SUFFIX;
            showMainContent(titile, headPath, contentPath, request, response);
        }
    }

    /**
     * Returns the direct peer address from the container; no proxy headers are consulted.
     */
    public static String getRemoteAddress(HttpServletRequest request) {

        String ip = request.getRemoteAddr();
        return ip;
    }

    /**
     * Fills every attribute the main template needs and then renders main.html through
     * dispathTemplatePage. Null head, content and title become empty strings so the template
     * always receives a String.
     */
    public static void showMainContent(String titile, String headPath, String contentPath,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (headPath == null) {
            headPath = "";        //模板页的header.html文件
        }
        request.setAttribute("content_head", headPath);
        if (contentPath == null) {
            contentPath = "";     //模板页的body.html文件
        }
        request.setAttribute("content_page", contentPath);
        if (titile == null) {
            titile = "";
        }
        //显示logo
        int imageWith = 24, imageHeight = 24, imageMarginLeft = 16;
        //从皮肤中获取logo文件的大小和位置
        if (WebUtil.webLogoWidth == 0 || WebUtil.webLogoMarginLeft == 0) {
            //第一次计算logo的相关参数
            try {
                StringBuilder exten = new StringBuilder();
                // obtainImageInput may return null when the skin has no logo; in that case the
                // defaults of 24 wide and 16 margin are cached below.
                InputStream logoInput = CarparkGuiSkinUtil.getCarparkGuiSkin().obtainImageInput("logo", exten);
                if (logoInput != null) {
                    BufferedImage image;
                    // The stream is closed in finally even when ImageIO.read throws. ImageIO.read
                    // returns null for an unrecognized format, which also leaves the defaults.
                    try {
                        image = ImageIO.read(logoInput);
                    } finally {
                        logoInput.close();
                    }
                    if (image != null) {
                        int logoWidth = image.getWidth();
                        int logoHeight = image.getHeight();
                        // Wide logos borrow room from the left margin at a fixed height of 24.
                        // Example: a 48x24 logo scales to 48*24/24 = 48, overflow 24 exceeds 16,
                        // so width becomes 40 and margin 0. A 30x24 logo scales to 30, overflow 6,
                        // so width 30 and margin 10. Square or narrower logos keep 24 and 16.
                        if (logoWidth != logoHeight) {
                            //调整logo的长度
                            int scaledWidth = (logoWidth * imageHeight / logoHeight);
                            if (scaledWidth > imageWith) {
                                int overflow = scaledWidth - imageWith;
                                if (overflow > imageMarginLeft) {
                                    imageWith += imageMarginLeft;
                                    imageMarginLeft = 0;
                                } else {
                                    imageWith += overflow;
                                    imageMarginLeft -= overflow;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
            // Any exception while reading the logo is swallowed, and these assignments sit outside
            // the try, so the current values (defaults if nothing was computed) are cached either
            // way.
            WebUtil.webLogoWidth = imageWith;
            WebUtil.webLogoMarginLeft = imageMarginLeft;
        }
        // Height is always 24; only width and margin come from the shared cache.
        request.setAttribute("webLogoWidth", String.valueOf(WebUtil.webLogoWidth));
        request.setAttribute("webLogoHeight", String.valueOf(imageHeight));
        request.setAttribute("webLogoMaginLeft", String.valueOf(WebUtil.webLogoMarginLeft));

        request.setAttribute("content_title", titile);
        request.setAttribute("logoImagePath", request.getContextPath() + "/getSystemImage.action?name=logo");
        // "allowMidifyPwd" is set only when host_use is not 1; when it is 1 the attribute is
        // absent, not "0".
        if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() != 1) {
            //在岗亭端登陆不允许修改密码
            request.setAttribute("allowMidifyPwd", "1");
        }
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        request.setAttribute("copyright", "Copyright \u00a9 " + year + " "
                + CarparkGuiSkinUtil.getCarparkGuiSkin().getCopyrightCompany() + " . All Rights Reserved");
        
        // Skin values take precedence; a null or empty skin value falls back to the localized
        // text.
        String systemName = CarparkGuiSkinUtil.getCarparkGuiSkin().getSystemName();
        if (systemName == null || systemName.length() == 0) {
            systemName = L.get("titleSystemName");
        }
        request.setAttribute("systemName", systemName);

        request.setAttribute("carpark_version", ServiceUtil.getServiceContext().getVersion());
        // Same fallback rule as systemName: empty skin brand text uses the "webBrandtext"
        // translation.
        String brandText = CarparkGuiSkinUtil.getCarparkGuiSkin().getManageBrandtext();
        if (brandText == null || brandText.length() == 0) {
            brandText = L.get("webBrandtext");
        }
        request.setAttribute("manageBrandtext", brandText);

        //輸出軟件試用版或過期提示
        if (ServiceUtil.isZvalid()) {
            // The expiry tip needs all of: isZvalid true, a non-null remaining-days value below
            // 30, an existing session and no "ajax" parameter.
            Integer remainDays = ServiceUtil.getSoftRemainDays();
            HttpSession session = request.getSession(false);
            if (remainDays != null && remainDays < 30 && session != null) {
                String ajax = request.getParameter("ajax");
                if (ajax == null) {
                    String sessionKey = "tipSoftDeadLineInfo";
                    Integer lastRemainDays = (Integer) session.getAttribute(sessionKey);
                    // The session remembers the last day count it tipped about, so the tip appears
                    // once per distinct value in a session: shown at 12, hidden on later pages
                    // while still 12, shown again at 11. Zero days uses trialVersionTip4, other
                    // counts trialVersionTip2 with the number.
                    if (lastRemainDays == null || lastRemainDays.intValue() != remainDays.intValue()) {
                        String tipMsg = (remainDays == 0 ? L.get("trialVersionTip4") : L.get("trialVersionTip2", remainDays.toString()))
                                + ". <br>" + L.get("softwareExpiredTip4");
                        request.setAttribute("needTipSoftDeadLineInfo", tipMsg);
                        session.setAttribute(sessionKey, remainDays);
                    }
                }
            }
        }

        // Renders "/manage/template/main.html" with all the attributes set above.
        dispathTemplatePage("main", request, response);
    }

    /**
     * 取得当前用户的操作pc机号
     *
     * @param request
     * @return
     */
    public static String getOpHostNo(HttpServletRequest request) {
        // Prefers the host number of the session's client host when non-empty; otherwise falls
        // back to the service context's local host number.
        ClientHost host = getLoginClientHost(request);
        if (host != null && host.getHostNo() != null && host.getHostNo().length() > 0) {
            return host.getHostNo();
        }
        return ServiceUtil.getServiceContext().getLocalHostNo();
    }

    /**
     * 登陆到卡夹的班次号
     *
     * @param request
     * @return
     */
    public static String getOpDutyNo(HttpServletRequest request) {
        // Null when the session holds no client host; otherwise the duty number it carries, which
        // may itself be null.
        ClientHost host = getLoginClientHost(request);
        if (host != null) {
            return host.getDutyNo();
        }
        return null;
    }

    public static ClientHost getLoginClientHost(HttpServletRequest request) {
        // getSession(false) means reading never creates a session; an attribute of another type is
        // treated as absent.
        HttpSession session = request.getSession(false);
        if (session != null) {
            Object obj = session.getAttribute(MANAGE_CLIENT_LOGIN_HOST);
            if (obj != null && obj instanceof ClientHost) {
                return (ClientHost) obj;
            }
        }
        return null;
    }

    public static CarparkUser getLoginManageUser(HttpServletRequest request) {
        // Null when there is no session or no user attribute; the value is cast directly to
        // CarparkUser.
        HttpSession session = request.getSession(false);
        if (session != null) {
            return (CarparkUser) session.getAttribute(MANAGE_USER_LOGIN_ATTR);
        }
        return null;
    }

    /**
     * The permissions of the logged-in manage user, as stored in the session at login; null when
     * there is no session.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getLoginUserPermissions(HttpServletRequest request) {
        // Returns the set stored by reloadSessionFromCookie, or null if it was never stored.
        HttpSession session = request.getSession(false);
        if (session != null) {
            return (Set<String>) session.getAttribute(MANAGE_USER_PERMISSIONS);
        }
        return null;
    }

    /**
     * These three wrappers differ only in the content type passed to printFinshResponse.
     */
    public static void printFinshHtml(HttpServletResponse response, String html) {
        printFinshResponse(response, html, "text/html");
    }

    public static void printFinshText(HttpServletResponse response, String text) {
        printFinshResponse(response, text, "text/plain");
    }

    public static void printFinshJson(HttpServletResponse response, String json) {
        printFinshResponse(response, json, "application/json");
    }

    /**
     * Delegates path extraction to the request action manager so it matches how dispath resolves
     * paths.
     */
    public static String getRequestPath(HttpServletRequest request) {
        return ServiceUtil.getServiceContext().getRequestActionManager().getRequestPath(request);
    }
    
    /**
     * Writes the opType/msg JSON without a data entry.
     */
    public static void printFinshJson(int opType, String msg, HttpServletResponse response){
        printFinshJson(opType, msg,null,response);
    }
    
    public static String getPrintFinshJsonString(int opType, String msg){
        return getPrintFinshJsonString(opType, msg, null);
    }
    
    /**
     * Builds a map with opType as a String, adding msg and data only when non-null. Example: (0,
     * "ok") yields the keys opType "0" and msg "ok"; HashMap gives no fixed key order.
     */
    public static String getPrintFinshJsonString(int opType, String msg, Object data){
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("opType", String.valueOf(opType));
        if (msg != null) {
            resultMap.put("msg", msg);
        }
        if (data != null) {
            resultMap.put("data", data);
        }
        return GsonBuilder.create().toJson(resultMap);
    }
    
    /**
     * Same map as getPrintFinshJsonString, written straight to the response as application/json.
     */
    public static void printFinshJson(int opType, String msg, Object data, HttpServletResponse response) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("opType", String.valueOf(opType));
        if (msg != null) {
            resultMap.put("msg", msg);
        }
        if (data != null) {
            resultMap.put("data", data);
        }
        printFinshJson(response, GsonBuilder.create().toJson(resultMap));
    }

     /**
      * Sets UTF-8, the given content type and three no-cache headers, then writes the message and
      * closes the writer, which completes the response, so it can be called only once per
      * response. Any failure is logged as a warning and not rethrown.
      */
     public static void printFinshResponse(HttpServletResponse response, String message,String ContentType) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType(ContentType);
            response.setHeader("Pragma", "No-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setDateHeader("Expires", 0);
            PrintWriter writer = response.getWriter();
            try {
                writer.write(message);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } catch (Exception ex) {
            ServiceLog.getLog().warn(ex.getMessage(),ex);
        }
    }
    /**
     * 获取请求 中的指定cookie
     * @param request
     * @param cookieKey
     * @return
     */
    public static String getCookieValue(HttpServletRequest request, String cookieKey) {
        // Uses the first cookie whose name matches. An empty value is returned as is without
        // decryption; any other value is decrypted with the shared key. A null key name, no
        // cookies, no match or a decryption failure all return null, so callers cannot tell a bad
        // value from an absent one.
        try {
            if (cookieKey == null) {
                return null;
            }
            Cookie[] cookies = request.getCookies();
            if (cookies == null) {
                return null;
            }
            for (int i = 0; i < cookies.length; i++) {
                Cookie cookie = cookies[i];
                String name = cookie.getName();
                String value = cookie.getValue();
                if (cookieKey.equals(name)) {
                    if (value == null || value.length() == 0) {
                        return value;
                    }
                    // Same key name as storeCookie uses to encrypt, so only values written there
                    // decrypt here.
                    Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
                    return CryptoUtil.decrypt(value, WEB_CHARSET, key, key.getAlgorithm());
                }
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     *
     * @param response
     * @param cookieid
     * @param value
     * @param seconds Cookie有效时间单位为秒 如果参数为null则默认8760小时
     */
    public static void storeCookie(HttpServletResponse response, String cookieid,
            String value, Integer seconds, String domain, String path) {
        // Mirror of getCookieValue: non-empty values are encrypted with the shared key, while null
        // becomes an empty string and an empty string is stored as is.
        try {
            String cookievalue;
            if (value != null && value.length() > 0) {
                Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
                cookievalue = CryptoUtil.encrypt(value, WEB_CHARSET, key, key.getAlgorithm());
            } else {
                cookievalue = value;
                if (cookievalue == null) {
                    cookievalue = "";
                }
            }
            Cookie cookie = new Cookie(cookieid, cookievalue);
            if (seconds == null) {
                // The default 8760 hours is 365 days, or 31,536,000 seconds. Per the servlet
                // Cookie API, passing 0 asks the browser to delete the cookie and a negative value
                // makes it a session cookie.
                cookie.setMaxAge((int) TimeUnit.HOURS.toSeconds(8760));
            } else {
                cookie.setMaxAge(seconds);
            }
            if (domain != null) {
                cookie.setDomain(domain);
            }
            if (path != null) {
                cookie.setPath(path);
            }
            // Any exception, including a failure to encrypt, is swallowed, and no cookie is added.
            response.addCookie(cookie);
        } catch (Exception ex) {
        }
    }



    /**
     * 当前已考虑硬件锁
     * @param roleNo
     * @return
     */
    public static Set<String> getWebPermission(String roleNo) {
        //赋权权限
        Set<String> permissionSet = getWebPermissionx(roleNo);

        //管理端网络硬件锁
        int hostUse = ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use();
        // With host_use 2 or 3 the role's set is returned unchanged; for any other value every
        // path listed in the web context's write-permission paths is dropped. Example: role set
        // {a, b} with write paths {b} yields {a}.
        boolean isHostLockManage = (hostUse == 2 || hostUse == 3);

        if (isHostLockManage) {
            return permissionSet;
        } else {
            // The filtering builds a new set rather than removing from the role's set.
            Set<String> newSet = new HashSet<String>();
            for (String permission : permissionSet) {
                if (!ServiceUtil.getServiceContext().getWebContext().getWritePermissionPaths().contains(permission)) {
                    newSet.add(permission);
                }
            }
            return newSet;
        }

    }

    /**
     * 返回照片地址
     *
     * @param contextPath
     * @param picPath
     * @param hostNo
     * @param showNopic 为true，如果无照片地址，则显示无图片
     * @return
     * @throws Exception
     */
    public static String getPicUri(String contextPath, String picPath, String hostNo, boolean showNopic)
            throws Exception {
        // An empty path returns the input (null or "") unchanged when showNopic is false; when it
        // is true, "nopic" is used as the path.
        if (picPath == null || picPath.length() == 0) {
            if (showNopic) {
                picPath = "nopic";
            } else {
                return picPath;
            }

        }
        // The path and host number are UTF-8 bytes passed through BytesTool.compressBytes into the
        // p and t query parameters; the result is appended without URL encoding.
        String picUrl = contextPath + "/manage/obtainRecordPic.action"
                + "?p=" + BytesTool.compressBytes(picPath.getBytes("UTF-8"));

        if (hostNo != null && hostNo.length() > 0) {
            picUrl = picUrl + "&t=" + BytesTool.compressBytes(hostNo.getBytes("UTF-8"));
        }

        return picUrl;
    }

    /**
     * A null or empty role gives an immutable empty set. Role "1" gets getAllPermison(1); any
     * other role reads its permission rows for the current carpark and project and passes them
     * through getValidPermission(list, 1).
     */
    private static Set<String> getWebPermissionx(String roleNo) {
        if (roleNo == null || roleNo.length() == 0) {
            return Collections.emptySet();
        }
        if ("1".equals(roleNo)) {
            //超级用户即有全部权限
            return ServiceUtil.getServiceContext().getPermissionManager().getAllPermison(1);
        } else {
            Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            // Rows are matched by role_no, carpark_id and project_id, so the same role number in
            // another carpark or project contributes nothing.
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            List<CarparkRolePermission> list = commonDaoService.selectList(new SearchParam().addEQ("role_no", roleNo)
                    .addEQ("carpark_id", carparkId)
                    .addEQ("project_id", project_id),
                    CarparkRolePermission.class, null);

            return ServiceUtil.getServiceContext().getPermissionManager().getValidPermission(list, 1);
        }
    }

    /**
     * 创建票据
     *
     * @return
     */
    public static String createVtocken() {
        // Builds a login ticket for the current desktop user session, checked later by the vtocken
        // branch of reloadSessionFromCookie. The sign field is an MD5 of host.toString() taken
        // before sign is set; the whole object is then serialized to JSON and encrypted with the
        // shared key.
        try {
            ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
            UserSession userSession = appService.getUserSession();
            if (userSession == null) {
                return null;
            }
            ClientHost host = new ClientHost();
            // A missing duty number or user throws here and the catch below returns null, as does
            // a null user session.
            host.setDutyNo(userSession.getDutyNumber().getDuty_no());
            host.setHostNo(ServiceUtil.getServiceContext().getLocalHostNo());
            Calendar calendar = Calendar.getInstance();
            //跳转页失效时长：5分钟
            calendar.add(Calendar.MINUTE, 5);
            // setTimeount takes an absolute time in milliseconds, five minutes after creation;
            // reloadSessionFromCookie rejects the ticket once the clock passes it.
            host.setTimeount(calendar.getTimeInMillis());
            host.setUserCode(userSession.getUser().getUser_code());
            host.setUserName(userSession.getUser().getUser_name());
            String sign = CryptoUtil.MD5Encode(host.toString());
            host.setSign(sign);
            String jsonStr = GsonBuilder.create().toJson(host);
            Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
            return CryptoUtil.encrypt(jsonStr, WebUtil.WEB_CHARSET, key, key.getAlgorithm());
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * 创建票据：班次号固定为0，用户代码固定为admin
     *
     * @return
     */
    public static String createVtockenOnline() {
        // Same ticket as createVtocken except the duty number is "0" and the user code "admin";
        // the user name still comes from the current session.
        try {
            ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
            UserSession userSession = appService.getUserSession();
            if (userSession == null) {
                return null;
            }
            ClientHost host = new ClientHost();
            host.setDutyNo("0");
            host.setHostNo(ServiceUtil.getServiceContext().getLocalHostNo());
            Calendar calendar = Calendar.getInstance();
            //跳转页失效时长：5分钟
            calendar.add(Calendar.MINUTE, 5);
            host.setTimeount(calendar.getTimeInMillis());
            // The user code in the ticket is what reloadSessionFromCookie looks up, so this ticket
            // logs in as the user with code "admin" in the current carpark and project.
            host.setUserCode("admin");
            host.setUserName(userSession.getUser().getUser_name());
            String sign = CryptoUtil.MD5Encode(host.toString());
            host.setSign(sign);
            String jsonStr = GsonBuilder.create().toJson(host);
            Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
            return CryptoUtil.encrypt(jsonStr, WebUtil.WEB_CHARSET, key, key.getAlgorithm());
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Tries three identity sources in order and uses the first non-empty user code: the vtocken
     * parameter, then the vtocken1 parameter, then the remember-login cookie. Only a valid vtocken
     * sets clientHost. The user is then loaded for the current carpark and project, and the
     * session is filled only if the login permission check below passes.
     */
    public static void reloadSessionFromCookie(HttpServletRequest request, HttpServletResponse response) {
        String userCode = null;
        ClientHost clientHost = null;
        try {//尝试从vtocken参数中读取临时登录身份
            // The ticket must decrypt to JSON for ClientHost; the format is the one written by
            // createVtocken and createVtockenOnline.
            String vtocken = request.getParameter("vtocken");
            if (vtocken != null && vtocken.length() > 0) {
                Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
                String value = CryptoUtil.decrypt(vtocken, WebUtil.WEB_CHARSET, key, key.getAlgorithm());
                ClientHost host = GsonBuilder.create().fromJson(value, ClientHost.class);
                String sign = host.getSign();
                String loginUserCode = host.getUserCode();
                Long timeount = host.getTimeount();
                // Every field must be present and non-empty, duty number included, or the ticket
                // is ignored.
                if (timeount != null && loginUserCode != null && loginUserCode.length() > 0 && sign != null && sign.length() > 0
                        && host.getHostNo() != null && host.getHostNo().length() > 0
                        && host.getUserName() != null && host.getUserName().length() > 0
                        && host.getDutyNo() != null && host.getDutyNo().length() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    // Expiry is inclusive: the ticket is accepted while now is at or before
                    // timeount.
                    if (calendar.getTimeInMillis() <= timeount) {
                        String cal = CryptoUtil.MD5Encode(host.toString());
                        // The recomputed MD5 of host.toString() must equal the carried sign, and
                        // the host number must exist in the DB config cache's hosts map.
                        if (cal.equals(sign) && ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(host.getHostNo()) != null) {
                            userCode = loginUserCode;
                            clientHost = host;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any decrypt or parse failure clears the user code; clientHost is assigned only
            // together with a successful userCode, so it stays null here.
            userCode = null;
        }
        if (userCode == null || userCode.length() == 0) {
            try {
                //读取vtocken1
                String vtocken = request.getParameter("vtocken1");
                // vtocken1 decrypts to a JSON object with string entries sign, loginUserCode and
                // timeount.
                if (vtocken != null && vtocken.length() > 0) {
                    Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
                    String value = CryptoUtil.decrypt(vtocken, WebUtil.WEB_CHARSET, key, key.getAlgorithm());
                    // Gson reads JSON numbers in a HashMap as Double, so a numeric timeount fails
                    // the String cast below and lands in the catch, leaving no user.
                    Map<?, ?> dataMap = GsonBuilder.create().fromJson(value, HashMap.class);
                    String sign = (String) dataMap.get("sign");
                    String loginUserCode = (String) dataMap.get("loginUserCode");
                    String timeount = (String) dataMap.get("timeount");
                    if (timeount != null && loginUserCode != null && sign != null) {
                        Calendar calendar = Calendar.getInstance();
                        // Same inclusive expiry rule as vtocken, with timeount parsed as epoch
                        // milliseconds.
                        if (calendar.getTimeInMillis() <= Long.parseLong(timeount)) {
                            // The expected sign is the MD5 of "code,timeount,key" using the
                            // carpark's lan_sign_key; for code u1, time T and key K the input is
                            // "u1,T,K".
                            String cal = CryptoUtil.MD5Encode(
                                    loginUserCode + "," + timeount + "," + ServiceUtil.getServiceContext().getCarpark().getLan_sign_key());
                            if (cal.equals(sign)) {
                                userCode = loginUserCode;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                userCode = null;
            }
        }
        // The cookie value is only decrypted by getCookieValue; no expiry or signature is checked
        // beyond the cookie's own max age.
        if (userCode == null || userCode.length() == 0) {
            //最后读取记住密码功能cookie
            userCode = WebUtil.getCookieValue(request, WebUtil.COOKIE_KEY_SUCCESS_LOGIN_USER);
        }

        // From here on, the user code from whichever source won is treated the same way.
        if (userCode != null && userCode.length() > 0) {
            Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            SearchParam searchParam = new SearchParam().addEQ("user_code", userCode);
            searchParam.addEQ("carpark_id", carparkId)
                    .addEQ("project_id", project_id);
            // Looks up the user by user_code within the current carpark_id and project_id; no
            // match leaves the session untouched.
            CarparkUser user = (CarparkUser) commonDaoService.selectOne(searchParam, CarparkUser.class, null);
            if (user != null) {
                //取得管理员权限
                Set<String> permissions = WebUtil.getWebPermission(user.getRole_no());
                // Login requires the "/manage/login/doLogin.action" permission, except when a
                // verified vtocken supplied a client host, which grants it regardless.
                boolean haveLoginPermission = permissions != null && permissions.contains("/manage/login/doLogin.action");
                if (!haveLoginPermission && clientHost != null) {
                    haveLoginPermission = true;
                }
                if (haveLoginPermission) {
                    //取得左侧菜单
                    List<LeftMenuVo> menuList;
                    // Role "1" with host_use other than 1 gets the full tree of all left menus;
                    // every other case gets the tree built from the permission set.
                    if ("1".equals(user.getRole_no())
                            && ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue() != 1) {
                        //管理端+【超级管理员】，且非【岗亭服务器管理端】
                        menuList = ServiceUtil.getServiceContext().getWebContext().getLeftMenuManager().getMenuTree(
                                ServiceUtil.getServiceContext().getWebContext().getLeftMenuManager().getLefMenuMap());
                    } else {
                        //根据权限动态获取管理菜单
                        menuList = ServiceUtil.getServiceContext().getWebContext().getLeftMenuManager().gePermissionMenuTree(permissions);

                        // A vtocken login whose permissions produce no menu stops here without
                        // touching the session; logins from the other sources continue even with
                        // an empty menu.
                        if (clientHost != null && (menuList == null || menuList.isEmpty())) {
                            return;
                        }
                    }
                    // The role row is read only for its display name; a missing row or null name
                    // just leaves MANAGE_USER_ROLE_NAME unset.
                    CarparkRole role = (CarparkRole) commonDaoService.selectOne(new SearchParam().addEQ("role_no", user.getRole_no())
                            .addEQ("carpark_id", carparkId)
                            .addEQ("project_id", project_id),
                            CarparkRole.class, null);
                    // getSession() creates a session if needed, and the idle timeout is 30 minutes
                    // (1800 seconds). User, permissions and menu overwrite any earlier values in
                    // the session.
                    HttpSession session = request.getSession();
                    session.setMaxInactiveInterval(30 * 60);//设置Session时长，单位为秒
                    session.setAttribute(MANAGE_USER_LOGIN_ATTR, user);
                    session.setAttribute(MANAGE_USER_PERMISSIONS, permissions);
                    session.setAttribute(MANAGE_USER_LEFT_MENU, menuList);
                    // The client host is stored only for vtocken logins; otherwise any value
                    // already in the session is left as it was.
                    if (clientHost != null) {
                        session.setAttribute(MANAGE_CLIENT_LOGIN_HOST, clientHost);
                    }
                    if (role != null && role.getRole_name() != null) {
                        session.setAttribute(MANAGE_USER_ROLE_NAME, role.getRole_name());
                    }
                }
            }
        }
    }

    /**
     * Both date helpers delegate to ServiceUtil so web code uses the same clock as the services.
     */
    public static Date getNow() {
        return ServiceUtil.getNow();
    }

    public static Date getDatetime(Date d) {
        return ServiceUtil.getDatetime(d);
    }

    /**
     * 读取请求输入流的字符串
     *
     * @param request 请求
     * @return
     * @throws Exception
     */
    public static String readDataFromRequestStream(HttpServletRequest request) throws Exception {
        // Lines are joined without their terminators, so a body of "a\nb" comes back as "ab"; the
        // stream is read as UTF-8 regardless of the request's declared encoding.
        BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
        String line;
        StringBuilder sbr = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sbr.append(line);
        }
        return sbr.toString();
    }

    /**
     * 判断指定请求，是否拥有指定权限
     *
     * @param request
     * @param permission
     * @return
     */
    public static boolean hasPermission(HttpServletRequest request, String permission) {
        // Needs an existing session, since getSession(false) is dereferenced directly; a missing
        // attribute counts as an empty set, so the result is false.
        Set<?> permissions = (Set<?>) request.getSession(false).getAttribute(MANAGE_USER_PERMISSIONS);
        if (permissions == null) {
            permissions = Collections.EMPTY_SET;
        }
        return permissions.contains(permission);
    }

    /**
     * 从请求参数中：取得分页参数
     *
     * @param request
     * @return
     */
    public static Pagination getPagination(HttpServletRequest request) {
        // Defaults are page 1, size 10 and count -1; unparsable values keep the default, and
        // values are trimmed before parsing.
        Pagination pageNation = new Pagination();
        String gotoPage = request.getParameter("gotoPage");
        String pageSize = request.getParameter("pageSize");
        String rowCount = request.getParameter("rowCount");
        int _gotoPage = 1;
        int _pageSize = 10;
        long _recordConut = -1;
        try {
            if (gotoPage != null && (gotoPage = gotoPage.trim()).length() > 0) {
                _gotoPage = Integer.parseInt(gotoPage);
            }
        } catch (Exception ex) {
        }
        // Page numbers below 1 become 1.
        if (_gotoPage < 1) {
            _gotoPage = 1;
        }
        try {
            if (pageSize != null && (pageSize = pageSize.trim()).length() > 0) {
                _pageSize = Integer.parseInt(pageSize);
            }
        } catch (Exception ex) {
        }
        // Page size is clamped to 1..500: 0 becomes 1 and 1000 becomes 500.
        if (_pageSize > 500) {
            _pageSize = 500;
        } else if (_pageSize < 1) {
            _pageSize = 1;
        }
        pageNation.setGotoPage(_gotoPage);
        pageNation.setPageSize(_pageSize);
        try {
            if (rowCount != null && (rowCount = rowCount.trim()).length() > 0) {
                _recordConut = Long.parseLong(rowCount);
            }
        } catch (Exception ex) {
        }
        // A supplied count of 0 or more is reused and the count query is skipped; an absent,
        // negative or unparsable count asks for the count query.
        if (_recordConut > -1) {
            pageNation.setRecordsCount(_recordConut);
            pageNation.setNeedQueryCount(false);
        } else {
            pageNation.setNeedQueryCount(true);
        }
        return pageNation;
    }

    /**
     * 插入运行日志
     *
     * @param session
     * @param request
     * @param op_cat
     * @param op_type
     * @param op_des
     */
    public static void insertCarparkOperationLog(SqlSession session, HttpServletRequest request, int op_cat, int op_type, String op_des) {
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
        CarparkUser opuser = WebUtil.getLoginManageUser(request);
        CarparkOperationLog opLog = new CarparkOperationLog();
        opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
        opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
        opLog.setId(appService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
        opLog.setOp_cat(op_cat);
        opLog.setOp_des(ServiceUtil.getString(op_des, 500));
        opLog.setOp_time(WebUtil.getNow());
        opLog.setOp_type(op_type);
        opLog.setOp_user_code(opuser.getUser_code());
        opLog.setOp_user_name(opuser.getUser_name());
        if (session != null) {
            commonDaoService.insert(session, opLog);
        } else {
            commonDaoService.insert(opLog);
        }
    }

    /**
     * 取得表单提交的,列表按字段排序,可注入SQL检测
     *
     * @param request
     * @param defaultOrderBy 默认排序
     * @return
     */
    public static String getOrderBy(HttpServletRequest request, String defaultOrderBy) {
        // sortBy is returned trimmed as a whole only when every comma-separated item passes
        // isOrderByItem; otherwise defaultOrderBy is used. Example: "name asc, id" is returned as
        // given, while "name;x" or "name asc," (split with -1 keeps the trailing empty item) falls
        // back.
        String sortBy = request.getParameter("sortBy");
        if (sortBy == null || (sortBy = sortBy.trim()).length() == 0) {
            return defaultOrderBy;
        }
        //只允许 "字段名 [asc|desc]" 以逗号分隔的形式
        String[] items = sortBy.split(",", -1);
        // One bad item rejects the whole sortBy; nothing is partially kept.
        for (String item : items) {
            if (!isOrderByItem(item)) {
                return defaultOrderBy;
            }
        }

        return sortBy;
    }

    /**
     * An item is accepted when, after trimming, it is non-empty, has at most two
     * whitespace-separated tokens, its first token is a Java identifier and any second token is
     * asc or desc in any case.
     */
    private static boolean isOrderByItem(String item) {
        String trimmed = item.trim();
        if (trimmed.length() == 0) {
            return false;
        }
        // Splitting on runs of whitespace turns "name   desc" into two tokens; a third token, as
        // in "name desc x", rejects the item.
        String[] parts = trimmed.split("\\s+");
        if (parts.length > 2) {
            return false;
        }
        String column = parts[0];
        // Identifier rules allow letters, digits, underscore and $, with no digit first, so
        // "t.name" fails on the dot and "1col" fails at the start.
        if (!Character.isJavaIdentifierStart(column.charAt(0))) {
            return false;
        }
        for (int i = 1; i < column.length(); i++) {
            if (!Character.isJavaIdentifierPart(column.charAt(i))) {
                return false;
            }
        }
        // A lone column uses the database's default direction.
        return parts.length == 1 || "asc".equalsIgnoreCase(parts[1]) || "desc".equalsIgnoreCase(parts[1]);
    }

    /**
     * Writes one of two JSON shapes. With a draw parameter: draw, recordsTotal, recordsFiltered
     * and data, as the DataTables server-side format expects. Without it: total and rows. The
     * count keys are omitted when recordsCount is null.
     */
    public static void printTableListJson(HttpServletRequest request, HttpServletResponse response, List<?> dataList, Long recordsCount) {
        String draw = request.getParameter("draw");
        // Each element is converted with ServiceUtil.toStringMap(obj, ""); a null list becomes an
        // empty array, and an empty list is written as is.
        if (dataList != null && !dataList.isEmpty()) {
            List<Map<String, Object>> rList = new ArrayList<Map<String, Object>>(dataList.size());
            for (Object obj : dataList) {
                rList.add(ServiceUtil.toStringMap(obj, ""));
            }
            dataList = rList;
        } else if (dataList == null) {
            dataList = new ArrayList<Map<String, Object>>(0);
        }
        Map<String, Object> resMap = new LinkedHashMap<String, Object>();
        // draw is echoed back unchanged so the client can match the response to its request.
        if (draw != null && draw.length() > 0) {
            resMap.put("draw", draw);
            if (recordsCount != null) {
                resMap.put("recordsTotal", recordsCount);
                resMap.put("recordsFiltered", recordsCount);
            }

            resMap.put("data", dataList);
        } else {
            if (recordsCount != null) {
                resMap.put("total", recordsCount);
            }
            resMap.put("rows", dataList);
        }
        // LinkedHashMap keeps the keys in insertion order in the JSON output.
        String json = GsonBuilder.create().toJson(resMap);
        printFinshJson(response, json);
    }

    /**
     * 生成dataTable相关的国际化信息
     *
     * @return
     */
    public static String getDataTableLanguage() {
        // Builds a script assigning var dataTable_zh_cn an object of DataTables language strings.
        // Translations are inserted between double quotes without escaping, so they must not
        // contain double quotes or backslashes for the script to parse.
        StringBuilder sbr = new StringBuilder(128);
        sbr.append("var dataTable_zh_cn =");
        sbr.append('{');
        sbr.append("\"emptyTable\"").append(':').append('"').append(L.get("paginateEmptyTable")).append('"').append(',');
        // "{0}" in translations is replaced with the DataTables tokens _TOTAL_, _MAX_ and _MENU_,
        // which the table fills in at runtime.
        String info = L.get("paginateInfo").replace("{0}", "_TOTAL_");
        sbr.append("\"info\"").append(':').append('"').append(info).append('"').append(',');
        sbr.append("\"infoEmpty\"").append(':').append('"').append(L.get("paginateInfoEmpty")).append('"').append(',');
        String infoFiltered = L.get("paginateInfoFiltered").replace("{0}", "_MAX_");
        sbr.append("\"infoFiltered\"").append(':').append('"').append('(').append(infoFiltered).append(')').append('"').append(',');
        // The infoPostFix entry is appended character by character; the closing comma follows
        // directly.
        sbr.append("\"infoPostFix\"").append(':').append('"').append("\"").append(',');
        // The thousands separator is a literal comma.
        sbr.append("\"thousands\"").append(':').append('"').append(',').append('"').append(',');
        String lengthMenu = L.get("paginateLengthMenu").replace("{0}", "_MENU_");
        sbr.append("\"lengthMenu\"").append(':').append('"').append(lengthMenu).append('"').append(',');
        sbr.append("\"loadingRecords\"").append(':').append('"').append(L.get("paginateLoadingRecords")).append("...").append('"').append(',');
        sbr.append("\"processing\"").append(':').append('"').append(L.get("paginateProcessing")).append("...").append('"').append(',');
        sbr.append("\"search\"").append(':').append('"').append(L.get("paginateSearch")).append(":").append('"').append(',');
        sbr.append("\"zeroRecords\"").append(':').append('"').append(L.get("paginateZeroRecords")).append('"').append(',');
        sbr.append("\"paginate\"").append(":{");
        sbr.append("\"first\"").append(':').append('"').append(L.get("paginateFirst")).append('"').append(',');
        sbr.append("\"last\"").append(':').append('"').append(L.get("paginateLast")).append('"').append(',');
        sbr.append("\"previous\"").append(':').append('"').append(L.get("paginatePrevious")).append('"').append(',');
        sbr.append("\"next\"").append(':').append('"').append(L.get("paginateNext")).append('"');
        sbr.append("},");
        sbr.append("\"aria\"").append(":{");
        sbr.append("\"sortAscending\"").append(':').append('"').append(L.get("paginateSortAscending")).append('"').append(',');
        sbr.append("\"sortDescending\"").append(':').append('"').append(L.get("paginateSortDescending")).append('"');
        sbr.append("}");
        sbr.append("};");

        return sbr.toString();
    }

    /**
     * select2 国际化消息
     *
     * @return
     */
    public static String getSelect2Language() {
        // Builds a self-invoking script that registers select2's "select2/i18n/en" module with
        // localized messages. As with the DataTables text, translations are embedded unescaped
        // inside double quotes.
        StringBuilder sbr = new StringBuilder(512);

        String select2JsErrorLoading = L.get("select2JsErrorLoading");
        // "{0}" becomes "+t+" inside the string literal, so the runtime count is spliced in: a
        // template "Please delete {0} character" becomes "Please delete "+t+" character".
        String select2JsDeleteCharacter = L.get("select2JsDeleteCharacter").replace("{0}", "\"+t+\"");
        String select2JsEnterCharacter = L.get("select2JsEnterCharacter").replace("{0}", "\"+t+\"");
        String select2JsLoadingMoreResults = L.get("select2JsLoadingMoreResults") + "...";
        String select2JsOnlySelectItem = L.get("select2JsOnlySelectItem").replace("{0}", "\"+e.maximum+\"");
        String select2JsNoresultsFound = L.get("select2JsNoresultsFound");
        String select2JsSearching = L.get("select2JsSearching") + "...";

        // inputTooLong and maximumSelected append "s" when the count is not 1; inputTooShort never
        // does.
        sbr.append("(function(){")
                .append("if(jQuery&&jQuery.fn&&jQuery.fn.select2&&jQuery.fn.select2.amd)var e=jQuery.fn.select2.amd;")
                .append("return e.define(\"select2/i18n/en\",[],function(){return{")
                .append("errorLoading:function(){return \"").append(select2JsErrorLoading).append("\"},")
                .append("inputTooLong:function(e){var t=e.input.length-e.maximum,n=\"").append(select2JsDeleteCharacter).append("\";return t!=1&&(n+=\"s\"),n},")
                .append("inputTooShort:function(e){var t=e.minimum-e.input.length,n=\"").append(select2JsEnterCharacter).append("\";return n},")
                .append("loadingMore:function(){return \"").append(select2JsLoadingMoreResults).append("\"},")
                .append("maximumSelected:function(e){var t=\"").append(select2JsOnlySelectItem).append("\";return e.maximum!=1&&(t+=\"s\"),t},")
                .append("noResults:function(){return \"").append(select2JsNoresultsFound).append("\"},")
                .append("searching:function(){return \"").append(select2JsSearching).append("\"}}}),{define:e.define,require:e.require}})();");

        return sbr.toString();
    }

    /**
     * My97DatePicker 国际化消息
     *
     * @return
     */
    public static String getMy97DatePickerLanguage() {
        // Builds the script assigning var $lang for My97DatePicker, with every translation quoted
        // and unescaped.
        final char quote = '"';
        final char comma = ',';
        StringBuilder sbr = new StringBuilder(512);
        sbr.append("var $lang={");
        sbr.append("errAlertMsg:").append(quote).append(L.get("webCalendar_errAlertMsg")).append(quote).append(comma);

        // Both week arrays start with the literal "wk" and then run Sunday through Saturday; both
        // month arrays run January through December.
        sbr.append("aWeekStr:[");
        sbr.append(quote).append("wk").append(quote).append(comma);
        sbr.append(quote).append(L.get("weekSundayShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekMondayShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekTuesdayShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekWednesdayShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekThursdayShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekFridayShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekSaturdayShort")).append(quote);
        sbr.append("],");

        sbr.append("aLongWeekStr:[");
        sbr.append(quote).append("wk").append(quote).append(comma);
        sbr.append(quote).append(L.get("weekSunday")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekMonday")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekTuesday")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekWednesday")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekThursday")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekFriday")).append(quote).append(comma);
        sbr.append(quote).append(L.get("weekSaturday")).append(quote);
        sbr.append("],");

        sbr.append("aMonStr:[");
        sbr.append(quote).append(L.get("monthJanuaryShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthFebruaryShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthMarchShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthAprilShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthMayShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthJuneShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthJulyShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthAugustShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthSeptemberShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthOctoberShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthNovemberShort")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthDecemberShort")).append(quote);
        sbr.append("],");

        sbr.append("aLongMonStr:[");
        sbr.append(quote).append(L.get("monthJanuary")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthFebruary")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthMarch")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthApril")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthMay")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthJune")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthJuly")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthAugust")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthSeptember")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthOctober")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthNovember")).append(quote).append(comma);
        sbr.append(quote).append(L.get("monthDecember")).append(quote);
        sbr.append("],");

        sbr.append("clearStr:").append(quote).append(L.get("webCalendar_clearStr")).append(quote).append(comma);
        sbr.append("todayStr:").append(quote).append(L.get("webCalendar_todayStr")).append(quote).append(comma);
        sbr.append("okStr:").append(quote).append(L.get("webCalendar_okStr")).append(quote).append(comma);
        sbr.append("updateStr:").append(quote).append(L.get("webCalendar_updateStr")).append(quote).append(comma);

        sbr.append("timeStr:").append(quote).append(L.get("webCalendar_timeStr")).append(quote).append(comma);
        sbr.append("quickStr:").append(quote).append(L.get("webCalendar_quickStr")).append(quote).append(comma);
        sbr.append("err_1:").append(quote).append(L.get("webCalendar_err_1")).append(quote).append(comma);

        // err_1 is followed by a comma, so the object ends with a trailing comma before the
        // closing brace.
        sbr.append("}");

        return sbr.toString();
    }

}
