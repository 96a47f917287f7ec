/*
 * Holds one host record for a car park as plain mutable properties, tagged through the framework's
 * Table annotation with ck_carpark_host_sync. Every field is a boxed or reference type, so each
 * can be null, and a new instance starts with all of them null until callers fill it through the
 * setters. No method reads more than one field or checks any value.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

@Table("ck_carpark_host_sync")
// 停车场的主机信息
public class CarparkHost {
    /**
     * This is a Long rather than a long, so an unsaved or partly filled record reports null here
     * instead of 0.
     */
    private Long id;
    // 主机编号
    private String host_no;
    private String host_name;
    // 主机类型
    private Integer host_type;
    /**
     * host_use, net_mode and disable are Integer codes with no constants or checks in this class.
     * Comparing one against an int literal unboxes it, and that throws NullPointerException while
     * the field is null.
     */
    private Integer host_use;
    private Integer net_mode;
    private String host_ip; // 主机IP地址
    private Integer host_port; // 主机端口
    private Integer disable;
    /**
     * The getter returns the stored Date itself, so calling setTime on the result also changes
     * this record's timestamp.
     */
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

    public String getHost_no() {
        return host_no;
    }

    public void setHost_no(String host_no) {
        this.host_no = host_no;
    }

    public String getHost_name() {
        return host_name;
    }

    public void setHost_name(String host_name) {
        this.host_name = host_name;
    }

    public Integer getHost_type() {
        return host_type;
    }

    public void setHost_type(Integer host_type) {
        this.host_type = host_type;
    }

    public Integer getHost_use() {
        return host_use;
    }

    public void setHost_use(Integer host_use) {
        this.host_use = host_use;
    }

    public Integer getNet_mode() {
        return net_mode;
    }

    public void setNet_mode(Integer net_mode) {
        this.net_mode = net_mode;
    }

    public String getHost_ip() {
        return host_ip;
    }

    public void setHost_ip(String host_ip) {
        this.host_ip = host_ip;
    }

    public Integer getHost_port() {
        return host_port;
    }

    public void setHost_port(Integer host_port) {
        this.host_port = host_port;
    }

    public Integer getDisable() {
        return disable;
    }

    public void setDisable(Integer disable) {
        this.disable = disable;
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
