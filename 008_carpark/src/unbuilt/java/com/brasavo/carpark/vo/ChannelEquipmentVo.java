/*
 * Describes one device on a channel: its channel and equipment numbers, a parent equipment number,
 * and its name, type, use, driver, level and IP address. It has only plain getters and setters,
 * and any field never set reads as null.
 */
package com.brasavo.carpark.vo;

public class ChannelEquipmentVo {
	private String channel_no;
	private String equipment_no;
	/**
	 * Nothing here checks that parent_equipment_no matches an existing equipment_no or differs
	 * from this device's own number.
	 */
	private String parent_equipment_no;
	private String equipment_name;
	/**
	 * equipment_type, equipment_use and equipment_level are Integer codes whose ranges are not
	 * checked here, and unset ones read as null.
	 */
	private Integer equipment_type;
	private Integer equipment_use;
	private String equipment_driver;
	private Integer equipment_level;
	/**
	 * equipment_ip is a plain String with no address format check.
	 */
	private String equipment_ip;
	/**
	 * Accessor names keep the fields' underscores, such as getChannel_no, so any mapping by
	 * property name must use these exact spellings.
	 */
	public String getChannel_no() {
		return channel_no;
	}
	public void setChannel_no(String channel_no) {
		this.channel_no = channel_no;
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
	public Integer getEquipment_level() {
		return equipment_level;
	}
	public void setEquipment_level(Integer equipment_level) {
		this.equipment_level = equipment_level;
	}
	public String getEquipment_ip() {
		return equipment_ip;
	}
	public void setEquipment_ip(String equipment_ip) {
		this.equipment_ip = equipment_ip;
	}
	
}
