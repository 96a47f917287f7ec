/*
 * Data holder for one car park alarm. It records the alarm's type and a status that moves through
 * that type's lifecycle, the start, latest and release times and pictures, a repeat count and
 * level, the host, camera and channel, the plate, cloud upload details and ownership ids. The int
 * constants name the codes kept in alarm_type (1 to 6) and alarm_status, where 0 to 2 are the
 * raised and developing states and 100 to 102 form a separate group that starts at release. Every
 * accessor only reads or writes one field, so which status moves are allowed is decided by the
 * callers that set them.
 */
package com.brasavo.carpark.dto;

import java.util.Date;

public class CarparkAlarmEvent {
	/**
	 * Type codes 1 to 6, the same numbering alarm_type lists. ALARM_VEHICLE_PASS,
	 * ALARM_VEHICLE_JAM and ALARM_BARRIER_GATE_LONG_ABNORMAL belong to this set even though their
	 * names lack the TYPE_ part.
	 */
	public static final int ALARM_VEHICLE_PASS=1;//区间车辆连续通行告警
	public static final int ALARM_TYPE_PERSON_STAY=2;//人员滞留告警
	public static final int ALARM_TYPE_NON_MOTOR_STAY=3;//非机动车滞留告警
	public static final int ALARM_VEHICLE_JAM=4;//车辆拥堵排队告警
	public static final int ALARM_TYPE_VEHICLE_STAY=5;//车辆滞留告警
	public static final int ALARM_BARRIER_GATE_LONG_ABNORMAL=6;//道闸长时间关杆告警
	
	/**告警状态  start **/
	public static final int STATUS_ALARM = 0;// 触发告警
	/**
	 * Per the alarm_status notes, 1 follows 0 only for the consecutive-pass type (1), when further
	 * vehicles keep arriving while the alarm is open.
	 */
	public static final int STATUS_VEHICLE_COMING = 1;// 车辆来临
	/**
	 * Per those notes, 2 is used only by the jam type (4), marking the move from the preparing
	 * state 0 to an actual congestion alarm.
	 */
	public static final int STATUS_VEHICLE_STAY = 2;// 车辆滞留
	
	/**
	 * 100 is the end state of every transition listed on alarm_status, whatever the alarm type.
	 */
	public static final int STATUS_RELEASE = 100;// 告警解除
	/**
	 * 101 and 102 sit in the 100-and-up group with release, but they appear in none of the
	 * transitions listed on alarm_status.
	 */
	public static final int STATUS_VEHICLE_BACK = 101;// 车辆倒车
	public static final int STATUS_VEHICLE_PASS_THROUGH = 102;// 车辆快速经过
	/**告警状态  end **/
	
    private Long id;
    private Long alarm_ref_id;// 告警关联id
    /**
     * The start and latest moments each keep two times, this one and a separate device-pushed time
     * in the next field. Release keeps only alarm_release_time, so the two clocks can be compared
     * only for start and latest.
     */
    private Date alarm_start_time;// 告警开始时间
    private Date alarm_start_device_time;// 告警开始设备推送时间
    private Integer alarm_type;// 告警类型(1：区间车辆连续通行告警，2：人员滞留告警，3：非机动车滞留告警，4：车辆拥堵排队告警，5：车辆滞留告警，6：道闸长时间关杆告警)
    private Integer alarm_status;// 告警状态（区间车辆连续通行告警：0->(1)车继续来、(100)解除告警；
									//人员滞留告警：0->100 解除告警；
									//非机动车滞留告警：0->100 解除告警；
									//车辆拥堵排队告警：0 准备告警->(2)拥堵告警->(100)解除告警；
									//车辆滞留告警：0->100 解除告警；
									//道闸长时间关杆告警：0->100 解除告警）
    private Long alarm_type_id;// 告警实例id
    private Integer alarm_times;// 告警次数
    private String alarm_start_pic_path;// 告警开始图片路径
    private Date alarm_latest_time;// 告警最新时间
    private Date alarm_latest_device_time;// 告警最新设备时间
    private String alarm_latest_pic_path;// 最新图片路径
    private Date alarm_release_time;// 告警解除时间
    private String alarm_release_pic_path;// 告警解除图片路径
    private String alarm_small_pic_path;// 告警小图路径
    private Integer alarm_level;//告警级别
    private String host_no;
    private String device_no;// 相机编号
    private String channel_no;// 通道号
    private String plate_number;// 车牌号
    private Long upload_cloud_event_id;// Cloud Event Id
    private Date upload_cloud_time;// 上传Cloud Time
    private Date created_time;
    private Date last_updated_time;

    /**
     * carpark_id and project_id are Integer, while id and the alarm reference and instance ids are
     * Long, so values cannot move between them without conversion.
     */
    private Integer carpark_id;
    private Integer project_id;

    public Long getId() {
        return this.id;
    }

    public void setId(Long inId) {
        this.id = inId;
    }

    public Long getAlarm_ref_id() {
        return this.alarm_ref_id;
    }

    public void setAlarm_ref_id(Long inAlarmRefId) {
        this.alarm_ref_id = inAlarmRefId;
    }

    /**
     * The getter returns the stored mutable Date itself. Every Date field in this class is shared
     * with the caller in the same way, so editing a returned Date edits this event.
     */
    public Date getAlarm_start_time() {
        return this.alarm_start_time;
    }

    public void setAlarm_start_time(Date inAlarmStartTime) {
        this.alarm_start_time = inAlarmStartTime;
    }
    
    public Date getAlarm_start_device_time() {
        return this.alarm_start_device_time;
    }

    public void setAlarm_start_device_time(Date inAlarmStartDeviceTime) {
        this.alarm_start_device_time = inAlarmStartDeviceTime;
    }

    public Integer getAlarm_type() {
        return this.alarm_type;
    }

    public void setAlarm_type(Integer inAlarmType) {
        this.alarm_type = inAlarmType;
    }

    /**
     * alarm_status is an Integer but the STATUS constants are int, so comparing with == unboxes
     * the field and throws NullPointerException while it is still null. The same holds for
     * alarm_type against the type constants.
     */
    public Integer getAlarm_status() {
        return this.alarm_status;
    }

    public void setAlarm_status(Integer inAlarmStatus) {
        this.alarm_status = inAlarmStatus;
    }

    public Long getAlarm_type_id() {
        return this.alarm_type_id;
    }

    public void setAlarm_type_id(Long inAlarmTypeId) {
        this.alarm_type_id = inAlarmTypeId;
    }

    public Integer getAlarm_times() {
        return this.alarm_times;
    }

    public void setAlarm_times(Integer inAlarmTimes) {
        this.alarm_times = inAlarmTimes;
    }

    public String getAlarm_start_pic_path() {
        return this.alarm_start_pic_path;
    }

    public void setAlarm_start_pic_path(String inAlarmStartPicPath) {
        this.alarm_start_pic_path = inAlarmStartPicPath;
    }

    public Date getAlarm_latest_time() {
        return this.alarm_latest_time;
    }

    public void setAlarm_latest_time(Date inAlarmLatestTime) {
        this.alarm_latest_time = inAlarmLatestTime;
    }
    
    public Date getAlarm_latest_device_time() {
        return this.alarm_latest_device_time;
    }

    public void setAlarm_latest_device_time(Date inAlarmLatestDeviceTime) {
        this.alarm_latest_device_time = inAlarmLatestDeviceTime;
    }

    public String getAlarm_latest_pic_path() {
        return this.alarm_latest_pic_path;
    }

    public void setAlarm_latest_pic_path(String inAlarmLatestPicPath) {
        this.alarm_latest_pic_path = inAlarmLatestPicPath;
    }

   public Date getAlarm_release_time() {
       return this.alarm_release_time;
   }

   public void setAlarm_release_time(Date inAlarmReleaseTime) {
       this.alarm_release_time = inAlarmReleaseTime;
   }

    public String getAlarm_release_pic_path() {
        return this.alarm_release_pic_path;
    }

    public void setAlarm_release_pic_path(String inAlarmReleasePicPath) {
        this.alarm_release_pic_path = inAlarmReleasePicPath;
    }

    public String getAlarm_small_pic_path() {
        return this.alarm_small_pic_path;
    }

    public void setAlarm_small_pic_path(String inAlarmSmallPicPath) {
        this.alarm_small_pic_path = inAlarmSmallPicPath;
    }
    
    public Integer getAlarm_level() {
		return alarm_level;
	}

	public void setAlarm_level(Integer alarm_level) {
		this.alarm_level = alarm_level;
	}

	public String getHost_no() {
        return this.host_no;
    }

    public void setHost_no(String inHostNo) {
        this.host_no = inHostNo;
    }

    public String getDevice_no() {
        return this.device_no;
    }

    public void setDevice_no(String inDeviceNo) {
        this.device_no = inDeviceNo;
    }

    public String getChannel_no() {
        return this.channel_no;
    }

    public void setChannel_no(String inChannelNo) {
        this.channel_no = inChannelNo;
    }

    public String getPlate_number() {
        return this.plate_number;
    }

    public void setPlate_number(String inPlateNumber) {
        this.plate_number = inPlateNumber;
    }

    public Long getUpload_cloud_event_id() {
        return this.upload_cloud_event_id;
    }

    public void setUpload_cloud_event_id(Long inUploadCloudEventId) {
        this.upload_cloud_event_id = inUploadCloudEventId;
    }

    public Date getUpload_cloud_time() {
        return this.upload_cloud_time;
    }

    public void setUpload_cloud_time(Date inUploadCloudTime) {
        this.upload_cloud_time = inUploadCloudTime;
    }

    public Date getCreated_time() {
        return this.created_time;
    }

    public void setCreated_time(Date inCreatedTime) {
        this.created_time = inCreatedTime;
    }

  public Date getLast_updated_time() {
      return this.last_updated_time;
  }

  public void setLast_updated_time(Date inLastUpdatedTime) {
      this.last_updated_time = inLastUpdatedTime;
  }

    public Integer getCarpark_id() {
        return this.carpark_id;
    }

    public void setCarpark_id(Integer inCarparkId) {
        this.carpark_id = inCarparkId;
    }

    public Integer getProject_id() {
        return this.project_id;
    }

    public void setProject_id(Integer inProjectId) {
        this.project_id = inProjectId;
    }

}
