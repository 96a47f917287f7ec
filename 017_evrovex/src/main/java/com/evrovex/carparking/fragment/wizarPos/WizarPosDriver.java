/*
 * Describes a POS terminal to the equipment framework as channel equipment and runs one
 * WizarPosAction per started terminal. The constructor fills in the driver's identity fields, and
 * addParameterDefinitionList publishes the settings an operator supplies for each terminal. The
 * config map passed to doStartEquipment is stored on the equipment, then a new action is attached
 * and started. doStopEquipment fetches that same action back from the equipment, so a terminal
 * must be started before it is stopped.
 */
package com.evrovex.carparking.fragment.wizarPos;

import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WizarPosDriver extends AbstractEquipmentDriver {

	public static final String DRIVER_NAME = "wlyk_wizarpos_driver";
	
	public WizarPosDriver(){
		// init runs from the constructor, so every instance has its name, type and flags set
		// before anything reads them.
		this.init();
	}

	protected void init() {
		super.name = DRIVER_NAME;
		super.alias = this.getAlisTypeName("YF-POS-V05") + " Driver";
		super.equipmentType = 40;
		super.description = "";
		super.supplier = "WLYK";
		super.version = "1.0.0";
		super.driverType = 0;
		super.pcEquipment = false;
		super.channelEquipment = true;
	}
	
	/**
	 * 获取设备类型名称
	 */
	public String getEquipmentTypeName(){
		return "POS Terminal";
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		// The config is stored on the equipment before the action is created, so the action can
		// read it as soon as it starts.
		equipment.setEquipmentConfig(this.createEquipmentConfig(config));
		
		WizarPosAction action = new WizarPosAction(equipment, this);
		setAction(equipment, action);
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// The cast relies on doStartEquipment having attached a WizarPosAction, so equipment that
		// was never started by this driver fails here.
		WizarPosAction action = (WizarPosAction)equipment.getEquipmentAction();
		action.stop();
	}
	
	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> parameterList) {
		
		EquipmentParameter parm = new EquipmentParameter();
		parm.setParameterName("ip");
		parm.setParameterNameDes("IP Address");
		parm.setParameterValueDes("");
		parm.setUnique(true);
		parameterList.add(parm);
		
		parm = new EquipmentParameter();
		parm.setParameterName("port");
		parm.setParameterDefaultValue("6031");
		parm.setParameterNameDes("TCP port");
		parm.setParameterValueDes("Default is 6031");
		parm.setUnique(false);
		parameterList.add(parm);
		
		// Only passport types whose pass_type and use_muti_car are both non-null and equal to 0
		// are offered, after a fixed "0" entry labelled Disable; if no type matches, the list
		// holds only that entry.
		Map<String, CarparkPassportType> passportTyes = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		List<KeyValueEntry<String, String>> select = new LinkedList<KeyValueEntry<String, String>>();
		select.add(new KeyValueEntry<String, String>("0", "Disable"));
		for(CarparkPassportType t : passportTyes.values()){
			if(t.getPass_type() != null && t.getPass_type() == 0 
					&& t.getUse_muti_car() != null && t.getUse_muti_car() == 0){ //票卡，一次性使用
				select.add(new KeyValueEntry<String, String>(t.getPassport_type_no(), t.getPassport_type_name()));
			}
		}
		
		parm = new EquipmentParameter();
		parm.setParameterName("tempParkingPassType");
		parm.setParameterDefaultValue("0");
		parm.setParameterNameDes("Temporary Parking Pass");
		parm.setParameterValueDes("If enabled, please select a bound card type");
		parm.setInputType(1);
		parm.setParameterSelectValues(select);
		parm.setUnique(false);
		parameterList.add(parm);
		
	}

	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}
}
