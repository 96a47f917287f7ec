/*
 * Defines an equipment driver for a lane display control card that hangs under one of several
 * camera drivers. It fills in the driver's descriptive fields, starts and stops one action object
 * per piece of equipment, and publishes the parameter definitions that describe the card's
 * settings. init() runs from the constructor and sets the inherited fields. doStartEquipment
 * stores the converted config on the equipment, then builds, attaches and starts the action;
 * doStopEquipment later reads that action back from the equipment, so a stop only works after a
 * start. addParameterDefinitionList builds its option lists when called, and some options depend
 * on the service context's deploy type and space-type cache at that moment.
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

public class QTCKChannelDisplayDriver extends AbstractEquipmentDriver {
	/**
	 * Calling init() here sets every descriptive field as soon as the driver is constructed.
	 * Because init is overridable, a subclass's version would run before that subclass's own field
	 * initialisers.
	 */
	public QTCKChannelDisplayDriver() {
		init();
	}
	/**
	 * Identifier assigned to name in init(), under which this driver is known.
	 */
	public static final String DRIVER_NAME = "brasavo_qtck_fk_screen_driver";
	
	
	protected void init() {
		name = DRIVER_NAME;
		// The alias is the result of getAlisTypeName("QTCK-EP01") followed by the text meaning
		// "lane screen control card driver". String.valueOf turns a null result into the text
		// "null" instead of throwing.
		alias = new StringBuilder(String.valueOf(getAlisTypeName("QTCK-EP01"))).append("车道屏控制卡驱动").toString();
		equipmentType = 10;
		// Use 1 is the first key in getUseMap, the lane information screen.
		defaultUse = 1;
		description = "用于显示出入或余位信息";
		supplier = "BRASAVO";
		version = "1.0.0";
		pcEquipment = false;
		channelEquipment = true;
		// Lists the six camera driver names this card may be attached under. The uatIndex
		// parameter below chooses which of the camera's two serial ports the card is connected to.
		parentDriverNames = new String[] {"brasavo_ice_ip_camera_driver","brasavo_qy_ip_camera_driver","brasavo_zhenshi_ip_camera_driver",
				"wlyk_hikvision_ip_regplate_camera_driver","wlyk_uniview_ip_regplate_camera_driver","wlyk_qlmrg_ip_camera_driver"};
	}

	@Override
	public Map<Integer, String> getUseMap() {
		// A LinkedHashMap keeps insertion order, so use 1 (lane information screen) lists before
		// use 2 (remaining-space screen). The same keys 1 and 2 are passed to setUse on the
		// per-row parameters below to split them into two groups.
		Map<Integer, String> useMap = new LinkedHashMap<>();
		useMap.put(1, "车道信息屏");
		useMap.put(2, "余位信息屏");
		return useMap;
	}

	@Override
	public String getEquipmentTypeName() {
		return "车道屏";
	}

	@Override
	protected void doStartEquipment(Equipment equipment,Map<String, String> config) {
		// The config is converted and stored on the equipment before the action is built, so the
		// equipment already carries it when it is handed to the action's constructor.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		
		QTCKhannelDisplayAction action = new QTCKhannelDisplayAction(equipment,this);
		// doStopEquipment later gets this same object back through equipment.getEquipmentAction()
		// and casts it to this action type.
		setAction(equipment, action);
		action.start();
		
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// The cast requires that the equipment was started by this driver. An action of another
		// type throws ClassCastException, and if no action was set, calling stop() throws
		// NullPointerException.
		QTCKhannelDisplayAction action = (QTCKhannelDisplayAction) equipment.getEquipmentAction();
		action.stop();
		
	}

	@Override
	public boolean isSupportMultiChannel() {
		// Returns false: this card does not support multiple channels.
		return false;
	}
	
	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> paramList) {
		// In each definition, the name is the config key, NameDes is the label, and the default
		// value is stored as text. In this method, setInputType(1) appears exactly on the
		// parameters that also get a select list; free-text parameters leave the input type unset.
		EquipmentParameter parameter = new EquipmentParameter();
		parameter.setParameterName("uatIndex");
		parameter.setParameterNameDes("连接相机串口端口");
		parameter.setParameterDefaultValue("0");
		parameter.setInputType(1);
		// The 2 is only the list's initial capacity.
		List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "串口1"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "串口2"));
		parameter.setParameterSelectValues(parameterSelectValues);
		paramList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("protocol_version");
		parameter.setParameterNameDes("协议版本");
		parameter.setParameterDefaultValue("1");
		parameter.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "协议1"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", "协议2"));
		parameter.setParameterSelectValues(parameterSelectValues);
		paramList.add(parameter);
		
		// The three day/night parameters are added only when the deploy type equals 1. Each link
		// of the chain is null-checked first, so a missing context, local config or deploy type
		// just skips them. The null check also keeps the == 1 comparison from unboxing a null.
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getCarparkLocalConfig()!=null && ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()!=null
				&& ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()==1) {
			parameter = new EquipmentParameter();
			parameter.setParameterName("DAY_TIME_SET");
			parameter.setParameterNameDes("白天时段");
			// The default shows the expected form: a start and an end time in HH:mm:ss, joined by
			// a hyphen.
			parameter.setParameterDefaultValue("07:00:00-19:00:00");
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("DAY_TIME_VOLUME");
			// The label gives the allowed range as 0 to 100. Nothing here enforces that range.
			parameter.setParameterNameDes("白天音量[0-100]");
			parameter.setParameterDefaultValue("50");
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("NIGHT_TIME_VOLUME");
			parameter.setParameterNameDes("夜间音量[0-100]");
			parameter.setParameterDefaultValue("50");
			paramList.add(parameter);
		}
		
		parameter = new EquipmentParameter();
		// Key "1" (two-colour) is listed before "0" (full-colour), so the default option comes
		// first.
		parameter.setParameterName("display_type");
		parameter.setParameterNameDes("屏的类型");
		parameter.setParameterDefaultValue("1");
		parameter.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "双色屏"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "彩色屏"));
		parameter.setParameterSelectValues(parameterSelectValues);
		paramList.add(parameter);
		
		parameter = new EquipmentParameter();
		// The key is stored exactly as spelled here. Anything that reads this setting from the
		// config must use the same spelling.
		parameter.setParameterName("display_tyle");
		parameter.setParameterNameDes("屏的样式");
		parameter.setParameterDefaultValue("0");
		parameter.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "横向屏"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "竖向屏"));
		parameter.setParameterSelectValues(parameterSelectValues);
		paramList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("trafficLights");
		parameter.setParameterNameDes("红绿灯");
		parameter.setParameterDefaultValue("0");
		parameter.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "关闭"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "启用"));
		parameter.setParameterSelectValues(parameterSelectValues);
		paramList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("voice_type");
		parameter.setParameterNameDes("语音模块");
		parameter.setParameterDefaultValue("0");
		parameter.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "静态语音"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "TTS语音"));
		parameter.setParameterSelectValues(parameterSelectValues);
		paramList.add(parameter);
		
		
		parameter = new EquipmentParameter();
		// Offers 2 or 4 rows. The loop below still defines settings for all four rows whatever is
		// chosen.
		parameter.setParameterName("display_count");
		parameter.setParameterNameDes("屏的数量");
		parameter.setParameterDefaultValue("2");
		parameter.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", "2行屏"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("4", "4行屏"));
		parameter.setParameterSelectValues(parameterSelectValues);
		paramList.add(parameter);
		
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("display_qrcode");
		parameter.setParameterNameDes("通道二维码");
		parameter.setParameterDefaultValue("0");
		parameter.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "不显示"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "显示"));
		parameter.setParameterSelectValues(parameterSelectValues);
		paramList.add(parameter);
		
		// Shared by every row's free_type and type parameters. Keys: 0 advert text plus time, 1
		// advert text, 2 remaining spaces, 3 system time. The child parameters in the loop exist
		// only for suffixes 0, 1 and 2.
		List<KeyValueEntry<String, String>> parameterSelectValues0 = new ArrayList<KeyValueEntry<String, String>>(4);
		parameterSelectValues0.add(new KeyValueEntry<String, String>("0", "广告信息+时间"));
		parameterSelectValues0.add(new KeyValueEntry<String, String>("1", "广告信息"));
		parameterSelectValues0.add(new KeyValueEntry<String, String>("2", "余位信息"));
		parameterSelectValues0.add(new KeyValueEntry<String, String>("3", "系统时间"));
		
		// Starts with "0" (total remaining spaces). Then each space type adds two entries in the
		// map's iteration order. For example, an entry ("5","VIP") adds ("5","VIP余位") and
		// ("rs-5","VIP余位(不含嵌套场区)"), the second meaning "excluding nested zones". A missing or
		// empty cache leaves only the total.
		List<KeyValueEntry<String, String>> parameterSelectValues1 = new LinkedList<KeyValueEntry<String, String>>();
		parameterSelectValues1.add(new KeyValueEntry<String, String>("0", "总余位"));
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getDBConfigCache()!=null) {
			Map<String,String> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
			if(vmap!=null && !vmap.isEmpty()) {
				for(Map.Entry<String, String> entry : vmap.entrySet()) {
					parameterSelectValues1.add(new KeyValueEntry<String, String>(entry.getKey(), (entry.getValue()+"余位")));
					parameterSelectValues1.add(new KeyValueEntry<String, String>("rs-"+entry.getKey(), (entry.getValue()+"余位(不含嵌套场区)")));
				}
			}
		}
		
		// Row motion options: 0 scroll, 1 page up, 2 page down.
		List<KeyValueEntry<String, String>> parameterSelectValues3 = new ArrayList<KeyValueEntry<String, String>>(3);
		parameterSelectValues3.add(new KeyValueEntry<String, String>("0", "滚动"));
		parameterSelectValues3.add(new KeyValueEntry<String, String>("1", "上翻"));
		parameterSelectValues3.add(new KeyValueEntry<String, String>("2", "下翻"));
		
		
		// Keys 0 to 7 name eight colours; the list grows past its initial capacity of 7. Every
		// row's colour default below is "0", red.
		List<KeyValueEntry<String, String>> parameterSelectValues4 = new ArrayList<KeyValueEntry<String, String>>(7);
		parameterSelectValues4.add(new KeyValueEntry<String, String>("0", "红色"));
		parameterSelectValues4.add(new KeyValueEntry<String, String>("1", "橙色"));
		parameterSelectValues4.add(new KeyValueEntry<String, String>("2", "黄色"));
		parameterSelectValues4.add(new KeyValueEntry<String, String>("3", "绿色"));
		parameterSelectValues4.add(new KeyValueEntry<String, String>("4", "青色"));
		parameterSelectValues4.add(new KeyValueEntry<String, String>("5", "蓝色"));
		parameterSelectValues4.add(new KeyValueEntry<String, String>("6", "紫色"));
		parameterSelectValues4.add(new KeyValueEntry<String, String>("7", "白色"));
		
		// Each row from 1 to 4 gets 14 parameters, 56 in all. Seven are tagged use 1 and keyed
		// display_position_i_free_type…, and seven are tagged use 2 and keyed
		// display_position_i_type….
		for(int i=1;i<=4;i++) {
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_free_type");
			parameter.setParameterNameDes("第"+i+"行空闲显示类型");
			// Row 1 defaults to advert text plus time (0); rows 2 to 4 default to advert text only
			// (1).
			if(i==1)parameter.setParameterDefaultValue("0");
			else parameter.setParameterDefaultValue("1");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues0);
			parameter.setUse(1);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			// Each child carries its parent's key, and the digit appended to the parent's name
			// matches one of the parent's option keys. For example, row 3 gives
			// "display_position_3_free_type0"; 0 and 1 are text content and 2 is the space type.
			parameter.setParentParameterKey("display_position_"+i+"_free_type");
			parameter.setParameterName("display_position_"+i+"_free_type"+0);
			parameter.setParameterNameDes("第"+i+"行空闲显示内容");
			// Default texts by row: "slow down", "one car per barrier lift", "caution", and "HD
			// plate recognition system".
			if(i==1)parameter.setParameterDefaultValue("减速慢行");
			else if(i==2)parameter.setParameterDefaultValue("一车一杆");
			else if(i==3)parameter.setParameterDefaultValue("注意安全");
			else parameter.setParameterDefaultValue("高清车牌识别系统");
			parameter.setUse(1);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_free_type");
			parameter.setParameterName("display_position_"+i+"_free_type"+1);
			parameter.setParameterNameDes("第"+i+"行空闲显示内容");
			if(i==1)parameter.setParameterDefaultValue("减速慢行");
			else if(i==2)parameter.setParameterDefaultValue("一车一杆");
			else if(i==3)parameter.setParameterDefaultValue("注意安全");
			else parameter.setParameterDefaultValue("高清车牌识别系统");
			parameter.setUse(1);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_free_type");
			parameter.setParameterName("display_position_"+i+"_free_type"+2);
			parameter.setParameterNameDes("第"+i+"行空闲显示余位类型");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues1);
			parameter.setParameterDefaultValue("0");
			parameter.setUse(1);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_free_type");
			// Concatenation runs left to right onto a String, so the 2 is appended as text. For
			// row 1 this gives "display_position_1_free_type2_prefix".
			parameter.setParameterName("display_position_"+i+"_free_type"+2+"_prefix");
			parameter.setParameterNameDes("第"+i+"行空闲显示余位前缀");
			parameter.setParameterDefaultValue("余位");
			parameter.setUse(1);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_action");
			parameter.setParameterNameDes("第"+i+"行显示动作");
			// Every branch sets the same default, "0" (scroll).
			if(i==1)parameter.setParameterDefaultValue("0");
			else if(i==2)parameter.setParameterDefaultValue("0");
			else if(i==3)parameter.setParameterDefaultValue("0");
			else parameter.setParameterDefaultValue("0");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues3);
			parameter.setUse(1);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_color");
			parameter.setParameterNameDes("第"+i+"行显示颜色");
			if(i==1)parameter.setParameterDefaultValue("0");
			else if(i==2)parameter.setParameterDefaultValue("0");
			else if(i==3)parameter.setParameterDefaultValue("0");
			else parameter.setParameterDefaultValue("0");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues4);
			parameter.setUse(1);
			paramList.add(parameter);
			
			
			
			
			// The use 2 group defaults each row to remaining spaces (2) instead of advert text.
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_type");
			parameter.setParameterNameDes("第"+i+"行显示类型");
			parameter.setParameterDefaultValue("2");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues0);
			parameter.setUse(2);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_type");
			parameter.setParameterName("display_position_"+i+"_type"+0);
			parameter.setParameterNameDes("第"+i+"行显示内容");
			if(i==1)parameter.setParameterDefaultValue("减速慢行");
			else if(i==2)parameter.setParameterDefaultValue("一车一杆");
			else if(i==3)parameter.setParameterDefaultValue("注意安全");
			else parameter.setParameterDefaultValue("高清车牌识别系统");
			parameter.setUse(2);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_type");
			parameter.setParameterName("display_position_"+i+"_type"+1);
			parameter.setParameterNameDes("第"+i+"行显示内容");
			if(i==1)parameter.setParameterDefaultValue("减速慢行");
			else if(i==2)parameter.setParameterDefaultValue("一车一杆");
			else if(i==3)parameter.setParameterDefaultValue("注意安全");
			else parameter.setParameterDefaultValue("高清车牌识别系统");
			parameter.setUse(2);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_type");
			parameter.setParameterName("display_position_"+i+"_type"+2);
			parameter.setParameterNameDes("第"+i+"行显示余位类型");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues1);
			parameter.setParameterDefaultValue("0");
			parameter.setUse(2);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_type");
			parameter.setParameterName("display_position_"+i+"_type"+2+"_prefix");
			parameter.setParameterNameDes("第"+i+"行显示余位前缀");
			parameter.setParameterDefaultValue("余位");
			parameter.setUse(2);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			// The use 2 motion and colour keys end in "1" so they stay distinct from the use 1
			// keys of the same row. For example, row 2 has both "display_position_2_action" and
			// "display_position_2_action1".
			parameter.setParameterName("display_position_"+i+"_action1");
			parameter.setParameterNameDes("第"+i+"行显示动作");
			if(i==1)parameter.setParameterDefaultValue("0");
			else if(i==2)parameter.setParameterDefaultValue("0");
			else if(i==3)parameter.setParameterDefaultValue("0");
			else parameter.setParameterDefaultValue("0");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues3);
			parameter.setUse(2);
			paramList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_color1");
			parameter.setParameterNameDes("第"+i+"行显示颜色");
			if(i==1)parameter.setParameterDefaultValue("0");
			else if(i==2)parameter.setParameterDefaultValue("0");
			else if(i==3)parameter.setParameterDefaultValue("0");
			else parameter.setParameterDefaultValue("0");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues4);
			parameter.setUse(2);
			paramList.add(parameter);
		}
	}
	
}
