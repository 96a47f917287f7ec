/*
 * Stores a begin and end date attached to another record, which is identified by the pair ref_type
 * and ref_no, along with carpark and project ids and audit timestamps. The class is a passive
 * holder: setters store values as given, and nothing checks that the range is complete or ordered.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;

// 日期范围表
@Table("ck_carpark_date_range_sync")
public class CarparkDateRange {

    private Long id; // 自增长
    private String date_range_no;	// 日期范围编号
    private Integer ref_type; // 关联类型 (取值来自字典 carpark_date_range_ref_type)
    /**
     * ref_no alone does not say which kind of record it points to; ref_type supplies that. The
     * class keeps the two together only by holding them on the same object.
     */
    private String ref_no;	// 关联编号
    /**
     * The setters keep range_begin and range_end by reference, and the getters return those same
     * objects. Nothing here requires begin to precede end, or either to be non-null.
     */
    private Date range_begin;	// 范围开始
    private Date range_end;	// 范围结束
    private Date created_time;	// 创建时间
    private Date last_updated_time;	// 最后更新时间
    private Integer carpark_id;	// 停车场ID
    private Integer project_id;	// 项目ID

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDate_range_no() {
        return date_range_no;
    }

    public void setDate_range_no(String date_range_no) {
        this.date_range_no = date_range_no;
    }

    public Integer getRef_type() {
        return ref_type;
    }

    public void setRef_type(Integer ref_type) {
        this.ref_type = ref_type;
    }

    public String getRef_no() {
        return ref_no;
    }

    public void setRef_no(String ref_no) {
        this.ref_no = ref_no;
    }

    public Date getRange_begin() {
        return range_begin;
    }

    public void setRange_begin(Date range_begin) {
        this.range_begin = range_begin;
    }

    public Date getRange_end() {
        return range_end;
    }

    public void setRange_end(Date range_end) {
        this.range_end = range_end;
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
