package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentInet;
import com.brasavo.carpark.equipment.EquipmentSearcher;
import com.brasavo.carpark.equipment.driver.WlykLaneDisplayAction;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@Action("/manage")
public class CarparkEquipmentSettingAction {

    @Path("/deviceDiscovery.action")
    public void deviceDiscovery(HttpServletRequest request, HttpServletResponse response)throws Exception{
        String op = request.getParameter("op");
        if ("search".equals(op)){
            String equipment_driver = request.getParameter("equipment_driver");
            if (equipment_driver == null || equipment_driver.length() == 0){
                WebUtil.printFinshJson(1,"参数错误",response);
                return;
            }
            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName(equipment_driver);
            if (driver == null || driver.getEquipmentSearcher() == null){
                WebUtil.printFinshJson(1,"暂不支持的操作",response);
                return;
            }
            final ConcurrentLinkedQueue<EquipmentInet> seqQueue = new ConcurrentLinkedQueue<EquipmentInet>();
            // The search runs in the background and this request returns at once. Results reach
            // the client only through later "getSearchResult" calls that drain the shared queue.
            driver.getEquipmentSearcher().search(12000, new EquipmentSearcher.SearchCallbak() {
                @Override
                public void onFinish(){
                }

                @Override
                public void onFind(EquipmentInet inet){
                    seqQueue.offer(inet);
                }
            });
            String searchId = new StringBuilder("webdeviceDiscovery_").
                    append(System.currentTimeMillis()).append("_").
                    append(ServiceUtil.getServiceContext().createLongSeq()).toString();
            // The queue stays in the timeout pool for 15 seconds while the searcher runs for 12000
            // ms. Polls by this id after expiry find nothing and return an empty list.
            ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(searchId, seqQueue, null, 15, TimeUnit.SECONDS);
            WebUtil.printFinshJson(0,searchId,response);
        }else if ("getSearchResult".equals(op)){
            String searchId = request.getParameter("searchId");
            if (searchId == null || searchId.length() == 0){
                WebUtil.printFinshJson(1,"参数错误",response);
                return;
            }
            List<Map<String, Object>>  dataList = new LinkedList<Map<String, Object>>();
            ConcurrentLinkedQueue<EquipmentInet> queue =  (ConcurrentLinkedQueue<EquipmentInet>)
                    ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(searchId);
            if (queue != null){
                EquipmentInet eq;
                // Polling removes each entry, so every discovered device is returned to exactly
                // one poll. The client must accumulate results across repeated calls.
                while ( (eq = queue.poll()) != null){
                    Map<String,Object> ax = new JavaBeanMap(eq).toMap();
                    String mac = (String)ax.get("mac");
                    if (mac != null && mac.length() > 0){
                        String macDes = mac.toUpperCase();
                        StringBuilder sbr = new StringBuilder(32);
                        for (int i = 0; i < macDes.length(); i++) {
                            // Inserts a dash before every second character after the first, so
                            // "a1b2c3d4e5f6" becomes "A1-B2-C3-D4-E5-F6". Odd-length input leaves
                            // a single character in the last group.
                            if (i > 0 && i % 2 == 0) {
                                sbr.append('-');
                            }
                            sbr.append(macDes.charAt(i));
                        }
                        ax.put("macDes", sbr.toString());
                        if (eq.getDeviceId() == null || eq.getDeviceId().length() == 0){
                            ax.put("deviceId", mac); // 没有设备编号使用mac替代
                        }
                    }else {
                        ax.put("mac", "");
                    }
                    if ("brasavo_ice_ip_camera_driver".equals(eq.getDriverName())){
                        // keep the value after the last ',' (and its ':')
                        if (eq.getDeviceInfo()!= null && eq.getDeviceInfo().length() > 0){
                            // Takes the segment after the last comma, then the part after its
                            // first colon. For "model:X,ver: 2.1" the result is "2.1". With no
                            // comma the device info is returned unchanged. With several colons,
                            // only the text between the first and second colon is kept.
                            String[] ax1 = eq.getDeviceInfo().split(",");
                            if (ax1.length>1) {
                                String l1 = ax1[ax1.length -1];
                                String[] ax2 = l1.split(":");
                                if (ax2.length > 1){
                                    ax.put("deviceInfo", ax2[1].trim());
                                }else {
                                    ax.put("deviceInfo", ax2[0].trim());
                                }
                            }
                        }
                        // Tells the client that a network change for this driver requires a user
                        // name and password, matching the check in "configNetwork".
                        ax.put("needUserAndPwd", "1");
                    }else {
                        ax.put("needUserAndPwd", "0");
                    }
                    dataList.add(ax);
                }
            }
            WebUtil.printFinshJson(0, "Success",dataList,response);
        } else if("configNetwork".equals(op)){

            // Either the add or the update permission allows changing a device's network settings.
            boolean haveSetDeviceNetworkPermission =
                    WebUtil.hasPermission(request,"/manage/addCarparkEquipment.action") ||
                    WebUtil.hasPermission(request,"/manage/updateCarparkEquipment.action");
            if (!haveSetDeviceNetworkPermission){
                WebUtil.printFinshJson(1,"无权限此操作",response);
                return;
            }

            String ipV4 = request.getParameter("ipV4");
            String netMask  = request.getParameter("netMask");
            String gateWay  = request.getParameter("gateWay");
            String mac  = request.getParameter("mac");
            String equipment_driver = request.getParameter("equipment_driver");
            String deviceId = request.getParameter("deviceId");
            String netMode = request.getParameter("netMode");
            String userName = request.getParameter("userName");
            String userPwd = request.getParameter("userPwd");
            String dns1 = request.getParameter("dns1");
            String dns2 = request.getParameter("dns2");
            // The trims are assignments inside the condition, so the values used later are already
            // trimmed. netMode is not trimmed and must be exactly "0" or "1".
            if (equipment_driver == null ||
                    (equipment_driver= equipment_driver.trim()).length() == 0  ||
                    deviceId== null || (deviceId = deviceId.trim()).length() == 0 ||
                    mac== null || (mac = mac.trim()).length() == 0 ||
                    netMode== null || netMode.length() == 0 || ( !"1".equals(netMode) && !"0".equals(netMode) )
                    ){
                WebUtil.printFinshJson(1,"参数错误",response);
                return;
            }
            // netMode "1" means DHCP. In that mode the address fields are not validated and may be
            // passed on as null.
            if ("1".equals(netMode)){
                //dhcp 在不同的驱动中进行具针对性的调整
                 if ("brasavo_ice_ip_camera_driver".equals(equipment_driver)){
                     WebUtil.printFinshJson(1,"参数错误",response);
                     return;
                 }
            } else { // !dhcp
                // ip addr gate不能为空
                if (ipV4== null || (ipV4 = ipV4.trim()).length() == 0 ||
                        netMask== null || (netMask = netMask.trim()).length() == 0 ||
                        gateWay== null || (gateWay = gateWay.trim()).length() == 0
                        ){
                    WebUtil.printFinshJson(1,"参数错误",response);
                    return;
                }
                if ("brasavo_ice_ip_camera_driver".equals(equipment_driver)){
                    if (userName == null || (userName = userName.trim()).length() == 0 ||
                            userPwd == null || (userPwd = userPwd.trim()).length() == 0){

                        WebUtil.printFinshJson(1,"参数错误",response);
                        return;

                    }
                    if ("1".equals(netMode)){
                        WebUtil.printFinshJson(1,"参数错误",response);
                        return;
                    }
                }
            }

            EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName(equipment_driver);
            if (driver == null || driver.getEquipmentSearcher() == null){
                WebUtil.printFinshJson(1,"参数错误",response);
                return;
            }
            EquipmentInet inet = new EquipmentInet();
            inet.setDeviceId(deviceId);
            inet.setDriverName(equipment_driver);
            inet.setGateWay(gateWay);
            inet.setIpV4(ipV4);
            inet.setMac(mac);
            inet.setNetMask(netMask);
            inet.setUserName(userName);
            inet.setUserPwd(userPwd);
            inet.setDns1(dns1);
            inet.setDns2(dns2);
            inet.setNetMode(netMode);
            // The wait covers the device's reply to the address change. The camera driver is given
            // a longer wait than other drivers.
            long timeoutSec ;
            if ("brasavo_ice_ip_camera_driver".equals(equipment_driver)){
                timeoutSec = 15; // 摄像机
            }else{
                timeoutSec = 10;
            }
            // The driver call uses its own 15000 ms limit. The result is awaited for only
            // timeoutSec seconds, so any timeout or failure of that wait falls into the catch
            // block and is reported as a network error.
            OperationFuture<KeyValueEntry<Integer,String>> of = driver.getEquipmentSearcher().setEquipmentInetAddress(inet,15000);
            KeyValueEntry<Integer,String> enc;
            try {
                enc = of.get(timeoutSec,TimeUnit.SECONDS);
                // For this driver, a code of 0 returns the message "research" instead of the
                // device's own message, so the client knows to run discovery again after the
                // address change.
                if ("wlyk_lcd_net_screen_driver".equals(equipment_driver)) {
                    // A null result is reported as a timeout with code 100008. Any exception is
                    // reported with code 100007.
                    if (enc == null){
                        WebUtil.printFinshJson(100008,"响应超时",response);
                    } else {
                        if (enc.getKey() == 0){ // 0 配置成功
                            WebUtil.printFinshJson(enc.getKey(),"research",response);
                        }else{
                            WebUtil.printFinshJson(enc.getKey(),enc.getValue(),response);
                        }
                    }
                }else{
                    if (enc == null){
                        WebUtil.printFinshJson(100008,"响应超时",response);
                    }else{
                        WebUtil.printFinshJson(enc.getKey(),enc.getValue(),response);
                    }
                }
            }catch (Exception ex){
                WebUtil.printFinshJson(100007,"网络错误",response);
            }

        }

    }

    @Path("/rebootParkingDisplay.action")
    public void rebootParkingDisplay(HttpServletRequest request,HttpServletResponse response)throws Exception{
        boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
        if (!haveSetDeviceNetworkPermission){
            WebUtil.printFinshJson(1,"无操作权限",response);
            return;
        }

        String id = request.getParameter("id");
        if (id == null || id.length() == 0){
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }
        boolean rbootSystem;
        String rebootType = request.getParameter("rebootType");
        if ("APP".equals(rebootType)){
            rbootSystem = false;
        }else if ("SYSTEM".equals(rebootType)){
            rbootSystem = true;
        }else {
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }

        // The lookup is limited to the current carpark and project, so an id from another carpark
        // is reported as not found.
        CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        CarparkEquipment equipment = commonDaoService.
                selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).
                        addEQ("id", Long.valueOf(id)).
                        addEQ("carpark_id", carpark_id).
                        addEQ("project_id",project_id), CarparkEquipment.class);
        if (equipment == null){
            WebUtil.printFinshJson(1,"设备不存在",response);
            return;
        }
        if (!"wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver())) {
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }
        // The device's address comes from its "ip" config row. The config is keyed by equipment_no
        // and carpark only.
        CarparkEquipmentConfig config = commonDaoService.
                selectOne(new SearchParam().addEQ("equipment_no", equipment.getEquipment_no()).
                        addEQ("config_key", "ip").addEQ("carpark_id",carpark_id), CarparkEquipmentConfig.class);

        if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0){
            WebUtil.printFinshJson(1,"配置错误",response);
            return;
        }
        OperationFuture<Integer> operation;
        if (rbootSystem){
            operation = WlykLaneDisplayAction.rebootSystem(config.getConfig_value());
        }else{
            operation =  WlykLaneDisplayAction.reStartApp(config.getConfig_value());
        }
        Integer result ;
        try {
            // The 7-second wait bounds the request. Whether a wait timeout or a device failure
            // occurred is decided from the operation's own exception, not from the caught one.
            result = operation.get(7, TimeUnit.SECONDS);
            if (result == null){
                WebUtil.printFinshJson(1,"响应超时",response);
                return;
            }
            // Any non-zero device result is reported as failure with an empty message.
            if (result== 0){ // 成功
                WebUtil.printFinshJson(0,"Success",response);
            }else{
                WebUtil.printFinshJson(1,"",response);
            }
        }catch (Exception ex){
            if (operation.getException() instanceof TimeoutException){
                WebUtil.printFinshJson(1,"响应超时",response);
            }else{
                WebUtil.printFinshJson(1,"网络错误",response);
            }
        }
    }
    @Path("/uploadDispalyPic.action")
    public void uploadDispalyPic(HttpServletRequest request,HttpServletResponse response)throws Exception{
        String id = request.getParameter("id");
        String op = request.getParameter("op");
        // Parameters are checked before the permission check, so a request missing parameters gets
        // "参数错误" even without permission.
        if (id == null || id.length() == 0 || op == null || op.length() == 0){
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }
        boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
        if (!haveSetDeviceNetworkPermission){
            WebUtil.printFinshJson(1,"无操作权限",response);
            return;
        }
        CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        CarparkEquipment equipment = commonDaoService.
                selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).
                        addEQ("id", Long.valueOf(id)).
                        addEQ("carpark_id", carpark_id).
                        addEQ("project_id",project_id), CarparkEquipment.class);
        if (equipment == null){
            WebUtil.printFinshJson(1,"设备部存在",response);
            return;
        }
        if (!"wlyk_lcd_net_screen_driver".equals(equipment.getEquipment_driver())){
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }
        CarparkEquipmentConfig config = commonDaoService.
                selectOne(new SearchParam().addEQ("equipment_no", equipment.getEquipment_no()).
                        addEQ("config_key", "ip").addEQ("carpark_id",carpark_id), CarparkEquipmentConfig.class);

        if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0 ){
            WebUtil.printFinshJson(1,"配置错误",response);
            return;
        }
        KeyValueEntry<Integer,String> result;
        // The key is either "SUCCESS" or an error code, and the value is the message. Only the
        // exact key "SUCCESS" counts as success.
        OperationFuture<KeyValueEntry<String,String>> opf; // <code,msg> 或者<SUCCESS,message>
        KeyValueEntry<String,String> resultEntry; // <code,msg> 或者<SUCCESS,message>
        if ("delPic".equals(op)){
            String picType = request.getParameter("picType");
            if (picType==null || picType.length() ==0 ){
                WebUtil.printFinshJson(1,"参数错误",response);
                return;
            }
            opf = WlykLaneDisplayAction.delDisplayPic(config.getConfig_value(),picType,5000);
            try {
                // The wait is one second longer than the 5000 ms given to the display call, so the
                // call's own timeout is normally seen first.
                resultEntry = opf.get(6,TimeUnit.SECONDS);
                if (resultEntry == null){
                    WebUtil.printFinshJson(1,"响应超时",response);
                }else {
                    if ("SUCCESS".equals(resultEntry.getKey())){
                        WebUtil.printFinshJson(0,"SUCCESS",response);
                    }else{
                        WebUtil.printFinshJson(1,resultEntry.getValue() == null ? "ERROR": resultEntry.getValue(),response);
                    }
                }
            }catch (Exception ignore){
                if (opf.getException() instanceof TimeoutException){
                    WebUtil.printFinshJson(1,"响应超时",response);
                }else {
                    WebUtil.printFinshJson(1,"网络错误",response);
                }
            }
        }else if ("upload".equals(op)){

            DiskFileItemFactory f = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(f);
            // Requests larger than 1 MB in total make parseRequest throw, and this method lets
            // that exception propagate.
            upload.setSizeMax(1024 * 1024);
            List<?> fileItemList = upload.parseRequest(request);
            result = null;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean success = false;
            String fieldName = null;
            String fileName = null;
            // Only the first file part is read, because the loop breaks after it. Form fields are
            // skipped.
            for (Object obj : fileItemList) {
                FileItem fileItem = (FileItem) obj;
                if (!fileItem.isFormField()) {
                    fieldName = fileItem.getFieldName();
                    fileName = fileItem.getName(); // *.jpg, *.png
                    if (fieldName == null || fieldName.length() == 0){
                        WebUtil.printFinshJson(1,"Missing uploaded field name",response);
                        return;
                    }
                    if (fileName == null || fileName.length() == 0) {
                        WebUtil.printFinshJson(1,"Missing uploaded file name",response);
                        return;
                    }
                    // The name is lowercased before the extension check, so ".JPG" and ".PNG" are
                    // accepted. The lowercased name is what gets sent to the display.
                    fileName = fileName.toLowerCase();
                    if (!(fileName.endsWith(".jpg") || fileName.endsWith(".png"))){
                        WebUtil.printFinshJson(1,"图片格式不正确。支持PNG和JPG图片",response);
                        return;
                    }
                    InputStream in = fileItem.getInputStream();
                    try {
                        byte[] db = new byte[8192];
                        int r;
                        // The whole file is copied into memory. Because of the request size limit,
                        // it is at most about 1 MB.
                        while ((r = in.read(db, 0, db.length)) != -1) {
                            out.write(db, 0, r);
                        }
                        success = true;
                    } catch (Exception ex) {
                        // A read failure is stored in result and reported after the loop, ahead of
                        // the empty-file check.
                        result = new KeyValueEntry<Integer, String>(1, "Exception: " + ex.getMessage());
                    } finally {
                        in.close();
                    }
                    break;
                }
            }

            if (result != null) {
                WebUtil.printFinshJson(result.getKey(), result.getValue(), response);
                return;
            }
            byte[] db = out.toByteArray();

            // This also covers a request with no file part at all, and an empty file.
            if (db == null || db.length == 0 || !success ||
                    fieldName == null || fieldName.length() == 0 ||
                    fileName == null || fileName.length() == 0 ){
                WebUtil.printFinshJson(1,"请选择要上传的图片",response);
                return;
            }
            // Only the extension, including the dot, is sent, for example ".png". The check above
            // guarantees a dot is present.
            opf = WlykLaneDisplayAction.uploadPic(config.getConfig_value(),fieldName,fileName.substring(fileName.lastIndexOf('.')),db,10000);
            try {
                // The 11-second wait is one second longer than the 10000 ms upload limit.
                resultEntry = opf.get(11, TimeUnit.SECONDS);
                if (resultEntry == null){
                    WebUtil.printFinshJson(1,"响应超时",response);
                } else {
                    if ("SUCCESS".equals(resultEntry.getKey())){
                        WebUtil.printFinshJson(0,"SUCCESS",response);
                    }else{
                        WebUtil.printFinshJson(1,resultEntry.getValue() == null ? "ERROR": resultEntry.getValue(),response);
                    }
                }
            }catch (Exception ex){
                if (opf.getException() instanceof TimeoutException){
                    WebUtil.printFinshJson(1,"响应超时",response);
                }else {
                    WebUtil.printFinshJson(1,"网络异常",response);
                }
            }
        }else{
            WebUtil.printFinshJson(1,"参数错误",response);
            return;
        }
    }
}
