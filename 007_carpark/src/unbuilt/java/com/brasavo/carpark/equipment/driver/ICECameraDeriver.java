/*
 * Driver for a licence-plate recognition IP camera. doStartEquipment builds an equipment config
 * from the supplied map, stores it on the equipment, creates an IceCameraTcpAction, registers it
 * with setAction and starts it. doStopEquipment later takes the action back from the equipment and
 * stops it, so it depends on a start having run first. addParameterDefinitionList appends the
 * user-editable settings with their defaults and choice lists. The constructor runs init to fill
 * the inherited identity fields, and getUseMap offers two uses that the parameters' setUse values
 * refer to.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ICECameraDeriver extends AbstractEquipmentDriver {
	public static final String DRIVER_NAME = "brasavo_ice_ip_camera_driver";


	/**
	 * init runs after super() so the inherited descriptive fields hold this driver's values once
	 * construction finishes.
	 */
	public ICECameraDeriver() {
		super();
		init();
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		// The config is stored on the equipment before the action is created, registered and
		// started, in that order.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		IceCameraTcpAction action = new IceCameraTcpAction(equipment, this);
		this.setAction(equipment, action);
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// The cast assumes the action is the IceCameraTcpAction set in doStartEquipment; another
		// action type throws ClassCastException, and a null action fails with NullPointerException
		// at stop().
		IceCameraTcpAction action = (IceCameraTcpAction) equipment.getEquipmentAction();
		action.stop();
	}


	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> parameters) {
		EquipmentParameter parameter = new EquipmentParameter();
		parameter.setParameterName("ip");
		parameter.setParameterNameDes("IP地址");
		// Of all the parameters added here, only ip is flagged unique.
		parameter.setUnique(true);
		parameters.add(parameter);

		parameter = new EquipmentParameter();
		parameter.setParameterName("userName");
		parameter.setParameterDefaultValue("admin");
		parameter.setParameterNameDes("登录用户");
		parameter.setUnique(false);
		parameters.add(parameter);

		parameter = new EquipmentParameter();
		parameter.setParameterName("userPwd");
		parameter.setParameterDefaultValue("123456");
		parameter.setParameterNameDes("登录密码");
		parameter.setUnique(false);
		parameters.add(parameter);

		parameter = new EquipmentParameter();
		// The stored value is the key string, not the label: the default "0" selects output IO1
		// and "1" selects IO2. setUse(1) ties it to use 1, which getUseMap labels plate
		// recognition.
		parameter.setParameterName("roadGateIO");
		parameter.setParameterDefaultValue("0");
		parameter.setParameterNameDes("道闸起杆IO");
		List<KeyValueEntry<String, String>> ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>("0", "IO1"));
		ioList.add(new KeyValueEntry<String, String>("1", "IO2"));
		parameter.setInputType(1);
		parameter.setParameterSelectValues(ioList);
		parameter.setUnique(false);
		parameter.setUse(1);
		parameters.add(parameter);

		parameter = new EquipmentParameter();
		// Input 1 offers only "0" (not wired or other) and "4" (ground-loop output of the
		// recognition zone).
		parameter.setParameterName("inputIO1");
		parameter.setParameterDefaultValue("0");
		parameter.setParameterNameDes("IO输入口1信号");
		ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>("0", "未接线或其它接入"));
		ioList.add(new KeyValueEntry<String, String>("4", "接入识别区地感输出信号线"));
		parameter.setInputType(1);
		parameter.setParameterSelectValues(ioList);
		parameter.setUnique(false);
		parameters.add(parameter);

		parameter = new EquipmentParameter();
		// Choices are "0" not wired, "1" gate fully raised, "2" gate fully lowered and "3"
		// remote-control open, plus "5" when the check below passes.
		parameter.setParameterName("inputIO2");
		parameter.setParameterDefaultValue("0");
		parameter.setParameterNameDes("IO输入口2信号");
		ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>("0", "未接线或其它接入"));
		ioList.add(new KeyValueEntry<String, String>("1", "接入道闸起杆到位输出信号线(到位持续输出)"));
		ioList.add(new KeyValueEntry<String, String>("2", "接入道闸落杆到位输出信号线(到位持续输出)"));
		ioList.add(new KeyValueEntry<String, String>("3", "接入道闸遥控器开闸输出信号线(短暂信号)"));
		// the fire-linkage option is offered only when a firefighting job is configured
		if (ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getFirefightingJob() != null)
			ioList.add(new KeyValueEntry<String, String>("5", "接入消防联动信号线"));
		parameter.setInputType(1);
		parameter.setParameterSelectValues(ioList);
		parameter.setUnique(false);
		parameter.setUse(1);
		parameters.add(parameter);

		parameter = new EquipmentParameter();
		// Handling of an unexpected gate raise. With the default "2" the signal is dropped; "0"
		// lets an operator confirm when a popup is shown and otherwise records an illegal raise;
		// "1" always records one.
		parameter.setParameterName("illOpenPole_handtype");
		parameter.setParameterNameDes("异常起杆处理方式");
		parameter.setParameterDefaultValue("2");
		parameter.setInputType(1);
		List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(3);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "有弹框时当人工点击确认放行,无弹框时记录非法起杆"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "不考虑是否弹框(不处理弹框),全部记录非法起杆"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", "不做任何处理,丢弃信号"));
		parameter.setParameterSelectValues(parameterSelectValues);
		parameter.setUse(1);
		parameters.add(parameter);


		parameter = new EquipmentParameter();
		// The keys are the numbers 16 (vehicle-body image, the default) and 2 (rear image),
		// written as strings. setUse(2) ties it to use 2, the capture-only camera use in
		// getUseMap.
		parameter.setParameterName("capture_use_type");
		parameter.setParameterNameDes("图片用途");
		parameter.setParameterDefaultValue(String.valueOf(16));
		parameter.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>(String.valueOf(16), "车身图片"));
		parameterSelectValues.add(new KeyValueEntry<String, String>(String.valueOf(2), "车尾图片"));
		parameter.setParameterSelectValues(parameterSelectValues);
		parameter.setUse(2);
		parameters.add(parameter);

		parameter = new EquipmentParameter();
		// Unlike the earlier parameters, no use or unique flag is set here. Keys are
		// "main_stream", the higher-resolution stream and the default, or "sub_stream".
		parameter.setParameterName("internetMediaStreamType");
		parameter.setParameterNameDes("互联网监控使用码流");
		parameter.setParameterDefaultValue("main_stream");
		parameter.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("main_stream", "分辨率高码流(一般为主码流)"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("sub_stream", "分辨率低码流(一般为子码流)"));
		parameter.setParameterSelectValues(parameterSelectValues);
		parameters.add(parameter);
	}

	protected void init() {
		name = DRIVER_NAME;
		// The alias is the text returned by getAlisTypeName("HX-LPR01") followed by the fixed
		// suffix.
		alias = getAlisTypeName("HX-LPR01") +"车牌识别相机驱动";
		equipmentType = 33;
		description = "用于车牌识别";
		parentDriverNames = null;
		supplier = "BRASAVO";
		version = "1.0.0";
		driverType = 0;
		pcEquipment = false;
		// The device is marked as a channel device, not a PC device.
		channelEquipment = true;
		defaultUse = 1;
	}

	@Override
	public String getEquipmentTypeName() {
		return "车牌识别相机";
	}

	@Override
	public boolean isSupportMultiChannel() {
		// Reports one channel only.
		return false;
	}

	@Override
	public Map<Integer, String> getUseMap() {
		// LinkedHashMap keeps insertion order, so use 1 is listed before use 2.
		Map<Integer, String> map = new LinkedHashMap<Integer, String>();
		map.put(1, "车牌识别");
		map.put(2, "抓拍相机(不识别)");
		return map;
	}
}
