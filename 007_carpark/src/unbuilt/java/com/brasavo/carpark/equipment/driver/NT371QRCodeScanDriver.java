/*
 * Registers the NT371 network QR-code scanner as channel equipment of type 39, with two settings,
 * ip and port. doStartEquipment attaches the config and starts a new NT371QRCodeScanAction, which
 * then reconnects on its own schedule. doStopEquipment takes that action back from the equipment
 * and stops it.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;

import java.util.List;
import java.util.Map;

/**
 * 
 * NT371网络二维码扫码器设备驱动
 */
public class NT371QRCodeScanDriver extends AbstractEquipmentDriver {

	/**
	 * 设备驱动名称
	 */
	public final static String DRIVER_NAME = "wlyk_nt371_ip_qr_code_scan_driver";

	/**
	 * 创建设备驱动对象
	 */
	public NT371QRCodeScanDriver() {
		super();
		init();
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		equipment.setEquipmentConfig(this.createEquipmentConfig(config));
		NT371QRCodeScanAction action = new NT371QRCodeScanAction(equipment, this);
		this.setAction(equipment, action);
		action.start();
	}
	
	@Override
	public void doStopEquipment(Equipment equipment) {
		// The cast relies on doStartEquipment having registered this action for the equipment.
		NT371QRCodeScanAction action = (NT371QRCodeScanAction)equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}
	
	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		EquipmentParameter p =  new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes("IP地址");
		p.setUnique(true);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("port");
		// The default 8849 is the same port NT371QRCodeScanAction.run falls back to when the
		// setting is missing or outside 1 to 65535.
		p.setParameterDefaultValue("8849");
		p.setParameterNameDes("TCP端口号");
		p.setUnique(false);
		pl.add(p);
	}

	protected void init() {
		this.name = DRIVER_NAME;
		this.alias = "NT371网络二维码扫码器驱动V1.0.0";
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
		return "二维码扫码器";
	}

}
