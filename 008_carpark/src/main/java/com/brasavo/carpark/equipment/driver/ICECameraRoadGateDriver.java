/*
 * Defines a road-gate driver that names two camera drivers as its parents. Starting a device
 * stores its config and attaches an ICECameraRoadGateAction, which forwards pole commands to the
 * parent camera's action. It defines no parameters of its own, and stopping does nothing.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.language.L;

import java.util.List;
import java.util.Map;

public class ICECameraRoadGateDriver extends AbstractEquipmentDriver{
	public static final String DRIVER_NAME="brasavo_ice_ip_camera_roadgate_driver";
	

	
	public ICECameraRoadGateDriver(){
		init();
	}
	
	@Override
	protected void doStartEquipment(Equipment equipment,
			Map<String, String> config) {
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		ICECameraRoadGateAction c=new ICECameraRoadGateAction(equipment,this);
		this.setAction(equipment, c);		
	}

	@Override
	public void doStopEquipment(Equipment equipment) {
		
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		
	}

	
	protected void init() {
		this.name=DRIVER_NAME;
		this.alias=getAlisTypeName("YF-ARC-D05") +" "+L.get("barrierDriverName");
		this.equipmentType=9;
		this.description="";
		// The first parent is referenced through ICECameraDeriver's constant and the second by a
		// literal name.
		this.parentDriverNames=new String[]{
			ICECameraDeriver.DRIVER_NAME,
			"brasavo_zhenshi_ip_camera_driver"
		};
		this.supplier="BRASAVO";
		this.version="1.0.0";
		this.driverType=0;
		this.pcEquipment=false;
		channelEquipment=true;
	}
	
	@Override
	public String getEquipmentTypeName() {
		return L.get("deviceTypeNameBarrier");
	}

}
