/*
 * Describes a plate-recognition camera driver to the equipment framework. The constructor calls
 * init to fill the identity fields, and addParameterDefinitionList declares the settings a user
 * configures. getUseMap lists uses keyed 1 and 2, the same numbers several parameters carry
 * through setUse. doStartEquipment builds the equipment's config and creates, registers and starts
 * a QLMCameraAction. doStopEquipment takes that same action back from the equipment and stops it.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * QLM车牌识别相机驱动
 * 
 *
 */
public class QLMCameraDriver extends AbstractEquipmentDriver {
	
	/**
	 * 设备驱动名称
	 */
	public final static String DRIVER_NAME = "wlyk_qlmrg_ip_camera_driver";
	
	/**
	 * 创建设备驱动对象
	 */
	public QLMCameraDriver() {
		super();
		init();
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		// The config is attached before the action is created, so it is already in place when
		// start runs.
		equipment.setEquipmentConfig(this.createEquipmentConfig(config));
		QLMCameraAction action = new QLMCameraAction(equipment, this);
		this.setAction(equipment, action);
		action.start();
	}
	
	@Override
	protected void doStopEquipment(Equipment equipment) {
		// The cast relies on doStartEquipment having registered a QLMCameraAction for this
		// equipment.
		QLMCameraAction action = (QLMCameraAction)equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		EquipmentParameter p =  new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes("IP地址");
		p.setParameterValueDes("网络摄像机IP地址");
		// ip is the only parameter here marked unique; both login settings default to admin.
		p.setUnique(true);
		pl.add(p);
		
		p =  new EquipmentParameter();
		p.setParameterName("login_user");
		p.setParameterDefaultValue("admin");
		p.setParameterNameDes("登录用户");
		p.setUnique(false);
		pl.add(p);
		
		p =  new EquipmentParameter();
		p.setParameterName("login_pwd");
		p.setParameterDefaultValue("admin");
		p.setParameterNameDes("登录密码");
		p.setUnique(false);
		pl.add(p);
		
		p =  new EquipmentParameter();
		// Stored values are the keys "0" and "1", shown as IO1 and IO2. The value description
		// warns that wiring IO2 disables the convoy function.
		p.setParameterName("roadGateIO");
		p.setParameterDefaultValue("0");
		p.setParameterNameDes("道闸起杆IO");
		p.setParameterValueDes("建议接输入IO1,如果接入IO2,车队功能会不可用");
		List<KeyValueEntry<String, String>> ioList = new ArrayList<>();
		ioList.add(new KeyValueEntry<String, String>("0", "IO1"));
		ioList.add(new KeyValueEntry<String, String>("1", "IO2"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		p.setUse(1);
		pl.add(p);
		
		p =  new EquipmentParameter();
		// inputIO1 offers only code 4, the recognition-area loop detector. inputIO2 offers codes 1
		// to 3 for gate-raised, gate-lowered and remote-open signals. On both inputs, 0 means
		// unwired or other.
		p.setParameterName("inputIO1");
		p.setParameterDefaultValue("0");
		p.setParameterNameDes("IO输入口1信号");
		ioList = new ArrayList<>();
		ioList.add(new KeyValueEntry<String, String>("0", "未接线或其它接入"));
		ioList.add(new KeyValueEntry<String, String>("4", "接入识别区地感输出信号线"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		pl.add(p);
		
		p =  new EquipmentParameter();
		p.setParameterName("inputIO2");
		p.setParameterDefaultValue("0");
		p.setParameterNameDes("IO输入口2信号");
		ioList = new ArrayList<>();
		ioList.add(new KeyValueEntry<String, String>("0", "未接线或其它接入"));
		ioList.add(new KeyValueEntry<String, String>("1", "接入道闸起杆到位输出信号线(到位持续输出)"));
		ioList.add(new KeyValueEntry<String, String>("2", "接入道闸落杆到位输出信号线(到位持续输出)"));
		ioList.add(new KeyValueEntry<String, String>("3", "接入道闸遥控器开闸输出信号线(短暂信号)"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		p.setUse(1);
		pl.add(p);
		
		p =  new EquipmentParameter();
		// Default "2" discards the abnormal gate-raise signal. "0" lets a manual confirmation in
		// an open dialog release the vehicle and otherwise records an illegal raise. "1" records
		// an illegal raise in every case.
		p.setParameterName("illOpenPole_handtype");
		p.setParameterNameDes("异常起杆处理方式");
		p.setParameterDefaultValue("2");
		p.setInputType(1);
		List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "有弹框时当人工点击确认放行,无弹框时记录非法起杆"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "不考虑是否弹框(不处理弹框),全部记录非法起杆"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", "不做任何处理,丢弃信号"));
		p.setParameterSelectValues(parameterSelectValues);
		p.setUse(1);
		pl.add(p);
		
		p =  new EquipmentParameter();
		p.setParameterName("capture_use_type");
		p.setParameterNameDes("图片用途");
		// Value 16 means the vehicle-body image and 2 the rear image, default 16. This parameter
		// carries use 2, the key getUseMap gives to the capture-only camera, while roadGateIO,
		// inputIO2 and illOpenPole_handtype carry use 1.
		p.setParameterDefaultValue(String.valueOf(16));
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>(String.valueOf(16), "车身图片"));
		parameterSelectValues.add(new KeyValueEntry<String, String>(String.valueOf(2), "车尾图片"));
		p.setParameterSelectValues(parameterSelectValues);
		p.setUse(2);
		pl.add(p);
	}

	/**
	 * Fills the identity fields: equipment type 33, a channel device rather than a PC device,
	 * default use 1 and no parent drivers.
	 */
	protected void init() {
		this.name = DRIVER_NAME;
		this.alias = getAlisTypeName("QLM-LPR01") + "车牌识别相机驱动";
		this.equipmentType = 33;
		this.description = "用于车牌识别";
		this.parentDriverNames = null;
		this.supplier = "WLYK";
		this.version = "1.0.0";
		this.driverType = 0;
		this.pcEquipment = false;
		this.channelEquipment = true;
		this.defaultUse = 1;
	}

	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}
	
	@Override
	public String getEquipmentTypeName() {
		return "车牌识别相机";
	}
	
	/**
	 * LinkedHashMap keeps the keys in the order 1 then 2.
	 */
	@Override
	public Map<Integer,String> getUseMap(){
		Map<Integer,String> m = new LinkedHashMap<>();
		m.put(1, "车牌识别");
		m.put(2, "抓拍相机(不识别)");
		return m;
	}
}
