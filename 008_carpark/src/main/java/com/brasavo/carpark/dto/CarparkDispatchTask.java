/*
 * Describes one dispatch task aimed at a host: the host number, a service name, a JSON string of
 * call data, the creation time, and carpark and project ids. It is a plain holder with getters and
 * setters; nothing here parses or checks the JSON.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

// 调度任务表
@Table("ck_carpark_dispatch_task")
public class CarparkDispatchTask {

    private Long id; // 自增长
    private String host_no;	// 主机编号
    private String service_name;	// 服务名
    /**
     * json_data is kept as raw text and is never parsed or validated here. Malformed JSON
     * therefore only surfaces when the string is read and parsed.
     */
    private String json_data;	// json调用的数据
    private Date created_time;	// 创建时间
    private Integer carpark_id;	// 停车场ID
    private Integer project_id;	// 项目ID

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

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public String getJson_data() {
        return json_data;
    }

    public void setJson_data(String json_data) {
        this.json_data = json_data;
    }

    public Date getCreated_time() {
        return created_time;
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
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
