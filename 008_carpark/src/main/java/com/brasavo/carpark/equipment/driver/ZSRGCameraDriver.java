/*
 * Driver for a lane environment camera. init() sets the driver's identity fields. doStartEquipment
 * builds the equipment's config, attaches a new ZSRGCameraAction and starts it, and
 * doStopEquipment stops that attached action. The parameters are ip, port (default 8131), and
 * login user and password (both default "admin").
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.language.L;

import java.util.List;
import java.util.Map;

public class ZSRGCameraDriver extends AbstractEquipmentDriver {
	public static final String DRIVER_NAME = "wlyk_zsrg_ip_camera_driver";
	
	public ZSRGCameraDriver() {
		init();
	}
	
	@Override
	protected void doStartEquipment(Equipment equipment,
			Map<String, String> config) {
		
		// Config is set first because the action is built from the equipment.
		equipment.setEquipmentConfig(this.createEquipmentConfig(config));
		
		ZSRGCameraAction c = new ZSRGCameraAction(equipment, this);
		this.setAction(equipment, c);
		c.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		((ZSRGCameraAction)equipment.getEquipmentAction()).stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		EquipmentParameter p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes(L.get("ipAddress"));
		// ip is the only parameter flagged unique.
		p.setUnique(true);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("port");
		p.setParameterDefaultValue("8131");
		p.setParameterNameDes(L.get("portNumber"));
		p.setUnique(false);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("login_user");
		p.setParameterDefaultValue("admin");
		p.setParameterNameDes(L.get("loginUser"));
		p.setUnique(false);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("login_pwd");
		p.setParameterDefaultValue("admin");
		p.setParameterNameDes(L.get("loginPwd"));
		p.setUnique(false);
		pl.add(p);
	}
	
	protected void init() {
		this.name = DRIVER_NAME;
		this.alias = new StringBuilder(this.getAlisTypeName("YF-ARC-ZSRG")).append(" Lane environment camera driver").toString();
		this.equipmentType = 33;
		this.description = "";
		this.parentDriverNames = null;
		this.supplier = "WLYK";
		this.version = "1.0.0";
		this.driverType = 0;
		this.pcEquipment = false;
		this.channelEquipment = true;
	}

	@Override
	public String getEquipmentTypeName() {
		return L.get("plateRegCameraName");
	}

	@Override
	public boolean isSupportMultiChannel() {
		// The camera is driven as a single channel.
		return false;
	}

}
