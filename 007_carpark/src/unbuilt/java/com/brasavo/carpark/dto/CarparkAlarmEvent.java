/*
 * Holds one alarm event row as a mutable bean, with two groups of int codes: alarm kinds numbered
 * 1 to 6, and plate-analysis statuses 0, 1, 2, 100, 101 and 102. An event carries a start, a
 * latest and a release moment with picture paths; start and latest each have both a plain time and
 * a device time. It also records host, device and channel, plate number, and cloud upload fields.
 * Accessors only store and return values; nothing ties the codes to the Integer fields or checks
 * them.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

/**
 * Unlike the two other tables in this package, this annotation's table name has no ck_ prefix.
 */
@Table("carpark_alarm_event")
public class CarparkAlarmEvent {
    /**
     * Though written in hex, 0x01 to 0x06 are simply 1 to 6. The six run with no gap despite the
     * mixed ALARM_ and ALARM_TYPE_ prefixes.
     */
    public static final int ALARM_VEHICLE_PASS = 0x01; // 车辆持续通行
    public static final int ALARM_TYPE_PERSON_STAY = 0x02; // 行人停留
    public static final int ALARM_TYPE_NON_MOTOR_STAY = 0x03; // 非机动车停留
    public static final int ALARM_VEHICLE_JAM = 0x04; // 车辆拥堵
    public static final int ALARM_TYPE_VEHICLE_STAY = 0x05; // 车辆停留
    public static final int ALARM_BARRIER_GATE_LONG_ABNORMAL = 0x06; //长时间栏杆异常

    //车牌结果分析：0-报警，1-车辆到达，2-车辆滞留，100-撤警，101-车辆回退，102-车辆穿行
    public static final int STATUS_ALARM = 0x00;
    /**
     * Status values overlap the type values: 1 is both ALARM_VEHICLE_PASS and
     * STATUS_VEHICLE_COMING, and 2 is both ALARM_TYPE_PERSON_STAY and STATUS_VEHICLE_STAY. A bare
     * number therefore means something only next to the field it was read from.
     */
    public static final int STATUS_VEHICLE_COMING = 0x01;
    public static final int STATUS_VEHICLE_STAY = 0x02;
    /**
     * 0x64, 0x65 and 0x66 are decimal 100, 101 and 102, the upper codes listed in the comment
     * above; nothing is defined between 2 and 100.
     */
    public static final int STATUS_RELEASE = 0x64;
    public static final int STATUS_VEHICLE_BACK = 0x65;
    public static final int STATUS_VEHICLE_PASS_THROUGH = 0x66;

    /**
     * id and alarm_ref_id are separate Longs; both stay null until set, and neither accessor fills
     * the other.
     */
    private Long id;

    private Long alarm_ref_id;
    private Date alarm_start_time;
    /**
     * The device time is a field apart from alarm_start_time. Setting one leaves the other
     * unchanged, so the two may hold different instants.
     */
    private Date alarm_start_device_time;
    private Integer alarm_type;
    private Integer alarm_status;
    private Long alarm_type_id;
    /**
     * alarm_times is an Integer, so null and 0 differ; code that adds to it must handle null
     * before unboxing.
     */
    private Integer  alarm_times;
    private String alarm_start_pic_path;
    /**
     * The latest time, device time and picture are updated on their own; writing them never
     * touches the start fields.
     */
    private Date alarm_latest_time;
    private Date alarm_latest_device_time;
    private String alarm_latest_pic_path;
    /**
     * alarm_release_time and alarm_release_pic_path stay null until their setters are called.
     */
    private Date alarm_release_time;
    private String alarm_release_pic_path;
    private String alarm_small_pic_path;
    private Integer alarm_level;
    private String host_no;
    private String device_no;
    private String channel_no;
    private String plate_number;

    /**
     * upload_cloud_event_id and upload_cloud_time are independent fields; setting the id does not
     * stamp the time.
     */
    private Long upload_cloud_event_id;
    private Date upload_cloud_time;
    private Date created_time;
    private Date last_updated_time;

    private Integer carpark_id;
    private Integer project_id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAlarm_ref_id() {
        return alarm_ref_id;
    }

    public void setAlarm_ref_id(Long alarm_ref_id) {
        this.alarm_ref_id = alarm_ref_id;
    }

    public Date getAlarm_start_time() {
        return alarm_start_time;
    }

    public void setAlarm_start_time(Date alarm_start_time) {
        this.alarm_start_time = alarm_start_time;
    }

    /**
     * These one-line accessors behave like the others: the getter returns the stored Date
     * reference, and the setter keeps the caller's.
     */
    public Date getAlarm_start_device_time(){return alarm_start_device_time;}

    public void setAlarm_start_device_time(Date alarm_start_device_time){this.alarm_start_device_time = alarm_start_device_time;}

    public Integer getAlarm_type() {
        return alarm_type;
    }

    public void setAlarm_type(Integer alarm_type) {
        this.alarm_type = alarm_type;
    }

    public Integer getAlarm_status() {
        return alarm_status;
    }

    /**
     * Accepts any Integer, including null or a type code such as 6, without checking it against
     * the STATUS_ constants.
     */
    public void setAlarm_status(Integer alarm_status) {
        this.alarm_status = alarm_status;
    }

    public Long getAlarm_type_id() {
        return alarm_type_id;
    }

    public void setAlarm_type_id(Long alarm_type_id) {
        this.alarm_type_id = alarm_type_id;
    }

    public Integer getAlarm_times() {
        return alarm_times;
    }

    public void setAlarm_times(Integer alarm_times) {
        this.alarm_times = alarm_times;
    }

    public String getAlarm_start_pic_path() {
        return alarm_start_pic_path;
    }

    public void setAlarm_start_pic_path(String alarm_start_pic_path) {
        this.alarm_start_pic_path = alarm_start_pic_path;
    }

    public Date getAlarm_latest_time() {
        return alarm_latest_time;
    }

    public void setAlarm_latest_time(Date alarm_latest_time) {
        this.alarm_latest_time = alarm_latest_time;
    }

    public Date getAlarm_latest_device_time() {
        return alarm_latest_device_time;
    }

    public void setAlarm_latest_device_time(Date alarm_latest_device_time) {
        this.alarm_latest_device_time = alarm_latest_device_time;
    }

    public String getAlarm_latest_pic_path() {
        return alarm_latest_pic_path;
    }

    public void setAlarm_latest_pic_path(String alarm_latest_pic_path) {
        this.alarm_latest_pic_path = alarm_latest_pic_path;
    }

    public Date getAlarm_release_time() {
        return alarm_release_time;
    }

    public void setAlarm_release_time(Date alarm_release_time) {
        this.alarm_release_time = alarm_release_time;
    }

    public String getAlarm_release_pic_path() {
        return alarm_release_pic_path;
    }

    public void setAlarm_release_pic_path(String alarm_release_pic_path) {
        this.alarm_release_pic_path = alarm_release_pic_path;
    }

    public String getAlarm_small_pic_path() {
        return alarm_small_pic_path;
    }

    public void setAlarm_small_pic_path(String alarm_small_pic_path) {
        this.alarm_small_pic_path = alarm_small_pic_path;
    }

    public Integer getAlarm_level() {
        return alarm_level;
    }

    public void setAlarm_level(Integer alarm_level) {
        this.alarm_level = alarm_level;
    }

    public String getHost_no() {
        return host_no;
    }

    public void setHost_no(String host_no) {
        this.host_no = host_no;
    }

    public String getDevice_no() {
        return device_no;
    }

    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }

    public String getChannel_no() {
        return channel_no;
    }

    public void setChannel_no(String channel_no) {
        this.channel_no = channel_no;
    }

    public String getPlate_number() {
        return plate_number;
    }

    public void setPlate_number(String plate_number) {
        this.plate_number = plate_number;
    }

    public Long getUpload_cloud_event_id() {
        return upload_cloud_event_id;
    }

    public void setUpload_cloud_event_id(Long upload_cloud_event_id) {
        this.upload_cloud_event_id = upload_cloud_event_id;
    }

    public Date getUpload_cloud_time() {
        return upload_cloud_time;
    }

    public void setUpload_cloud_time(Date upload_cloud_time) {
        this.upload_cloud_time = upload_cloud_time;
    }

    public Date getCreated_time() {
        return created_time;
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    public Date getLast_updated_time() {
        return last_updated_time;
    }

    public void setLast_updated_time(Date last_updated_time) {
        this.last_updated_time = last_updated_time;
    }

    public Integer getCarpark_id() {
        return carpark_id;
    }

    public void setCarpark_id(Integer carpark_id) {
        this.carpark_id = carpark_id;
    }

    public Integer getProject_id() {
        return project_id;
    }

    public void setProject_id(Integer project_id) {
        this.project_id = project_id;
    }
}
