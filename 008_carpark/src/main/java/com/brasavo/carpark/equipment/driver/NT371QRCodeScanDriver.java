/*
 * Describes the scan-module driver and its two settings: ip, which must be unique, and port, which
 * defaults to 8849. Starting equipment builds its config, attaches a new NT371QRCodeScanAction and
 * starts its schedule; stopping stops that action.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.language.L;

import java.util.List;
import java.util.Map;

public class NT371QRCodeScanDriver extends AbstractEquipmentDriver {
	
	public static final String DRIVER_NAME = "wlyk_nt371_ip_qr_code_scan_driver";

	public NT371QRCodeScanDriver() {
		this.init();
	}

	/**
	 * The config must be set before the action exists, since each run pass reads the ip and port
	 * from it.
	 */
	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {

		equipment.setEquipmentConfig(createEquipmentConfig(config));

		NT371QRCodeScanAction action = new NT371QRCodeScanAction(equipment, this);
		
		this.setAction(equipment, action);

		action.start();
	
	}

	/**
	 * The cast assumes the action was attached by doStartEquipment; any other action type throws
	 * ClassCastException.
	 */
	@Override
	public void doStopEquipment(Equipment equipment) {
		
		// 停止设备驱动
		((NT371QRCodeScanAction)equipment.getEquipmentAction()).stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		EquipmentParameter p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes(L.get("ipAddress"));
		p.setUnique(true);
		pl.add(p);
		p = new EquipmentParameter();
		p.setParameterName("port");
		p.setParameterDefaultValue("8849");
		p.setParameterNameDes(L.get("portNumber") + "(TCP)");
		p.setUnique(false);
		pl.add(p);

	}

	protected void init() {
		this.name = DRIVER_NAME;
		this.alias = this.getAlisTypeName("YF-ARC-NT371") + " " + L.get("eqLaneQRCodeSannerDriver");
		this.equipmentType = 39;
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
		
		return L.get("eqLaneQRCodeSanner");
	}

	@Override
	public boolean isSupportMultiChannel() {
		
		return true;
	}

}
