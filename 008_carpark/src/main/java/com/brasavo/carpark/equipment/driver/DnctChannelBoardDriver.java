/*
 * Defines the driver for a channel access-control board. The constructor fills in the identity
 * fields, the parameter list defines the settings a user can edit, and starting the equipment
 * stores its config and attaches a DnctChannelBoardActtion. Start and stop form a pair: start
 * installs the action, registers it as a config-change listener and starts it. Stop expects that
 * same action to still be installed, so it can unregister and stop it. Some select-value lists are
 * shared by two parameters.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DnctChannelBoardDriver extends AbstractEquipmentDriver {

	public static final String DRIVER_NAME = "wlyk_dnct_n12_board_driver";

	/**
	 * Identity fields are set during construction, so the name, alias and flags are filled as soon
	 * as the driver exists.
	 */
	public DnctChannelBoardDriver() {
		this.init();
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		// The config is stored on the equipment before the action is created and started.
		equipment.setEquipmentConfig(createEquipmentConfig(config));

		// 动作设置
		DnctChannelBoardActtion c = new DnctChannelBoardActtion(equipment, this);
		// The action is installed and registered as a listener before start. This lets
		// doStopEquipment later fetch it through getEquipmentAction and cast it.
		setAction(equipment, c);
		equipment.addEquipmentConfigChanngedListener(c);

		c.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// Both calls cast the current action to DnctChannelBoardActtion, so they rely on the
		// action installed by doStartEquipment. The listener is removed before the action is
		// stopped.
		equipment.removeEquipmentConfigChanngedListener((DnctChannelBoardActtion) equipment.getEquipmentAction());
		((DnctChannelBoardActtion) equipment.getEquipmentAction()).stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		// ip is the only parameter here marked unique, and its default is empty.
		EquipmentParameter p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes(L.get("ipAddress"));
		p.setParameterDefaultValue("");
		p.setUnique(true);
		pl.add(p);

		p = new EquipmentParameter();
		// Default port is 1007.
		p.setParameterName("port");
		p.setParameterDefaultValue("1007");
		p.setParameterNameDes(L.get("portNumber"));
		pl.add(p);

		p = new EquipmentParameter();
		p.setParameterName("eq_serial_id");
		p.setParameterNameDes(L.get("deviceSN"));
		p.setParameterDefaultValue("");
		pl.add(p);

		// One list is shared by wg1_type and wg2_type, with values 0 and 1 shown under localized
		// labels.
		List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", L.get("typeVicinity")));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", L.get("typeHandsFree")));

		p = new EquipmentParameter();
		p.setParameterName("wg1_type");
		p.setParameterNameDes(L.get("antennaIndexType", "1"));
		p.setParameterDefaultValue("0");
		// Input type 1 goes with a select-value list, and every list-backed parameter below sets
		// it too.
		p.setInputType(1);
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		p = new EquipmentParameter();
		p.setParameterName("wg2_type");
		p.setParameterNameDes(L.get("antennaIndexType", "2"));
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		p = new EquipmentParameter();
		// openDelay and readCardDelay both default to 1.
		p.setParameterName("openDelay");
		p.setParameterDefaultValue("1");
		p.setParameterNameDes(L.get("relayHoldTime"));
		pl.add(p);

		p = new EquipmentParameter();
		p.setParameterName("readCardDelay");
		p.setParameterDefaultValue("1");
		p.setParameterNameDes(L.get("readCardCycle"));
		pl.add(p);

		List<KeyValueEntry<String, String>> ioList = new ArrayList<KeyValueEntry<String, String>>(2);
		ioList.add(new KeyValueEntry<String, String>("0", L.get("labelDisabled")));
		ioList.add(new KeyValueEntry<String, String>("1", L.get("ioLoopDetector")));

		p = new EquipmentParameter();
		p.setParameterName("input_io1");
		p.setParameterNameDes(L.get("ioInputIndex", "1"));
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		pl.add(p);

		// input_io2 gets a fresh list because its loop-detector option uses the value 2, while
		// input_io1 uses 1. Both use 0 for disabled.
		ioList = new ArrayList<KeyValueEntry<String, String>>(2);
		ioList.add(new KeyValueEntry<String, String>("0", L.get("labelDisabled")));
		ioList.add(new KeyValueEntry<String, String>("2", L.get("ioLoopDetector")));

		p = new EquipmentParameter();
		p.setParameterName("input_io2");
		p.setParameterNameDes(L.get("ioInputIndex", "2"));
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		pl.add(p);

		// Nine read-condition options with values 0 to 8; both antenna read-condition parameters
		// share this list.
		ioList = new ArrayList<KeyValueEntry<String, String>>(7);
		ioList.add(new KeyValueEntry<String, String>("0", L.get("readCondition0")));
		ioList.add(new KeyValueEntry<String, String>("1", L.get("readCondition1")));
		ioList.add(new KeyValueEntry<String, String>("2", L.get("readCondition2")));
		ioList.add(new KeyValueEntry<String, String>("3", L.get("readCondition3")));
		ioList.add(new KeyValueEntry<String, String>("4", L.get("readCondition4")));
		ioList.add(new KeyValueEntry<String, String>("5", L.get("readCondition5")));
		ioList.add(new KeyValueEntry<String, String>("6", L.get("readCondition6")));
		ioList.add(new KeyValueEntry<String, String>("7", L.get("readCondition7")));
		ioList.add(new KeyValueEntry<String, String>("8", L.get("readCondition8")));

		p = new EquipmentParameter();
		p.setParameterName("read_card_condition");
		p.setParameterNameDes(L.get("labelAntennaReadCondition", "1"));
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		pl.add(p);

		p = new EquipmentParameter();
		p.setParameterName("read_card_condition2");
		p.setParameterNameDes(L.get("labelAntennaReadCondition", "2"));
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		pl.add(p);

	}

	/**
	 * Called from the constructor. The alias joins a type-name lookup and the localized board
	 * label with a space.
	 */
	protected void init() {
		this.name = DRIVER_NAME;// 驱动名称
		alias = getAlisTypeName("YF-ARC-B01") + " " + L.get("accessControlBoard");
		equipmentType = 16;
		this.description = "";// 设备描述
		this.parentDriverNames = null;// 父驱动名称

		this.supplier = "WLYK";// 供应商ID
		version = "1.0.0";// 驱动版本号
		driverType = 0;// 驱动类型
		pcEquipment = false;
		channelEquipment = true;
	}

	@Override
	public String getEquipmentTypeName() {
		return L.get("accessControlBoard");
	}

	/**
	 * Reports that one board serves only a single channel.
	 */
	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}

}
