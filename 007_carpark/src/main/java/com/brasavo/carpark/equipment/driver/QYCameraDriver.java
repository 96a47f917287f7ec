/*
 * Drives a plate-recognition camera that sits at the top level with no parent driver and defines
 * its IP, login and stream parameters. Starting a device stores its config, binds a new camera
 * action, registers that action with the local process transport under the equipment number and
 * only then starts it. Stopping unregisters the number first and then stops the action, so the
 * registration covers exactly the span while the action runs.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//车牌识别相机驱动。
public class QYCameraDriver extends AbstractEquipmentDriver {
	
	/**
	 * QTCKNewChannelDisplayDriver lists this exact string among its allowed parents.
	 */
	public final static String DRIVER_NAME = "brasavo_qy_ip_camera_driver";
	
	public QYCameraDriver() {
		this.init();
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		QYCameraAction c = new QYCameraAction(equipment,this);
		this.setAction(equipment, c);
		// Registration uses the equipment number as its key and must come after setAction, since
		// doStopEquipment reaches the transport through the stored action.
		c.getLocalProcessTransport().register(equipment.getEquipmentNo(),c);
		c.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		QYCameraAction c = (QYCameraAction)equipment.getEquipmentAction();
		c.getLocalProcessTransport().unRegister(equipment.getEquipmentNo());
		c.stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		//车牌识别相机常用
		EquipmentParameter p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes("IP地址");
		// Only ip is flagged unique; the login fields below are explicitly not.
		p.setUnique(true);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("userName");
		// Login user and password both default to "admin".
		p.setParameterDefaultValue("admin");
		p.setParameterNameDes("登录用户");
		p.setUnique(false);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("userPwd");
		p.setParameterDefaultValue("admin");
		p.setParameterNameDes("登录密码");
		p.setUnique(false);
		pl.add(p);
		
		
		//互联网监控常用
		p = new EquipmentParameter();
		p.setParameterName("internetMediaStreamType");
		p.setParameterNameDes("互联网监控使用码流");
		// Defaults to the main stream; the only other choice is "sub_stream".
		p.setParameterDefaultValue("main_stream");
		p.setInputType(1);
		List<KeyValueEntry<String,String>> parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<>("main_stream","分辨率高码流(一般为主码流)"));
		parameterSelectValues.add(new KeyValueEntry<>("sub_stream","分辨率低码流(一般为子码流)"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
	}
	
	
	protected void init() {
		this.name = DRIVER_NAME;
		this.alias = getAlisTypeName("QY-LPR01")+"车牌识别相机驱动";
		this.equipmentType = 33;
		this.description = "用于车牌识别"; 
		// Null parents means this camera does not attach under another driver.
		this.parentDriverNames = null;
		this.supplier = "BRASAVO";
		this.version = "1.0.0";
		this.driverType = 0;
		this.pcEquipment = false; //非电脑上的设备。
		this.channelEquipment = true;
		this.defaultUse = 1;
	}
	
	@Override
	public String getEquipmentTypeName() {
		return "车牌识别相机";
	}
	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}

}
