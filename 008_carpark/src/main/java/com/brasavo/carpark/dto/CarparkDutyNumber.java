/*
 * Describes a duty shift at a post: its number, its start and end times, the staff code and host
 * used to log in, the last login time, and a state code. It holds these as plain fields with
 * getters and setters and applies no rules between them.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

// 岗位运营班次
@Table("ck_carpark_duty_number")
public class CarparkDutyNumber {

    private Long id; // 自增长
    private String duty_no;	// 当班编号
    /**
     * start_time and end_time are separate Date fields with no ordering check, and end_time may be
     * null.
     */
    private Date start_time;	// 当班开始时间
    private Date end_time;	// 当班结束时间
    private String login_duty_user_code;	// 登录当班员工编码
    private String login_host_no;	// 登录主机编号
    /**
     * last_login_time changes only through its setter. Nothing here ties it to start_time, so
     * recording a later login leaves the shift start as it was.
     */
    private Date last_login_time;	// 最后登录时间
    /**
     * state is a bare Integer, and the class defines no allowed values for it.
     */
    private Integer state;	// 当班状态
    private Integer carpark_id;	// 停车场ID
    private Integer project_id;	// 项目ID

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDuty_no() {
        return duty_no;
    }

    public void setDuty_no(String duty_no) {
        this.duty_no = duty_no;
    }

    public Date getStart_time() {
        return start_time;
    }

    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public Date getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Date end_time) {
        this.end_time = end_time;
    }

    public String getLogin_duty_user_code() {
        return login_duty_user_code;
    }

    public void setLogin_duty_user_code(String login_duty_user_code) {
        this.login_duty_user_code = login_duty_user_code;
    }

    public String getLogin_host_no() {
        return login_host_no;
    }

    public void setLogin_host_no(String login_host_no) {
        this.login_host_no = login_host_no;
    }

    public Date getLast_login_time() {
        return last_login_time;
    }

    public void setLast_login_time(Date last_login_time) {
        this.last_login_time = last_login_time;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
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
