/*
 * Pushes locally logged data changes to the bound cloud car park. Each run reads the cloud car
 * park id and, the first time an instance sees an id, seeds the change log from whole tables. It
 * then pages through ck_cloud_ddl_sync_log in id order, loads each changed row, uploads its
 * pictures when the connection asks for them, serialises the row to JSON and sends it with
 * uploadSyncRecord. A log row is deleted once the cloud answers "0" or the row needs no upload;
 * disconnection, no answer or some error codes end the run, leaving remaining rows for a later
 * run.
 */
package com.brasavo.carpark.cloud;

import com.google.gson.Gson;
import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @ClassName: CloudSyncDataJob
 * @Description: 同步数据到云端
 *
 */
public class CloudSyncDataJob extends JobTask {

    /**
     * 
     * @Fields cloudInsertidBaisc : 插入的数据使用这个基数到id
     */
    private static final long cloudInsertidBaisc = 0x4000000000000000l;

    /**
     * Tables that checkInitData registers in ck_cloud_sync_table for each cloud id and, while
     * their state is 0, copies into the change log as inserts; new tables are appended to vmap in
     * this array's order after those already stored.
     */
    private final String[] syncTables = { "ck_carpark_host_sync", "ck_carpark_user_sync", "ck_carpark_role_sync",
            "ck_carpark_role_permission_sync", "ck_carpark_area_sync", "ck_carpark_channel_sync",
            "ck_carpark_channel_area_sync", "ck_carpark_equipment_sync", "ck_carpark_equipment_config_sync",
            "ck_carpark_channel_equipment_sync", "ck_carpark_passport_type_sync", "ck_carpark_car_type_sync",
            "ck_carpark_attribute_sync", "ck_carpark_strategy_sync", "ck_carpark_special_date_sync",
            "ck_carpark_space_type_sync", "ck_carpark_space_type_define_sync", "ck_carpark_space_type_quantity_sync",
            "ck_carpark_pass_permission_sync", "ck_carpark_date_range_sync", "ck_carpark_pass_permission_channel_sync",
            "ck_carpark_recharge_rule_sync", "ck_carpark_charge_rule_sync", "ck_carpark_charge_segment_rule_sync",
            "ck_carpark_charge_time_len_range_sync", "ck_carpark_passport_sync", "ck_carpark_car_owner_sync",
            "ck_carpark_discount_project_sync",
            // 商户相关
            "ck_carpark_merchant", "ck_carpark_merchant_user", "ck_carpark_merchant_coupon_proj",
            "ck_carpark_merchant_coupon_rule",
            // 动态数据
            "ck_carpark_presence_record", "ck_carpark_duty_number",
            // 卡券相关订单
            "ck_carpark_merchant_coupon_order", "ck_carpark_discount_record",
            // 通行记录
            "ck_carpark_illegal_pass_record", "ck_carpark_cancel_pass_record", "ck_carpark_transaction",
            "ck_carpark_merchant_coupon_use_record", "ck_carpark_pass_record",
            // 操作日志
            "ck_carpark_operation_log",
            // 临时车辆编号同步表
            "ck_carpark_visit_auth_sync"

    };
    /**
     * Maps a table to a number field: an INSERT of one of these tables whose field already starts
     * with CLOUD_NO_PREFIX is taken as already in the cloud, and its log row is dropped without
     * sending.
     */
    private final static Map<String, String> needCheckDataMap = new HashMap<String, String>();
    private static final String CLOUD_NO_PREFIX = "SP";
    private static final String record_no_str = "record_no";
    private static final String ck_carpark_cancel_pass_record_str = "ck_carpark_cancel_pass_record";
    private static final String ck_carpark_pass_record_str = "ck_carpark_pass_record";
    private static final String ck_carpark_operation_log_str = "ck_carpark_operation_log";
    private static final String ck_carpark_illegal_pass_record_str = "ck_carpark_illegal_pass_record";
    static {
        needCheckDataMap.put("ck_carpark_transaction", "tansaction_no");
        needCheckDataMap.put("ck_carpark_discount_record", "discount_no");
        // 图片相关字段
        picPathNames = new String[] { "enter_car_pic", "enter_plate_pic", "enter_face_pic", "exit_car_pic",
                "exit_plate_pic", "exit_face_pic", "certificate_pic", "pic_path", "head_photo" };
    }
    // 云车场id，用于确定是否要改变线上车场
    private String cloudId;
    /**
     * 图片字段名
     */
    private static String[] picPathNames;

    /**
     * Every stop case returns without error, so the job's own schedule decides when unsent rows
     * are retried; rows not deleted stay in the log, and the id cursor starts again at 0 on the
     * next run.
     */
    protected void doRun() throws Exception {
        String cloud_cardpark_id = ServiceUtil.getServiceContext().getCarpark().getCloud_carpark_id();
        CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        // With no cloud car park bound, the whole change log is cleared, so nothing builds up
        // while unbound.
        if (cloud_cardpark_id == null || cloud_cardpark_id.length() == 0) {
            // 无需同步数据
            daoService.delete(new SearchParam("ck_cloud_ddl_sync_log"));
            return;
        }

        // Seeding runs on the first run of this instance and whenever the bound cloud id changes;
        // cloudId is set only after checkInitData returns, so if seeding throws it is attempted
        // again on the next run.
        if (!cloud_cardpark_id.equals(cloudId)) {
            checkInitData(daoService, cloud_cardpark_id);
            cloudId = cloud_cardpark_id;
        }
        CloudContext cloudContext = ServiceUtil.getServiceContext().getCloudContext();
        CloudConnection conn = null;
        if (cloudContext.getCloudConnectionManager() != null) {
            conn = cloudContext.getCloudConnectionManager().getCloudConnection();
        }
        // No manager, no connection or an invalid connection ends the run with the log untouched.
        if (conn == null) {
            return;
        }

        if (!conn.isValid()) {
            return;
        }
        int fetchSize = 500; // 每次取500条数据
        // Cursor over log ids: each page asks for ids greater than the last one handled, so
        // deleting rows does not shift paging, and rows skipped or left in place are not revisited
        // until the next run.
        long id = 0;
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final String INSERT = "I";
        final String UPDATE = "U";
        final String DELETE = "D";
        final String ck_carpark_role_sync = "ck_carpark_role_sync";
        // 获取云端数据保留时间

        int maxRemainDays = 0;
        // Retention window in days for pass, cancel-pass, operation-log and illegal-pass rows: a
        // positive value below 7 is raised to 7 ("3" gives 7, "30" stays 30), while a missing,
        // blank, zero, negative or unparsable value leaves 0, which turns the age check off.
        try {
            String configValue = ServiceUtil.getServiceContext().getConfig()
                    .getProperty("record.upload.cloud.max.retention.days");
            if (configValue != null) {
                configValue = configValue.trim();
                if (configValue.length() > 0) {
                    int retentionDays = Integer.parseInt(configValue);
                    if (retentionDays > 0) {
                        if (retentionDays < 7) {
                            retentionDays = 7;
                        }
                        maxRemainDays = retentionDays;
                    }
                }
            }
        } catch (Exception ex) {

        }
        Gson gson = GsonBuilder.create();
        RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
        do {
            // Always page 1 with 500 rows and no count query; the id-greater-than condition is
            // what advances through the log.
            Pagination pag = new Pagination();
            pag.setPageSize(fetchSize);
            pag.setRecordsCount(fetchSize);
            pag.setGotoPage(1);
            pag.setNeedQueryCount(false);

            List<Map<String, Object>> list = daoService.selectList(
                    new SearchParam("ck_cloud_ddl_sync_log").addGT("id", id).setOrerbySql("id"), pag);
            // 无数据代表同步完成
            if (list == null || list.isEmpty()) {
                return;
            }
            for (Map<String, Object> log : list) {
                // Checked before each log row, so a dropped link stops the batch mid-page; the
                // current row is untouched and is sent on a later run.
                if (!conn.isConnected()) {
                    return; // 断线了 立即中断操作
                }
                id = (Long) log.get("id");
                String table_name = (String) log.get("table_name");
                String op_type = (String) log.get("op_type");
                Long pk_value = (Long) log.get("pk_value");
                final Date op_time = (Date) log.get("op_time");
                // Recent inserts with a key above cloudInsertidBaisc are skipped without deleting
                // their log row: with op_time 3 s ago, nowMills is 3000 and the row waits; at 5000
                // ms or more, or with op_time in the future, it is sent.
                if (pk_value > cloudInsertidBaisc && INSERT.equals(op_type) && op_time != null) {
                    long nowMills = System.currentTimeMillis() - op_time.getTime();
                    if (nowMills >= 0 && nowMills < 5000l) {
                        // 插入不足5秒的数据本次先跳过
                        continue;
                    }
                }
                String record;
                if (INSERT.equals(op_type) || UPDATE.equals(op_type)) {
                    // The changed row is looked up by primary key through the entity class mapped
                    // to the table; if it no longer exists there is nothing to send, so the log
                    // row is dropped.
                    Class<?> poClass = daoService.getPoClass(table_name);
                    SearchParam searchParam = new SearchParam();
                    searchParam.setWhereString(" id = " + pk_value);
                    Object obj = daoService.selectOne(searchParam, poClass);
                    if (obj == null) {
                        daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
                        continue;
                    }
                    // Rows older than the retention window are not sent and their log rows are
                    // removed; a null time, or an entity of another class, skips the check and the
                    // row is sent.
                    if (maxRemainDays > 0) {

                        if ("ck_carpark_pass_record".equals(table_name)
                                || "ck_carpark_cancel_pass_record".equals(table_name)) {
                            if (obj instanceof CarparkPassRecord) {
                                CarparkPassRecord re = (CarparkPassRecord) obj;
                                if (re.getPass_time() != null) {
                                    // Cutoff is the current moment minus maxRemainDays, time of
                                    // day included; with 7 days, a row passed 7 days and one hour
                                    // ago is dropped, one passed 6 days ago is sent.
                                    Calendar cl = Calendar.getInstance();
                                    cl.add(Calendar.DAY_OF_YEAR, 0 - maxRemainDays);
                                    if (re.getPass_time().before(cl.getTime())) {
                                        // 记录本身在云端的保留时间范围之外，直接删除云端同步记录
                                        daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
                                        continue;
                                    }
                                }
                            }
                        } else if ("ck_carpark_operation_log".equals(table_name)) {
                            if (obj instanceof CarparkOperationLog) {
                                CarparkOperationLog re = (CarparkOperationLog) obj;
                                if (re.getOp_time() != null) {
                                    Calendar cl = Calendar.getInstance();
                                    cl.add(Calendar.DAY_OF_YEAR, 0 - maxRemainDays);
                                    if (re.getOp_time().before(cl.getTime())) {
                                        // 记录本身在云端的保留时间范围之外，直接删除云端同步记录
                                        daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
                                        continue;
                                    }
                                }
                            }

                        } else if ("ck_carpark_illegal_pass_record".equals(table_name)) {
                            if (obj instanceof CarparkIllegalPassRecord) {
                                CarparkIllegalPassRecord re = (CarparkIllegalPassRecord) obj;
                                if (re.getPass_time() != null) {
                                    Calendar cl = Calendar.getInstance();
                                    cl.add(Calendar.DAY_OF_YEAR, 0 - maxRemainDays);
                                    if (re.getPass_time().before(cl.getTime())) {
                                        // 记录本身在云端的保留时间范围之外，直接删除云端同步记录
                                        daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
                                        continue;
                                    }
                                }
                            }

                        }
                    }
                    JavaBeanMap beanMap = new JavaBeanMap(obj);
                    // Only inserts are checked for an existing cloud number; updates to these
                    // tables are always sent.
                    if (INSERT.equals(op_type) && needCheckDataMap.containsKey(table_name)) {
                        String fieldName = needCheckDataMap.get(table_name);
                        String ucode = (String) beanMap.get(fieldName);
                            if (ucode != null && ucode.startsWith(CLOUD_NO_PREFIX)) {
                            // 已经同步到云端了，删除同步日志
                            daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
                            continue;
                        }
                    }
                    // A record_no field that exists but is null gets a local number built from the
                    // key, so pk 42 becomes "C42"; a filled value is kept.
                    if (beanMap.containsKey(record_no_str)) {
                        Object re = beanMap.get(record_no_str);
                        if (re == null) {
                            beanMap.put(record_no_str, "C" + pk_value.toString());
                        }
                    }
                    // Each picture field is handled on its own: a missing file, an extension not
                    // accepted, an empty file, a size above 2*1024*1024 = 2097152 bytes or any
                    // upload error skips only that picture, and the record itself is still sent.
                    if (conn.isNeedUploadPic()) {
                        for (String picPathName : picPathNames) {
                            if (!beanMap.containsKey(picPathName)) {
                                continue;
                            }
                            String dbpath = (String) beanMap.get(picPathName);
                            if (dbpath != null && dbpath.length() > 0) {
                                String path = recordSaveService.getLocalPicPath(dbpath);
                                File picFile = new File(path);
                                if (!picFile.exists() || !picFile.isFile()) {
                                    continue;
                                }
                                String ext = getCanUploadExt(picFile.getName());
                                if (ext == null) {
                                    ServiceLog.getLog().warn("Unable to upload image, incorrect suffix: " + dbpath);
                                    continue;
                                }
                                long fileLen = picFile.length();
                                if (fileLen > 2 * 1024 * 1024) {
                                    // 图片太大
                                    ServiceLog.getLog().warn("Unable to upload image, the image is too large");
                                    continue;
                                } else if (fileLen == 0) {
                                    continue;
                                }
                                // ck_cloud_upload_pic caches uploads by local pic_path, so a
                                // picture shared by several records is uploaded once; the
                                // do-while(false) lets each outcome leave through break.
                                try {
                                    // 查看图片是否已经存在，存在就不必重新上传了
                                    Map<String, Object> map = daoService.selectOne(
                                            new SearchParam("ck_cloud_upload_pic").addEQ("pic_path", dbpath));
                                    String remote_server_path = null;
                                    do {
                                        if (map != null) {
                                            // 已经存在，直接获取对应的线上地址
                                            remote_server_path = (String) map.get("remote_server_path");
                                            break;
                                        }
                                        int width;
                                        int height;
                                        // Plate crops, whose path contains "plateSmall_", are
                                        // scaled to 105x35 and other pictures to 800x450, both at
                                        // quality 0.7; if compression returns nothing, the raw
                                        // file bytes are read and sent instead.
                                        if (dbpath.indexOf("plateSmall_") != -1) {
                                            // 车牌图片
                                            width = 105;
                                            height = 35;
                                        } else {
                                            width = 800;
                                            height = 450;
                                        }
                                        byte[] data = ServiceUtil.compressPic(picFile, width, height, 0.7f);
                                        if (data == null || data.length == 0) {
                                            FileInputStream r = new FileInputStream(picFile);
                                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                                            try {
                                                byte[] buff = new byte[1024];
                                                int len;
                                                while ((len = r.read(buff)) != -1) {
                                                    output.write(buff, 0, len);
                                                }
                                            } finally {
                                                r.close();
                                            }
                                            data = output.toByteArray();
                                        }
                                        KeyValueEntry<Integer, String> entry = conn.uploadPicToCloud(dbpath, data);
                                        // Key 0 means the upload succeeded; any other key, or a
                                        // null entry, writes no cache row, so the picture is tried
                                        // again with the next record that refers to it.
                                        if (entry == null || entry.getKey() != 0) {
                                            break; // 不成功
                                        }
                                        remote_server_path = entry.getValue();
                                        if (remote_server_path == null || remote_server_path.length() <= 0) {
                                            ServiceLog.getLog().warn(
                                                    "Uploading the image to the server returned a success, but the server image path was not returned");
                                            break;
                                        }
                                        // A failed cache insert is only logged: the upload has
                                        // already happened, and the picture will simply be
                                        // uploaded again next time.
                                        try {
                                            map = new LinkedHashMap<String, Object>();
                                            map.put("id", daoService.getSequece("ck_cloud_common_seq"));
                                            map.put("pic_path", dbpath);
                                            map.put("upload_time", ServiceUtil.getNow());
                                            map.put("remote_server_path", remote_server_path);
                                            daoService.insert(map, "ck_cloud_upload_pic");
                                        } catch (Exception ex) {
                                            ServiceLog.getLog().warn("Failed to save server image path to database", ex);
                                        }
                                    } while (false);
                                } catch (Exception ex) {
                                    ServiceLog.getLog().warn("Upload picture error, cause: " + ex.getMessage());
                                }
                            }
                        }
                    }
                    record = gson.toJson(obj);
                } else if (DELETE.equals(op_type)) {
                    // Deletes send only the key: "C" plus the key for every table except
                    // ck_carpark_role_sync, so pk 42 gives "C42" there and the bare "42" for
                    // roles.
                    if (ck_carpark_role_sync.equals(table_name)) {
                        // 角色表不带前缀
                        record = pk_value.toString();
                    } else {
                        record = "C" + pk_value;
                    }
                } else {
                    // An op type other than I, U or D can never be sent, so its log row is dropped
                    // rather than blocking the log.
                    daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
                    continue;
                }
                // The change time goes out as yyyy-MM-dd HH:mm:ss in the local time zone, with the
                // table name, op type and record text.
                SyncRecord syncData = new SyncRecord();
                syncData.setOpTime(df.format(op_time));
                syncData.setOpType(op_type);
                syncData.setTableName(table_name);
                syncData.setRecord(record);
                // No reply, an empty code or "-1" ends the run and keeps this log row; "0" deletes
                // it; any other code is logged, and "1000" or "1001" end the run while other codes
                // move on and leave this row for the next run.
                Map<String, Object> dataMap = conn.uploadSyncRecord(syncData);
                if (dataMap == null) {
                    return; // 无返回值
                }
                String resultCode = (String) dataMap.get("responseCode");
                if (resultCode == null || resultCode.length() == 0) {
                    return; // 无返回值
                }
                if ("-1".equals(resultCode)) {
                    // 推送失败
                    return;
                }
                if ("0".equals(resultCode)) {
                    daoService.delete(new SearchParam("ck_cloud_ddl_sync_log").addEQ("id", id));
                } else {
                    ServiceLog.getLog().warn("The operation returned by the cloud server failed: " + resultCode
                            + ", cause: " + dataMap.get("responseMsg") + ", table: " + table_name + ", id:" + pk_value
                            + ", operation: " + op_type);
                    if ("1000".equals(resultCode)) {
                        return;
                    }
                    if ("1001".equals(resultCode)) {
                        return;
                    }
                }
            }
            // 已经完成已成记录的同步 本次同步可以结束
            if (list.size() < fetchSize) {
                // A short page means the cursor reached the end of the log as read; a full page of
                // 500 always fetches another, even if every row in it was skipped.
                break;
            }
        } while (true);
    }

    /**
     * Takes the text after the last dot, lower-cased, and accepts only jpg, jpeg, gif, png and
     * bmp: "car.JPG" gives "jpg", while "car.tiff", a name with no dot or a name ending in a dot
     * give null.
     */
    private String getCanUploadExt(String fileName) {
        String ext = null;
        int i = fileName.lastIndexOf('.');
        if (i != -1) {
            ext = fileName.substring(i + 1);
        }
        if (ext == null) {
            return null;
        }
        ext = ext.toLowerCase();
        if ("jpg".equals(ext) || "jpeg".equals(ext) || "gif".equals(ext) || "png".equals(ext) || "bmp".equals(ext)) {
            return ext;
        }
        return null;
    }

    /**
     * 
     * @Title: checkInitData
     * @Description: 检查初始化数据
     * @param daoService
     * @param parkId 线上车场id
     */
    private void checkInitData(CommonDaoService daoService, String parkId) {
        // 检查状态 如果状态为0，则将该表纳入同步日志记录
        List<Map<String, Object>> list = daoService
                .selectList(new SearchParam("ck_cloud_sync_table").addEQ("cloud_id", parkId), null);
        // Seeding state per table for this cloud id: 0 means its rows still have to be copied into
        // the change log, 1 means they already were.
        Map<String, Integer> vmap = new LinkedHashMap<>();
        if (list != null && !list.isEmpty()) {
            for (Map<String, Object> m : list) {
                String table_name = (String) m.get("table_name");
                Integer state = (Integer) m.get("state");
                vmap.put(table_name, state);
            }
        }
        // Each table of syncTables without a row for this cloud id gets one with state 0, so
        // binding a new cloud id seeds every table once.
        for (String tableName : syncTables) {
            if (!vmap.containsKey(tableName)) {
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("id", daoService.getSequece("ck_cloud_common_seq"));
                m.put("table_name", tableName);
                m.put("cloud_id", parkId);
                m.put("state", 0);
                daoService.insert(m, "ck_cloud_sync_table");
                vmap.put(tableName, 0);
            }
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // minTime is midnight 30 days back: at 15:20 on any day it is 00:00:00 of the date 30 days
        // earlier. Only pass, cancel-pass, operation-log and illegal-pass rows are limited by it;
        // other tables are copied in full.
        Calendar cl = Calendar.getInstance();
        cl.set(Calendar.MILLISECOND, 0);
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.HOUR_OF_DAY, 0);
        cl.add(Calendar.DAY_OF_YEAR, -30);
        String minTime = df.format(cl.getTime());
        for (Map.Entry<String, Integer> entry : vmap.entrySet()) {
            if (entry.getValue() == 0) {
                String orderBy = " a.id";
                String dataWhere = "";
                // Pass and cancel-pass rows are ordered by pass_time and presence rows by
                // enter_time, others by id, so the new log ids follow that order and doRun,
                // reading by log id, sends rows in it.
                if ("ck_carpark_pass_record".equals(entry.getKey())
                        || "ck_carpark_cancel_pass_record".equals(entry.getKey())) {
                    orderBy = " a.pass_time";
                    dataWhere = "where a.pass_time>='" + minTime + "'";
                } else if ("ck_carpark_presence_record".equals(entry.getKey())) {
                    orderBy = " a.enter_time";
                } else if ("ck_carpark_operation_log".equals(entry.getKey())) {
                    dataWhere = "where a.op_time>='" + minTime + "'";
                } else if ("ck_carpark_illegal_pass_record".equals(entry.getKey())) {
                    dataWhere = "where a.pass_time>='" + minTime + "'";
                }
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                // One INSERT ... SELECT logs every matching row as an 'I' change stamped with the
                // current time, taking log ids from ck_cloud_ddl_sync_log_seq.
                String sql = "insert into ck_cloud_ddl_sync_log (id,table_name,pk_value,op_type,op_time,op_service) ";
                sql += " select nextval('ck_cloud_ddl_sync_log_seq') as id, '" + entry.getKey()
                        + "' as table_name, a.id as pk_value, 'I' as op_type, '" + now
                        + "' AS op_time, 'cloudSyncDataService' AS op_service from " + entry.getKey() + " a " + dataWhere
                        + " order by " + orderBy;
                daoService.insertBySql(sql);
                // The state becomes 1 only after the copy succeeds, so a table is seeded once per
                // cloud id; if the copy throws, its state stays 0 and the whole seeding is run
                // again later.
                CommonParam updateParm = new CommonParam("ck_cloud_sync_table");
                updateParm.addEQ("table_name", entry.getKey());
                updateParm.addEQ("cloud_id", parkId);
                updateParm.addUpdate("state", 1);
                daoService.update(updateParm);
            }
        }
    }
}
