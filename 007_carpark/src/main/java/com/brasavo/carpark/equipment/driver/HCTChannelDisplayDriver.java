/*
 * Defines a driver for a lane display control card that hangs off one of several camera drivers
 * and shows either lane messages or remaining-space counts. init fills the inherited descriptive
 * fields, and addParameterDefinitionList builds the settings a user can edit. Those settings are
 * fixed serial, RS485 and key values, volume settings for one deploy type only, layout choices,
 * and ten settings for each of four display lines. Per-line settings are tagged with use 1 or 2,
 * the keys returned by getUseMap. On start the config map becomes the equipment config, and a new
 * HCTChannelDisplayAction is registered on the equipment and started. Stop reads that action back
 * from the equipment and stops it.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HCTChannelDisplayDriver extends AbstractEquipmentDriver {
	
	public static final String DRIVER_NAME = "brasavo_hctls_screen_driver";

	public HCTChannelDisplayDriver() {
		init();
	}
	
	@Override
	protected void doStartEquipment(Equipment equipment,Map<String, String> config) {
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		HCTChannelDisplayAction action=new HCTChannelDisplayAction(equipment,this);
		setAction(equipment, action);
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// The cast expects the registered action to be an HCTChannelDisplayAction. Any other type
		// throws ClassCastException, and no action at all gives a NullPointerException on stop.
		HCTChannelDisplayAction action=(HCTChannelDisplayAction)equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	public String getEquipmentTypeName() {
		return "车道屏";
	}
	
	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}
	
	@Override
	public Map<Integer,String> getUseMap() {
		Map<Integer,String> m=new LinkedHashMap<Integer, String>();
		m.put(1, "车道信息屏");
		m.put(2, "余位信息屏");
		return m;
	}

	/**
	 * defaultUse 1 selects the lane-info use from getUseMap. parentDriverNames lists the camera
	 * drivers this card may be attached under, which fits the uatIndex setting choosing the camera
	 * serial port it is wired to.
	 */
	protected void init() {
		name=DRIVER_NAME;
		alias=getAlisTypeName("HCT_EP01")+"车道屏控制卡驱动";
		equipmentType=10;
		defaultUse=1;
		description="用于显示出入或余位信息";
		supplier="BRASAVO";
		version="1.0.0";
		pcEquipment=false;
		channelEquipment=true;
		parentDriverNames=new String[]{
				"brasavo_ice_ip_camera_driver",
				"brasavo_qy_ip_camera_driver",
				"brasavo_zhenshi_ip_camera_driver",
				"wlyk_hikvision_ip_regplate_camera_driver",
				"wlyk_uniview_ip_regplate_camera_driver",
				"wlyk_qlmrg_ip_camera_driver"
				};
	}
	
	@Override
	protected void addParameterDefinitionList(
			List<EquipmentParameter> edpdlist) {
		EquipmentParameter edp=new EquipmentParameter();
		edp.setParameterName("uatIndex");
		edp.setParameterNameDes("连接相机串口端口");
		edp.setParameterDefaultValue("0");
		edp.setInputType(1);
		List<KeyValueEntry<String,String>> parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("0","串口1"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1","串口2"));
		edp.setParameterSelectValues(parameterSelectValues);
		edpdlist.add(edp);
		
		edp=new EquipmentParameter();
		edp.setParameterName("RS485_ADDR");
		edp.setParameterNameDes("RS485地址");
		edp.setParameterDefaultValue("100");
		edpdlist.add(edp);
		
		edp=new EquipmentParameter();
		edp.setParameterName("crypto_key");
		edp.setParameterNameDes("加密秘钥");
		edp.setParameterDefaultValue("0000");
		edpdlist.add(edp);
		
		// Each link of the chain is null-checked, so a missing service context or local config
		// simply leaves out the three time and volume settings instead of throwing. They are added
		// only when the deploy type is exactly 1.
		if(ServiceUtil.getServiceContext()!=null&&ServiceUtil.getServiceContext().getCarparkLocalConfig()!=null&&ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()!=null&&ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()==1) {
			edp=new EquipmentParameter();
			edp.setParameterName("DAY_TIME_SET");
			edp.setParameterNameDes("白天时段");
			// The default daytime window is written as start-end in HH:mm:ss form, here 07:00 to
			// 19:00.
			edp.setParameterDefaultValue("07:00:00-19:00:00");
			edpdlist.add(edp);
			
			edp=new EquipmentParameter();
			edp.setParameterName("DAY_TIME_VOLUME");
			edp.setParameterNameDes("白天音量[0-100]");
			edp.setParameterDefaultValue("50");
			edpdlist.add(edp);
			
			edp=new EquipmentParameter();
			edp.setParameterName("NIGHT_TIME_VOLUME");
			edp.setParameterNameDes("夜间音量[0-100]");
			edp.setParameterDefaultValue("50");
			edpdlist.add(edp);
		}
		
		edp=new EquipmentParameter();
		edp.setParameterName("display_tyle");
		edp.setParameterNameDes("屏的样式");
		edp.setParameterDefaultValue("0");
		edp.setInputType(1);
		// A new option list is built for each select parameter, so no two of these parameters are
		// given the same list object.
		parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("0","横向屏"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1","竖向屏"));
		edp.setParameterSelectValues(parameterSelectValues);
		edpdlist.add(edp);
		
		edp=new EquipmentParameter();
		edp.setParameterName("trafficLights");
		edp.setParameterNameDes("红绿灯");
		edp.setParameterDefaultValue("0");
		edp.setInputType(1);
		parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("0","关闭"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1","启用"));
		edp.setParameterSelectValues(parameterSelectValues);
		edpdlist.add(edp);
		
		edp=new EquipmentParameter();
		edp.setParameterName("static_voice_ver");
		edp.setParameterNameDes("语音版本");
		edp.setParameterDefaultValue("1");
		edp.setInputType(1);
		parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("1","版本1"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("2","版本2"));
		edp.setParameterSelectValues(parameterSelectValues);
		edpdlist.add(edp);
		
		edp=new EquipmentParameter();
		edp.setParameterName("display_count");
		edp.setParameterNameDes("屏的数量");
		edp.setParameterDefaultValue("2");
		edp.setInputType(1);
		parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("2","2行屏"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("4","4行屏"));
		edp.setParameterSelectValues(parameterSelectValues);
		edpdlist.add(edp);
		
		edp=new EquipmentParameter();
		edp.setParameterName("show_time_line");
		edp.setParameterNameDes("时间显示");
		edp.setParameterDefaultValue("1");
		edp.setInputType(1);
		// Option 0 hides the time, and options 1 to 4 pick the display line that shows it.
		parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(4);
		parameterSelectValues.add(new KeyValueEntry<String,String>("0","不显示"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1","第一行"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("2","第二行"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("3","第三行"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("4","第四行"));
		edp.setParameterSelectValues(parameterSelectValues);
		edpdlist.add(edp);
		
		// This one list is shared by all eight type selectors, both free_type and type for every
		// line. Value 1 shows fixed text and value 2 shows a remaining-space count.
		List<KeyValueEntry<String,String>> displayTypeValues=new ArrayList<KeyValueEntry<String,String>>(2);
		displayTypeValues.add(new KeyValueEntry<String,String>("1","广告信息"));
		displayTypeValues.add(new KeyValueEntry<String,String>("2","余位信息"));
		
		// "0" (total remaining spaces) is always present. Each space type from the config cache
		// adds two options, the key itself and "rs-" plus the key, the second excluding nested
		// areas. For example, an entry A→VIP adds "A"→"VIP余位" and "rs-A"→"VIP余位(不含嵌套场区)".
		List<KeyValueEntry<String,String>> spaceTypeValues=new LinkedList<KeyValueEntry<String,String>>();
		spaceTypeValues.add(new KeyValueEntry<String,String>("0","总余位"));
		
		// Without a service context or config cache, only the total option is offered.
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getDBConfigCache()!=null) {
			Map<String,String> vmap=ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
			if(vmap!=null&&!vmap.isEmpty()) {
				for(Map.Entry<String,String> e:vmap.entrySet()) {
					spaceTypeValues.add(new KeyValueEntry<String,String>(e.getKey(), e.getValue()+"余位"));
					spaceTypeValues.add(new KeyValueEntry<String,String>("rs-"+e.getKey(), e.getValue()+"余位(不含嵌套场区)"));
				}
			}
		}
		
		// Colour codes are 1 red, 2 green and 3 yellow.
		List<KeyValueEntry<String,String>> colorValues=new ArrayList<KeyValueEntry<String,String>>(3);
		colorValues.add(new KeyValueEntry<String,String>("1","红色"));
		colorValues.add(new KeyValueEntry<String,String>("2","绿色"));
		colorValues.add(new KeyValueEntry<String,String>("3","黄色"));
		// All four lines are always defined, whatever display_count is set to. Each pass adds five
		// use-1 parameters (free_type, its text, space type, prefix and color) and five use-2
		// parameters (type, its text, space type, prefix and color1).
		for(int i=1;i<=4;i++) {
			edp=new EquipmentParameter();
			edp.setParameterName("display_position_"+i+"_free_type");
			edp.setParameterNameDes("第"+i+"行空闲显示类型");
			edp.setParameterDefaultValue("1");
			edp.setInputType(1);
			edp.setParameterSelectValues(displayTypeValues);
			edp.setUse(1);
			edpdlist.add(edp);
			
			edp=new EquipmentParameter();
			// The parent key ties this text setting to the line's free_type selector. The digit is
			// appended to the string, so for i=1 the name becomes "display_position_1_free_type1".
			edp.setParentParameterKey("display_position_"+i+"_free_type");
			edp.setParameterName("display_position_"+i+"_free_type"+1);
			edp.setParameterNameDes("第"+i+"行空闲显示内容");
			if(i==1)
				edp.setParameterDefaultValue("减速慢行");
			else if(i==2)
				edp.setParameterDefaultValue("一车一杆");
			else if(i==3)
				edp.setParameterDefaultValue("注意安全");
			else
				edp.setParameterDefaultValue("高清车牌识别系统");
			edp.setUse(1);
			edpdlist.add(edp);
			
			edp=new EquipmentParameter();
			edp.setParentParameterKey("display_position_"+i+"_free_type");
			// For i=2 the name is "display_position_2_free_type2", and its prefix setting below
			// becomes "display_position_2_free_type2_prefix".
			edp.setParameterName("display_position_"+i+"_free_type"+2);
			edp.setParameterNameDes("第"+i+"行空闲显示余位类型");
			edp.setInputType(1);
			edp.setParameterSelectValues(spaceTypeValues);
			edp.setParameterDefaultValue("0");
			edp.setUse(1);
			edpdlist.add(edp);
			
			edp=new EquipmentParameter();
			edp.setParentParameterKey("display_position_"+i+"_free_type");
			edp.setParameterName("display_position_"+i+"_free_type"+2+"_prefix");
			edp.setParameterNameDes("第"+i+"行空闲显示余位前缀");
			edp.setParameterDefaultValue("余位");
			edp.setUse(1);
			edpdlist.add(edp);
			
			edp=new EquipmentParameter();
			edp.setParameterName("display_position_"+i+"_color");
			edp.setParameterNameDes("第"+i+"行显示颜色");
			if(i==1)
				edp.setParameterDefaultValue("1");
			else if(i==2)
				edp.setParameterDefaultValue("2");
			else if(i==3)
				edp.setParameterDefaultValue("3");
			else
				edp.setParameterDefaultValue("1");
			edp.setInputType(1);
			edp.setParameterSelectValues(colorValues);
			edp.setUse(1);
			edpdlist.add(edp);
			
			
			edp=new EquipmentParameter();
			edp.setParameterName("display_position_"+i+"_type");
			edp.setParameterNameDes("第"+i+"行显示类型");
			// For use 2 each line starts on remaining-space display ("2"), while the use-1
			// free_type above starts on text ("1").
			edp.setParameterDefaultValue("2");
			edp.setInputType(1);
			edp.setParameterSelectValues(displayTypeValues);
			edp.setUse(2);
			edpdlist.add(edp);
			
			edp=new EquipmentParameter();
			edp.setParentParameterKey("display_position_"+i+"_type");
			edp.setParameterName("display_position_"+i+"_type"+1);
			edp.setParameterNameDes("第"+i+"行显示内容");
			if(i==1)
				edp.setParameterDefaultValue("减速慢行");
			else if(i==2)
				edp.setParameterDefaultValue("一车一杆");
			else if(i==3)
				edp.setParameterDefaultValue("注意安全");
			else
				edp.setParameterDefaultValue("高清车牌识别系统");
			edp.setUse(2);
			edpdlist.add(edp);
			
			edp=new EquipmentParameter();
			edp.setParentParameterKey("display_position_"+i+"_type");
			edp.setParameterName("display_position_"+i+"_type"+2);
			edp.setParameterNameDes("第"+i+"行显示余位类型");
			edp.setInputType(1);
			edp.setParameterSelectValues(spaceTypeValues);
			edp.setParameterDefaultValue("0");
			edp.setUse(2);
			edpdlist.add(edp);
			
			edp=new EquipmentParameter();
			edp.setParentParameterKey("display_position_"+i+"_type");
			edp.setParameterName("display_position_"+i+"_type"+2+"_prefix");
			edp.setParameterNameDes("第"+i+"行显示余位前缀");
			edp.setParameterDefaultValue("余位");
			edp.setUse(2);
			edpdlist.add(edp);
			
			
			edp=new EquipmentParameter();
			// The trailing "1" keeps this use-2 colour key apart from the use-1
			// "display_position_i_color" key, so both can sit in the same config map.
			edp.setParameterName("display_position_"+i+"_color1");
			edp.setParameterNameDes("第"+i+"行显示颜色");
			if(i==1)
				edp.setParameterDefaultValue("1");
			else if(i==2)
				edp.setParameterDefaultValue("2");
			else if(i==3)
				edp.setParameterDefaultValue("3");
			else
				edp.setParameterDefaultValue("1");
			edp.setInputType(1);
			edp.setParameterSelectValues(colorValues);
			edp.setUse(2);
			edpdlist.add(edp);
			
		}
	}

}
