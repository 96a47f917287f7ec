/*
 * Plain data holder for one ck_carpark_sync row, registered through the framework Table
 * annotation. It holds a local car park's name and serial key, the cloud car park it is bound to
 * and that side's key, and validity, project, binding flag, vehicle-type display text and audit
 * times. Each getter and setter only reads or writes its own field, with no checks or conversion,
 * so nulls and any other values pass straight through.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

/**
 * 连接云端的用户配置实体
 */
@Table("ck_carpark_sync")
public class Carpark {
    private Integer id;
    private String carpark_name;
    private String lan_sign_key;//停车场序列号
    private String cloud_carpark_id;//绑定云平台对应的停车场
    private String cloud_carpark_sign_key;
    /**
     * Held as text rather than a Date, so nothing in this class enforces a date format or compares
     * the value with the current time.
     */
    private String valid_date;
    /**
     * Date is mutable and the getter hands back the stored instance itself, so a caller that
     * changes the returned Date also changes this object; last_updated_time behaves the same way.
     */
    private Date created_time;
    private Date last_updated_time;
    private Integer project_id;
    /**
     * An Integer rather than a boolean, so it can hold any number a caller sets and may also be
     * null.
     */
    private Integer bind_cloud;
    private String cartype_script; // 停车场类型显示（车辆类型）
    private String data_sign;

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer inId) {
        this.id = inId;
    }

    public String getLan_sign_key() {
        return this.lan_sign_key;
    }

    public void setLan_sign_key(String inLanSignKey) {
        this.lan_sign_key = inLanSignKey;
    }

    public String getCarpark_name() {
        return this.carpark_name;
    }

    public void setCarpark_name(String inCarparkName) {
        this.carpark_name = inCarparkName;
    }

    public String getCloud_carpark_id() {
        return this.cloud_carpark_id;
    }

    public void setCloud_carpark_id(String inCloudCarparkId) {
        this.cloud_carpark_id = inCloudCarparkId;
    }

    public String getCloud_carpark_sign_key() {
        return this.cloud_carpark_sign_key;
    }

    public void setCloud_carpark_sign_key(String inCloudCarparkSignKey) {
        this.cloud_carpark_sign_key = inCloudCarparkSignKey;
    }

    public String getValid_date() {
        return this.valid_date;
    }

    public void setValid_date(String inValidDate) {
        this.valid_date = inValidDate;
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

    public Integer getProject_id() {
        return this.project_id;
    }

    public void setProject_id(Integer inProjectId) {
        this.project_id = inProjectId;
    }
    public Integer getBind_cloud() {
        return this.bind_cloud;
    }

    public void setBind_cloud(Integer inBindCloud) {
        this.bind_cloud = inBindCloud;
    }

    public String getCartype_script() {
        return this.cartype_script;
    }

    public void setCartype_script(String inCartypeScript) {
        this.cartype_script = inCartypeScript;
    }

    public String getData_sign() {
        return this.data_sign;
    }

    public void setData_sign(String inDataSign) {
        this.data_sign = inDataSign;
    }

}
