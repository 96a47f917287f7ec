/*
 * Defines an equipment driver for a lane control card used for card swiping and signal detection.
 * The constructor fills in the driver's identity fields, and addParameterDefinitionList declares
 * the settings a user can configure. These settings are network address and port, serial number,
 * voice mode, two reader types, two delays and two input IO lines. Starting a piece of equipment
 * stores its config, creates a DnctChannelBoardActtion, registers it as a config-change listener
 * and then starts it. Stopping unregisters that listener and then stops it.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DnctChannelBoardDriver extends AbstractEquipmentDriver {

	public static final String DRIVER_NAME = "wlyk_dnct_n12_board_driver";
	
	/**
	 * Calling init here means the name, alias, type and flags are already set once the driver
	 * object exists.
	 */
	public DnctChannelBoardDriver() {
		init();
	}
	
	@Override
	protected void doStartEquipment(Equipment equipment,
			Map<String, String> config) {
		// The config is stored on the equipment before the action is built. The listener is
		// registered before start(), so the action is subscribed by the time it begins running.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		DnctChannelBoardActtion action = new DnctChannelBoardActtion(equipment, this);
		setAction(equipment, action);
		equipment.addEquipmentConfigChanngedListener(action);
		action.start();
	}
	@Override
	protected void doStopEquipment(Equipment equipment) {
		// Both lines read the action back from the equipment and cast it, so they rely on
		// doStartEquipment having set a DnctChannelBoardActtion for it.
		equipment.removeEquipmentConfigChanngedListener((DnctChannelBoardActtion)equipment.getEquipmentAction());
		((DnctChannelBoardActtion)equipment.getEquipmentAction()).stop();
	}
	@Override
	protected void addParameterDefinitionList(
			List<EquipmentParameter> parameterList) {	  //参数列表
		EquipmentParameter parameter = new EquipmentParameter();
		parameter.setParameterName("ip");
		parameter.setParameterNameDes("IP地址");
		parameter.setParameterDefaultValue("");  //参数默认值
		// Only the IP parameter is marked unique. Its default is empty, so it has to be entered by
		// hand.
		parameter.setUnique(true);
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("port");
		parameter.setParameterDefaultValue("1007"); // 端口号默认值
		parameter.setParameterNameDes("端口号");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("eq_serial_id");
		parameter.setParameterNameDes("设备SN");
		parameter.setParameterDefaultValue("");
		parameterList.add(parameter);
		// The stored values are "0", "1" and "2", with "1" as the default. As with every choice
		// list here, it is paired with input type 1.
		List<KeyValueEntry<String, String>> selectList = new ArrayList<KeyValueEntry<String, String>>(3);
		selectList.add(new KeyValueEntry<String, String>("0", "不播报"));
		selectList.add(new KeyValueEntry<String, String>("1", "TTS语音播报"));
		selectList.add(new KeyValueEntry<String, String>("2", "静态语音播报"));
		parameter = new EquipmentParameter();
		parameter.setParameterName("voice_type");
		parameter.setParameterDefaultValue("1");  
		parameter.setParameterNameDes("语音播报");
		parameter.setInputType(1);
		parameter.setParameterSelectValues(selectList);
		parameterList.add(parameter);

		//读卡器1类型
		parameter = new EquipmentParameter();
		// Each reader gets its own fresh option list, so the two parameters never share one list
		// instance.
		parameter.setParameterName("wg1_type");
		parameter.setParameterNameDes("读头1类型");
		parameter.setParameterDefaultValue("0");
		parameter.setInputType(1);
		List<KeyValueEntry<String, String>> parameterSelectValues =
				new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<>("0", "近距离"));
		parameterSelectValues.add(new KeyValueEntry<>("1", "远距离"));
		parameter.setParameterSelectValues(parameterSelectValues);
		parameterList.add(parameter);

		//读卡器2类型
		parameter = new EquipmentParameter();
		parameter.setParameterName("wg2_type");
		parameter.setParameterNameDes("读头2类型");
		parameter.setParameterDefaultValue("0");
		parameter.setInputType(1);
		parameterSelectValues =
				new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<>("0", "近距离"));
		parameterSelectValues.add(new KeyValueEntry<>("1", "远距离"));
		parameter.setParameterSelectValues(parameterSelectValues);
		parameterList.add(parameter);

		//开关延时时长，单位为秒
		parameter = new EquipmentParameter();
		// Both delays are in seconds and default to 1.
		parameter.setParameterName("openDelay");
		parameter.setParameterDefaultValue("1");
		parameter.setParameterNameDes("开门时长(秒)");
		parameterList.add(parameter);
		//读卡间隔时间，单位为秒
		parameter = new EquipmentParameter();
		parameter.setParameterName("readCardDelay");
		parameter.setParameterDefaultValue("1");
		parameter.setParameterNameDes("读卡间隔(秒)");
		parameterList.add(parameter);

		// A wired IO line stores the number of the reader channel it serves: IO1 stores "1" and
		// IO2 stores "2". The value "0" means the line is not wired.
		List<KeyValueEntry<String, String>> ioList = new ArrayList<KeyValueEntry<String, String>>(2);
		ioList.add(new KeyValueEntry<String, String>("0", "未接线"));
		ioList.add(new KeyValueEntry<String, String>("1", "已接入读头1通道车辆检测地感"));
		//输入IO1
		parameter = new EquipmentParameter();
		parameter.setParameterName("input_io1");
		parameter.setParameterNameDes("输入IO1");
		parameter.setParameterDefaultValue("0");
		parameter.setInputType(1);
		parameter.setParameterSelectValues(ioList);
		parameterList.add(parameter);

		// A new list is built here because IO2's wired option carries a different value and label
		// from IO1's.
		ioList = new ArrayList<KeyValueEntry<String, String>>(2);
		ioList.add(new KeyValueEntry<String, String>("0", "未接线"));
		ioList.add(new KeyValueEntry<String, String>("2", "已接入读头2通道车辆检测地感"));

		parameter = new EquipmentParameter();
		parameter.setParameterName("input_io2");
		parameter.setParameterNameDes("输入IO2");
		parameter.setParameterDefaultValue("0");
		parameter.setInputType(1);
		parameter.setParameterSelectValues(ioList);
		parameterList.add(parameter);
	}

	protected void init() {
		name = DRIVER_NAME;  //驱动名称(唯一)
		// The alias is built from getAlisTypeName("DNCT_N12") followed by a fixed suffix.
		alias = getAlisTypeName("DNCT_N12") + "车道控制卡";
		equipmentType = 16;
		description = "用于刷卡和信号检测";
		parentDriverNames = null; 
		supplier = "WLYK";
		version = "1.0.0";
		driverType = 0;
		
		// The board cannot be installed under a control host, but it counts as channel equipment.
		pcEquipment = false;  //是否可安装在控制总机下
		channelEquipment = true;
	}
	
	@Override
	public String getEquipmentTypeName() {
		return "通道控制器";
	}
	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}

}
