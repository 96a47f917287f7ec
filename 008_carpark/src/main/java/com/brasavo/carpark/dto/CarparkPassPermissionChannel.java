/*
 * Carries one row pairing a pass permission number with a channel number, as a mutable bean tagged
 * with ck_carpark_pass_permission_channel_sync. It holds pass_permission_no just as
 * CarparkPassPermission does, and nothing in this class stops several rows from sharing one
 * permission number, each with its own channel_no and record_no.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

@Table("ck_carpark_pass_permission_channel_sync")
public class CarparkPassPermissionChannel {
  /**
   * id
   */
  private Long id;
  /**
   * 放行权限编号
   */
  private String pass_permission_no;
  /**
   * 通道编号
   */
  private String channel_no;
  /**
   * 最后更新时间
   */
  private Date last_updated_time;
  /**
   * 所属停车场 id
   */
  private Integer carpark_id;
  /**
   * 所属方舟项目 id
   */
  private Integer project_id;
  /**
   * 唯一编号
   */
  private String record_no;

  /**
   * The constructor follows the fields here, unlike the other classes in this package; all fields
   * start null.
   */
  public CarparkPassPermissionChannel(){};

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getPass_permission_no() {
    return pass_permission_no;
  }

  public void setPass_permission_no(String pass_permission_no) {
    this.pass_permission_no = pass_permission_no;
  }

  public String getChannel_no() {
    return channel_no;
  }

  public void setChannel_no(String channel_no) {
    this.channel_no = channel_no;
  }

  /**
   * Only last_updated_time is kept; this class has no created_time field.
   */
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

  public String getRecord_no() {
    return record_no;
  }

  public void setRecord_no(String record_no) {
    this.record_no = record_no;
  }
}
