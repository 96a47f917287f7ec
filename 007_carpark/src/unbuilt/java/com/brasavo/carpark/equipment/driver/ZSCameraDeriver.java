/*
 * Describes a plate-recognition camera driver to the equipment framework: init fills the inherited
 * descriptive fields at construction, and addParameterDefinitionList builds the list of
 * configurable parameters with defaults and select options. doStartEquipment and doStopEquipment
 * manage a per-equipment ZSCameraAction. Starting stores the config on the equipment, attaches a
 * new action and then starts it. Stopping casts the equipment's current action back to
 * ZSCameraAction, so it relies on start having attached one.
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

public class ZSCameraDeriver extends AbstractEquipmentDriver
{
	public static final String DRIVER_NAME = "brasavo_zhenshi_ip_camera_driver";	
	
	/**
	 * Calling init here means the name, type and other inherited fields are set before the
	 * framework uses the driver.
	 */
	public ZSCameraDeriver()
	{
		init();
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config)
	{
		// The config is put on the equipment before the action is built, so it is already in place
		// when the action is constructed and started.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		ZSCameraAction action = new ZSCameraAction(equipment,this);
		setAction(equipment,action);
		action.start();
	}

	/**
	 * Assumes the equipment's action is the ZSCameraAction attached in doStartEquipment; any other
	 * action type fails the cast.
	 */
	@Override
	protected void doStopEquipment(Equipment equipment)
	{
		((ZSCameraAction)equipment.getEquipmentAction()).stop();

	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl)
	{
		// ip is the only parameter here marked unique; every other entry is either set non-unique
		// or left unset.
		EquipmentParameter p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes("IP地址");
		p.setParameterValueDes("网络摄像机IP地址");
		p.setUnique(true);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("port");
		p.setParameterDefaultValue("8131");
		p.setParameterNameDes("TCP端口号");
		p.setParameterValueDes("默认:");
		p.setUnique(false);
		pl.add(p);

		p = new EquipmentParameter();
		p.setParameterName("login_user");
		p.setParameterDefaultValue("admin");
		p.setParameterNameDes("登录用户");
		p.setParameterValueDes("默认:admin");
		p.setUnique(false);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("login_pwd");
		p.setParameterDefaultValue("admin");
		p.setParameterNameDes("登录密码");
		p.setParameterValueDes("默认:admin");
		p.setUnique(false);
		pl.add(p);
		
		// Input type 1 with a select list: the stored value is the key ("0" or "1"), the label is
		// what is shown, and the default "0" picks IO1.
		p = new EquipmentParameter();
		p.setParameterName("roadGateIO");
		p.setParameterDefaultValue(""+(0));
		p.setParameterNameDes("道闸起杆IO");
		p.setParameterValueDes("默认:IO1");
		List<KeyValueEntry<String,String>> ioList = new ArrayList<>();
		ioList.add(new KeyValueEntry(""+(0),"IO1"));
		ioList.add(new KeyValueEntry(""+(1),"IO2"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		p.setUse(1);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("osdChannelName");
		p.setParameterDefaultValue("1");
		p.setParameterNameDes("视频显示通道名");
		p.setParameterValueDes("视频播放时是否显示通道名");
		List<KeyValueEntry<String,String>> osdList = new ArrayList<>();
		osdList.add(new KeyValueEntry("0","不显示"));
		osdList.add(new KeyValueEntry("1","显示"));
		p.setInputType(1);
		p.setParameterSelectValues(osdList);
		p.setUnique(false);
		p.setUse(1);
		pl.add(p);
		
		// inputIO1 offers only keys 0 and 4, while inputIO2 below offers 0 to 3 and sometimes 5,
		// so the same key means the same wiring on either port.
		p = new EquipmentParameter();
		p.setParameterName("inputIO1");
		p.setParameterDefaultValue(""+(0));
		p.setParameterNameDes("IO输入口1信号");
		p.setParameterValueDes("");
		ioList = new ArrayList<>();
		ioList.add(new KeyValueEntry(""+(0),"未接线或其它接入"));
		ioList.add(new KeyValueEntry(""+(4),"接入识别区地感输出信号线"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("inputIO2");
		p.setParameterDefaultValue(""+(0));
		p.setParameterNameDes("IO输入口2信号");
		p.setParameterValueDes("");
		ioList = new ArrayList<>();
		ioList.add(new KeyValueEntry(""+(0),"未接线或其它接入"));
		ioList.add(new KeyValueEntry(""+(1),"接入道闸起杆到位输出信号线(到位持续输出)"));
		ioList.add(new KeyValueEntry(""+(2),"接入道闸落杆到位输出信号线(到位持续输出)"));
		ioList.add(new KeyValueEntry(""+(3),"接入道闸遥控器开闸输出信号线(短暂信号)"));
		// Key 5 is offered only when a service context exists and it has a firefighting job;
		// otherwise the option is absent from the list.
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getFirefightingJob()!=null) {
			ioList.add(new KeyValueEntry(""+(5),"接入消防联动信号线"));
		}
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		p.setUse(1);
		pl.add(p);
		
	

		// Default "2" selects the option that discards the signal without recording anything.
		p = new EquipmentParameter();
		p.setParameterName("illOpenPole_handtype");
		p.setParameterNameDes("异常起杆处理方式");
		p.setParameterValueDes("异常起杆处理方式");
		p.setParameterDefaultValue("2");
		p.setInputType(1);
		List<KeyValueEntry<String,String>> parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry("0","有弹框时当人工点击确认放行,无弹框时记录非法起杆"));
		parameterSelectValues.add(new KeyValueEntry("1","不考虑是否弹框(不处理弹框),全部记录非法起杆"));
		parameterSelectValues.add(new KeyValueEntry("2","不做任何处理,丢弃信号"));
		p.setParameterSelectValues(parameterSelectValues);
		p.setUse(1);
		pl.add(p);
		
		// This entry uses 2 while the others use 1; both are keys that getUseMap lists.
		p = new EquipmentParameter();
		p.setParameterName("capture_use_type");
		p.setParameterNameDes("图片用途");
		p.setParameterValueDes("图片用途");
		p.setParameterDefaultValue(String.valueOf(16));
		p.setInputType(1);
		parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry(String.valueOf(16),"车身图片"));
		parameterSelectValues.add(new KeyValueEntry(String.valueOf(2),"车尾图片"));
		p.setParameterSelectValues(parameterSelectValues);
		p.setUse(2);
		pl.add(p);

		// Values are the stream names "main_stream" and "sub_stream", with the higher-resolution
		// stream as the default.
		p = new EquipmentParameter();
		p.setParameterName("internetMediaStreamType");
		p.setParameterNameDes("互联网监控使用码流");
		p.setParameterValueDes("视频外网传输使用码流");
		p.setParameterDefaultValue("main_stream");
		p.setInputType(1);
		parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry("main_stream","分辨率高码流(一般为主码流)"));
		parameterSelectValues.add(new KeyValueEntry("sub_stream","分辨率低码流(一般为子码流)"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
	}
	
	/**
	 * Sets the fields inherited from AbstractEquipmentDriver; the alias is built from
	 * getAlisTypeName applied to the model string plus a fixed suffix.
	 */
	protected void init()
	{
		name = DRIVER_NAME;//驱动名称
		alias = getAlisTypeName("ZS-LPR01")+"车牌识别相机驱动";//别名
		equipmentType = 33;//设备类型
		description = "用于车牌识别";//描述
		parentDriverNames = null;//父驱动
		supplier = "BRASAVO";//生产商
		version = "1.0.0";//版本
		driverType = 0;
		pcEquipment = false; //不使用pc设备
		this.channelEquipment = true;
		defaultUse = 1;
	}

	@Override
	public String getEquipmentTypeName()
	{
		return "车牌识别相机";
	}

	/**
	 * Reports a single channel even though channelEquipment is set true in init.
	 */
	@Override
	public boolean isSupportMultiChannel()
	{
		return false;
	}

	/**
	 * LinkedHashMap keeps insertion order, so key 1 is listed before key 2.
	 */
	@Override
	public Map<Integer, String> getUseMap() {
		Map<Integer,String> m = new LinkedHashMap<Integer,String>();
		m.put(1,"车牌识别");
		m.put(2,"抓拍相机(不识别)");
		return m;
	}

}
