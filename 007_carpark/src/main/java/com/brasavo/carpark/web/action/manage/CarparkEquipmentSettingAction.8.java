package com.brasavo.carpark.web.action.manage;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.equipment.driver.WlykLaneDisplayAction;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.UpgradeService;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CRC;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@Action(value = "/manage")
public class CarparkEquipmentSettingAction {

    /**
     * 停车标识屏版本查询、文件上传、调用上传
     */
    @Path(value = "/parkingDisplayUpgrade.action")
    public void parkingDisplayUpgrade(HttpServletRequest request, final HttpServletResponse response) throws Exception {
        String op = request.getParameter("op");
        if ("getVersion".equals(op)) {
            String id = request.getParameter("id");
            if (id == null || id.length() == 0) {
                WebUtil.printFinshJson(1, "参数错误", response);
                return;
            }
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            CarparkEquipment dto = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).
                    addEQ("id", Long.valueOf(id)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkEquipment.class);
            if (dto == null) {
                WebUtil.printFinshJson(1, "设备不存在", response);
                return;
            }
            if (!"wlyk_lcd_net_screen_driver".equals(dto.getEquipment_driver())) {
                WebUtil.printFinshJson(1, "参数错误", response);
                return;
            }
            CarparkEquipmentConfig config = commonDaoService.selectOne(new SearchParam().addEQ("equipment_no", dto.getEquipment_no()).addEQ("config_key", "ip").
                    addEQ("carpark_id", carpark_id), CarparkEquipmentConfig.class);
            if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0) {
                WebUtil.printFinshJson(1, "配置错误", response);
                return;
            }
            OperationFuture<KeyValueEntry<String, String>> opf = WlykLaneDisplayAction.getVersion(config.getConfig_value(), 6 * 1000L);
            try {
                KeyValueEntry<String, String> result = opf.get(7, TimeUnit.SECONDS);
                if (result == null || result.getValue() == null || result.getValue().length() == 0) {
                    WebUtil.printFinshJson(1, "响应超时", response);
                    return;
                } else {
                    WebUtil.printFinshJson(0, result.getValue(), response);
                    return;
                }
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, "响应超时", response);
                    return;
                }
                WebUtil.printFinshJson(1, "网络错误", response);
                return;
            }
        } else if ("doUpgrage".equals(op)) {
            boolean haveSetDeviceNetworkPermission = WebUtil.hasPermission(request, "/manage/updateCarparkEquipment.action");
            if (!haveSetDeviceNetworkPermission) {
                WebUtil.printFinshJson(1, "无权限操作", response);
                return;
            }
            String id = request.getParameter("id");
            if (id == null || id.length() == 0) {
                WebUtil.printFinshJson(1, "参数错误", response);
                return;
            }
            CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            CarparkEquipment dto = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class)).
                    addEQ("id", Long.valueOf(id)).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkEquipment.class);
            if (dto == null) {
                WebUtil.printFinshJson(1, "设备不存在", response);
                return;
            }
            if (!"wlyk_lcd_net_screen_driver".equals(dto.getEquipment_driver())) {
                WebUtil.printFinshJson(1, "参数错误", response);
                return;
            }
            CarparkEquipmentConfig config = commonDaoService.selectOne(new SearchParam().addEQ("equipment_no", dto.getEquipment_no()).addEQ("config_key", "ip").
                    addEQ("carpark_id", carpark_id), CarparkEquipmentConfig.class);
            if (config == null || config.getConfig_value() == null || config.getConfig_value().length() == 0) {
                WebUtil.printFinshJson(1, "配置错误", response);
                return;
            }
            String currentVersion = request.getParameter("version");
            if (currentVersion == null || currentVersion.length() == 0) {
                WebUtil.printFinshJson(1, "参数错误", response);
                return;
            }
            DiskFileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setSizeMax(1024 * 1024 * 50);
            List<?> fileItemList = upload.parseRequest(request);
            Iterator<?> it = fileItemList.iterator();
            File upgrageFile = null;
            int fileCrc = -1;
            String fileVersion = null;
            boolean have = false;
            while (it.hasNext()) {
                FileItem fileItem = (FileItem) it.next();
                if (fileItem.isFormField()) {
                    continue;
                }
                have = true;
                InputStream in = fileItem.getInputStream();
                try {
                    try {
                        byte[] data = new byte[1024 * 8];
                        int dataOffset = 0;
                        int dataLength = data.length;
                        int len = -1;
                        int rLen = 0;
                        int readCount = 0;
                        FileOutputStream writer = null;
                        CRC crc = new CRC();
                        while ((readCount = in.read(data, dataOffset, dataLength)) != -1) {
                            if (readCount == 0) {
                                continue;
                            }
                            if (len == -1) {
                                // first byte: length of the encrypted header (CRC + version) that follows it
                                len = data[0] & 0x000000FF;
                                if (len == 0) {
                                    WebUtil.printFinshJson(1, "无效的升级文件", response);
                                    return;
                                }
                            }
                            rLen += readCount;
                            if (fileVersion == null) {
                                if (rLen < len + 1) {
                                    dataOffset = rLen;
                                    dataLength = (data.length - rLen);
                                    if (dataLength <= 0) {
                                        throw new IOException("Read error!");
                                    }
                                    continue;
                                }
                                try {
                                    // serialized javax.crypto.spec.SecretKeySpec (AES); the last 16 bytes hold the key (placeholder)
                                    byte[] keyBytes = new byte[] {(byte) 172, (byte) 237, 0, 5, 115, 114, 0, 31, 106, 97, 118, 97, 120, 46, 99, 114, 121, 112, 116, 111, 46, 115, 112, 101, 99, 46, 83, 101, 99, 114, 101, 116, 75, 101, 121, 83, 112, 101, 99, 91, 71, 11, 102, (byte) 226, 48, 97, 77, 2, 0, 2, 76, 0, 9, 97, 108, 103, 111, 114, 105, 116, 104, 109, 116, 0, 18, 76, 106, 97, 118, 97, 47, 108, 97, 110, 103, 47, 83, 116, 114, 105, 110, 103, 59, 91, 0, 3, 107, 101, 121, 116, 0, 2, 91, 66, 120, 112, 116, 0, 3, 65, 69, 83, 117, 114, 0, 2, 91, 66, (byte) 172, (byte) 243, 23, (byte) 248, 6, 8, 84, (byte) 224, 2, 0, 0, 120, 112, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                                    ByteArrayInputStream keyInput = new ByteArrayInputStream(keyBytes);
                                    Key key = CryptoUtil.readKeyFromInputStream(keyInput);
                                    byte[] head = CryptoUtil.decrypt(data, 1, len, key);
                                    if (head.length < 8) {
                                        WebUtil.printFinshJson(1, "无效的升级文件", response);
                                        return;
                                    }
                                    fileCrc = BytesTool.bytesToInt(head);
                                    fileVersion = new String(head, 4, head.length - 4, "UTF-8");
                                    UpgradeService upgradeService = (UpgradeService) ServiceUtil.getServiceContext().getService(UpgradeService.class);
                                    if (upgradeService.compareVersion(fileVersion, currentVersion) <= 0) {
                                        WebUtil.printFinshJson(1, "升级文件的版本低于当前设备应用程序的版本", response);
                                        return;
                                    }
                                    File dir = new File(PathFinder.findRuntimeTempDayDir(), id);
                                    if (!dir.exists() || !(dir.isDirectory())) {
                                        dir.mkdirs();
                                    }
                                    upgrageFile = new File(dir, "PD_" + fileVersion + "_" + System.currentTimeMillis() + ".apk");
                                    File upgrageParent = upgrageFile.getCanonicalFile().getParentFile();
                                    if (upgrageParent == null || !upgrageParent.equals(dir.getCanonicalFile())) {
                                        upgrageFile = null;
                                        WebUtil.printFinshJson(1, "无效的升级文件", response);
                                        return;
                                    }
                                    writer = new FileOutputStream(upgrageFile);
                                    try {
                                        dataOffset = len + 1;
                                        int remain = rLen - dataOffset;
                                        if (remain > 0) {
                                            crc.update(data, dataOffset, remain);
                                            writer.write(data, dataOffset, remain);
                                        }
                                        dataOffset = 0;
                                        dataLength = data.length;
                                        continue;
                                    } catch (Exception ex) {
                                        try {
                                            writer.close();
                                        } catch (Exception aex) {
                                        }
                                        upgrageFile.delete();
                                        upgrageFile = null;
                                        WebUtil.printFinshJson(1, "保存文件异常", response);
                                        return;
                                    }
                                } catch (Exception ex) {
                                    WebUtil.printFinshJson(1, "无效的升级文件", response);
                                    return;
                                }
                            } else {
                                try {
                                    crc.update(data, dataOffset, readCount);
                                    writer.write(data, dataOffset, readCount);
                                } catch (Exception ex) {
                                    try {
                                        writer.close();
                                    } catch (Exception aex) {
                                    }
                                    upgrageFile.delete();
                                    upgrageFile = null;
                                    WebUtil.printFinshJson(1, "保存文件异常", response);
                                    return;
                                }
                            }
                        }
                        if (fileVersion == null || fileVersion.length() == 0) {
                            WebUtil.printFinshJson(1, "无效的升级文件", response);
                            return;
                        }
                        try {
                            writer.close();
                        } catch (Exception ex) {
                            upgrageFile.delete();
                            upgrageFile = null;
                            WebUtil.printFinshJson(1, "保存文件异常", response);
                            return;
                        }
                        if (fileCrc != crc.getDigest()) {
                            upgrageFile.delete();
                            upgrageFile = null;
                            WebUtil.printFinshJson(1, "保存文件异常", response);
                            return;
                        }
                    } catch (Exception ex) {
                        WebUtil.printFinshJson(1, "无效的升级文件", response);
                        return;
                    }
                } catch (Exception ex) {
                    WebUtil.printFinshJson(1, "保存文件异常", response);
                    continue;
                } finally {
                    in.close();
                }
                break;
            }
            if (!have || upgrageFile == null || !(upgrageFile.isFile()) || fileVersion == null || fileVersion.length() == 0) {
                WebUtil.printFinshJson(1, "缺少上传的文件", response);
                return;
            }
            String path = request.getContextPath() + "/downloadParkingDisplayUpgradeFile.action?filePath=" +
                    BytesTool.compressBytes(upgrageFile.getAbsolutePath().getBytes("UTF-8"));
            OperationFuture<Integer> opf = WlykLaneDisplayAction.upgradeByUrl(config.getConfig_value(), path, ServiceUtil.getServiceContext().getHttpServiceServer().getPort(),
                    fileVersion, fileCrc);
            try {
                Integer result = opf.get(7, TimeUnit.SECONDS);
                if (result == null) {
                    WebUtil.printFinshJson(1, "响应操时", response);
                    return;
                } else if (result == 10000) {
                    upgrageFile.delete();
                    WebUtil.printFinshJson(1, "升级文件的版本低于当前设备应用程序的版本", response);
                    return;
                } else if (result == 0) {
                    String payload = config.getConfig_value() + "," + fileVersion;
                    String queryId = BytesTool.compressBytes(payload.getBytes("UTF-8"));
                    WebUtil.printFinshJson(0, queryId, response);
                    return;
                } else {
                    WebUtil.printFinshJson(result, "", response);
                    return;
                }
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, "响应超时", response);
                    return;
                }
                WebUtil.printFinshJson(1, "网络错误", response);
                return;
            }
        } else if ("getVersion1".equals(op)) {
            String queryId = request.getParameter("queryId");
            if (queryId == null || queryId.length() == 0) {
                WebUtil.printFinshJson(400, "参数错误", response);
                return;
            }
            String ip;
            String waitUpgrageVersion;
            try {
                String requestStr = new String(BytesTool.unCompress(queryId), "UTF-8");
                String[] tmp = requestStr.split(",");
                ip = tmp[0];
                waitUpgrageVersion = tmp[1];
            } catch (Exception ex) {
                WebUtil.printFinshJson(400, "参数错误", response);
                return;
            }
            OperationFuture<KeyValueEntry<String, String>> opf = WlykLaneDisplayAction.getVersion(ip, 3100L);
            try {
                KeyValueEntry<String, String> result = opf.get(3, TimeUnit.SECONDS);
                if (result == null || result.getValue() == null || result.getValue().length() == 0) {
                    WebUtil.printFinshJson(1, "响应超时", response);
                    return;
                } else {
                    UpgradeService upgradeService = (UpgradeService) ServiceUtil.getServiceContext().getService(UpgradeService.class);
                    if (upgradeService.compareVersion(result.getValue(), waitUpgrageVersion) >= 0) {
                        WebUtil.printFinshJson(0, result.getValue(), response);
                    } else {
                        WebUtil.printFinshJson(3, result.getValue(), response);
                    }
                    return;
                }
            } catch (Exception ex) {
                if (opf.getException() instanceof TimeoutException) {
                    WebUtil.printFinshJson(1, "响应超时", response);
                } else {
                    WebUtil.printFinshJson(2, "网络错误", response);
                }
                return;
            }
        }
    }

}
