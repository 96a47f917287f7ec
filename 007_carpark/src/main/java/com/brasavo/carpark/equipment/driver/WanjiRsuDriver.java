/*
 * Registers the driver for an ETC charging roadside unit. init fills the inherited descriptive
 * fields. doStartEquipment builds the equipment config from the supplied map, attaches a new
 * WanjiRsuAction and starts it. doStopEquipment later reads that same action back from the
 * equipment and stops it. addParameterDefinitionList declares the five configuration keys offered
 * for this equipment.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WanjiRsuDriver extends AbstractEquipmentDriver {

	public static final String DRIVER_NAME = "brasavo_wanji_etc_rsu_driver"; // 驱动名称

	public WanjiRsuDriver() {
		// Calling init here means every instance has its descriptive fields filled as soon as it
		// is constructed.
		init();
	}

	protected void init() {
		name = DRIVER_NAME;
		alias = getAlisTypeName("WJ-RSU01") + "ETC扣费终端驱动";
		equipmentType = 34;
		description = "ETC设备";
		parentDriverNames = null;
		supplier = "BRASAVO";
		version = "1.0.0";
		driverType = 0;
		pcEquipment = false;
		channelEquipment = true;
		defaultUse = 1;
	}

	@Override
	public String getEquipmentTypeName() {
		return "ETC[RSU]";
	}

	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}

	@Override
	public Map<Integer, String> getUseMap() {
		Map<Integer, String> useMap = new LinkedHashMap<Integer, String>();
		useMap.put(1, "ETC扣费");
		return useMap;
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		WanjiRsuAction action = new WanjiRsuAction(equipment, this);
		// The action is attached before it is started, and doStopEquipment later reads it back
		// through getEquipmentAction.
		setAction(equipment, action);
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// The cast expects the WanjiRsuAction attached in doStartEquipment; an action of any other
		// type stored on the equipment would fail here.
		WanjiRsuAction action = (WanjiRsuAction) equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> list) {
		EquipmentParameter p = new EquipmentParameter();
		p.setParameterName("request_url");
		p.setParameterNameDes("接口请求地址");
		list.add(p);
		p = new EquipmentParameter();
		p.setParameterName("integratorId");
		p.setParameterNameDes("集成商ID");
		list.add(p);
		p = new EquipmentParameter();
		p.setParameterName("token_secret_key");
		p.setParameterNameDes("签名token");
		list.add(p);
		p = new EquipmentParameter();
		p.setParameterName("lotCode");
		p.setParameterNameDes("车场编码");
		list.add(p);
		p = new EquipmentParameter();
		p.setParameterName("laneId");
		p.setParameterNameDes("车道编号");
		list.add(p);
	}

}
