/*
 * Driver for a road gate wired through a camera. Start and stop follow the camera driver's
 * pattern: build and store the config, register an ICECameraRoadGateAction and start it; on stop,
 * fetch and stop that action. Two gate settings are defined. init names the camera drivers allowed
 * as parents, including ICECameraDeriver through its DRIVER_NAME constant.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ICECameraRoadGateDriver extends AbstractEquipmentDriver {
	public static final String DRIVER_NAME = "brasavo_ice_ip_camera_roadgate_driver";		
	public ICECameraRoadGateDriver() {
		super();
		init();
		
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		ICECameraRoadGateAction action = new ICECameraRoadGateAction(equipment, this);
		this.setAction(equipment, action);
		action.start();
	}

	@Override
	public void doStopEquipment(Equipment equipment) {
		// This override is public, and the cast expects the action created in doStartEquipment.
		ICECameraRoadGateAction action = (ICECameraRoadGateAction) equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> parameters) {
		EquipmentParameter parameter = new EquipmentParameter();
		// Free-text parameter with no choice list. The default "-1" is kept as a string; whoever
		// reads it does any parsing.
		parameter.setParameterName("delay_close_gate_sesc");
		parameter.setParameterNameDes("开闸后延迟落杆时间(秒)");
		parameter.setParameterDefaultValue("-1");
		parameters.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("cancel_alwaysopen_close_pole");
		parameter.setParameterDefaultValue("0");
		parameter.setParameterNameDes("取消常开时落杆操作");
		// "0" lowers the pole as soon as always-open is cancelled; "1" leaves it for a manual or
		// ground-loop close.
		List<KeyValueEntry<String, String>> ioList = new ArrayList<KeyValueEntry<String, String>>(2);
		ioList.add(new KeyValueEntry<String, String>("0", "取消常开后立即落杆"));
		ioList.add(new KeyValueEntry<String, String>("1","取消常开后手动落杆或地感落杆"));
		parameter.setInputType(1);
		parameter.setParameterSelectValues(ioList);
		parameters.add(parameter);
	}

	protected void init() {
		name = DRIVER_NAME;
		alias = "IO道闸驱动V1.0.0(接相机)";
		equipmentType = 9;
		description = "";
		// camera drivers this road gate can be attached to
		parentDriverNames = new String[] {ICECameraDeriver.DRIVER_NAME, "brasavo_qy_ip_camera_driver", "brasavo_zhenshi_ip_camera_driver", "wlyk_hikvision_ip_regplate_camera_driver",
				"wlyk_uniview_ip_regplate_camera_driver", "wlyk_qlmrg_ip_camera_driver", "wlyk_qlmrg_ip_camera_driver" };
		supplier = "BRASAVO";
		version = "1.0.0";
		driverType = 0;
		pcEquipment = false;
		// Unlike the camera driver, defaultUse is not set here, and getUseMap is not overridden.
		channelEquipment = true;
	}

	@Override
	public String getEquipmentTypeName() {
		return "道闸";
	}

}
