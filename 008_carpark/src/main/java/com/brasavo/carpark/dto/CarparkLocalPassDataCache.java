/*
 * Holds one cached pass record as a single string in pass_save_data, stamped with creation and
 * update times and tagged with its car park and project. The class never parses or checks that
 * string; its format is fixed by whatever code writes and reads it.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

@Table("ck_carpark_local_pass_data_cache")
// 本地缓存的过车数据
public class CarparkLocalPassDataCache {
    private Long id;
    private String pass_save_data;
    /**
     * Both Date getters hand back the stored object itself, so mutating a returned Date changes
     * the cached record.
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

    public String getPass_save_data() {
        return pass_save_data;
    }

    public void setPass_save_data(String pass_save_data) {
        this.pass_save_data = pass_save_data;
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
