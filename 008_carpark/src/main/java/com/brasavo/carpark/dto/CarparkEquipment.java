/*
 * Describes one device at a carpark: its type, use, driver, maker, model, serial number and level,
 * plus a disable flag. Devices are linked to a parent through parent_equipment_no. The children
 * list can hold sub-devices as objects of this same class, giving a nested view. Nothing in the
 * class builds or checks that nesting, and the parent number and the children list are set
 * separately, so they can disagree.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.util.Date;
import java.util.List;

// 设备信息
@Table("ck_carpark_equipment_sync")
public class CarparkEquipment {

    private Long id; // 自增长
    private String equipment_no;	// 设备编号
    /**
     * parent_equipment_no holds a value that should equal another device's equipment_no. It is a
     * value link only, so a parent that does not exist, or a chain that loops back, is not
     * detected here.
     */
    private String parent_equipment_no;	// 上级设备编号
    private String equipment_name;	// 设备名称
    /**
     * equipment_type and equipment_use are plain Integer codes, and this class defines no allowed
     * range for them.
     */
    private Integer equipment_type;	// 设备类型
    private Integer equipment_use;	// 设备用途
    private String equipment_driver;	// 设备驱动名称
    private String equipment_manufacturer;	// 设备制造商
    private String equipment_model;	// 设备型号
    private String equipment_serial_number;	// 设备序列号
    /**
     * equipment_level is stored on its own, so it need not match the depth implied by
     * parent_equipment_no or by the children lists.
     */
    private Integer equipment_level;	// 设备级别
    /**
     * disable is an Integer, not a boolean. It accepts null and values beyond the two listed.
     */
    private Integer disable;    // 禁用状态,1正常,2禁用.
    private Date created_time;	// 创建时间
    private Date last_updated_time;	// 最后更新时间
    private Integer carpark_id;	// 停车场ID
    private Integer project_id;	// 项目ID

    /**
     * 虚拟字段
     * 子集设备.
     */
    private List<CarparkEquipment> children;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEquipment_no() {
        return equipment_no;
    }

    public void setEquipment_no(String equipment_no) {
        this.equipment_no = equipment_no;
    }

    public String getParent_equipment_no() {
        return parent_equipment_no;
    }

    public void setParent_equipment_no(String parent_equipment_no) {
        this.parent_equipment_no = parent_equipment_no;
    }

    public String getEquipment_name() {
        return equipment_name;
    }

    public void setEquipment_name(String equipment_name) {
        this.equipment_name = equipment_name;
    }

    public Integer getEquipment_type() {
        return equipment_type;
    }

    public void setEquipment_type(Integer equipment_type) {
        this.equipment_type = equipment_type;
    }

    public Integer getEquipment_use() {
        return equipment_use;
    }

    public void setEquipment_use(Integer equipment_use) {
        this.equipment_use = equipment_use;
    }

    public String getEquipment_driver() {
        return equipment_driver;
    }

    public void setEquipment_driver(String equipment_driver) {
        this.equipment_driver = equipment_driver;
    }

    public String getEquipment_manufacturer() {
        return equipment_manufacturer;
    }

    public void setEquipment_manufacturer(String equipment_manufacturer) {
        this.equipment_manufacturer = equipment_manufacturer;
    }

    public String getEquipment_model() {
        return equipment_model;
    }

    public void setEquipment_model(String equipment_model) {
        this.equipment_model = equipment_model;
    }

    public String getEquipment_serial_number() {
        return equipment_serial_number;
    }

    public void setEquipment_serial_number(String equipment_serial_number) {
        this.equipment_serial_number = equipment_serial_number;
    }

    public Integer getEquipment_level() {
        return equipment_level;
    }

    public void setEquipment_level(Integer equipment_level) {
        this.equipment_level = equipment_level;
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

    /**
     * Returns the stored list itself, not a copy, and null when none was set. A caller walking the
     * tree must handle null at every level.
     */
    public List<CarparkEquipment> getChildren() {
        return children;
    }

    /**
     * Stores the given list by reference. Nothing stops a device from appearing inside its own
     * subtree, and a recursive walk over such a tree would never end.
     */
    public void setChildren(List<CarparkEquipment> children) {
        this.children = children;
    }

}
