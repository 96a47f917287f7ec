/*
 * Defines a driver for a lane display control card that hangs off a channel. The constructor's
 * init call fills the inherited descriptive fields, and addParameterDefinitionList builds the
 * parameter list an operator can configure. doStartEquipment and doStopEquipment create and stop
 * the CA6ChannelDisplayAction that does the runtime work. Start stores a config built from the
 * supplied map on the equipment before it builds and starts the action, and stop casts the
 * equipment's action back, so stop relies on an earlier start. Each of up to four rows gets two
 * parameter sets, one tagged use 1 and one tagged use 2, matching the two keys of getUseMap.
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

/**
 * CA6 车道屏控制卡驱动
 */
public class CA6ChannelDisplayDriver extends AbstractEquipmentDriver {
	
	/**
	 * Value that init assigns to the inherited name field.
	 */
	public static final String DRIVER_NAME = "brasavo_chian_ca6_screen_driver";

	public CA6ChannelDisplayDriver() {
		super();
		// Called from the constructor, so every instance has its descriptive fields filled as soon
		// as it is created.
		init();
	}

	protected void init() {
		name = DRIVER_NAME;
		// The alias joins whatever getAlisTypeName returns for the given model string with a fixed
		// Chinese suffix meaning lane display control card driver.
		alias = new StringBuilder().append(getAlisTypeName("YKY-EP01")).append("车道屏控制卡驱动").toString();
		equipmentType = 10;
		defaultUse = 1;
		description = "用于显示出入或余位信息";
		supplier = "BRASAVO";
		version = "1.0.0";
		pcEquipment = false;
		channelEquipment = true;
		// Six driver name strings are listed. The first parameter below asks which serial port of
		// the connected camera to use, which fits these camera driver names.
		parentDriverNames = new String[] {
				"brasavo_ice_ip_camera_driver", 
				"brasavo_qy_ip_camera_driver",
				"brasavo_zhenshi_ip_camera_driver",
				"wlyk_hikvision_ip_regplate_camera_driver",
				"wlyk_uniview_ip_regplate_camera_driver",
				"wlyk_qlmrg_ip_camera_driver"
		};
	}

	@Override
	public String getEquipmentTypeName() {
		return "车道屏";
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		// The config is attached before the action is built because the action receives the
		// equipment and is started at once, so it can read that config.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		CA6ChannelDisplayAction c = new CA6ChannelDisplayAction(equipment, this);
		// The action is registered before start. doStopEquipment later fetches it through
		// equipment.getEquipmentAction().
		setAction(equipment, c);
		c.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// If the equipment holds another action type the cast throws ClassCastException. If it
		// holds none, the stop call throws NullPointerException.
		CA6ChannelDisplayAction action = (CA6ChannelDisplayAction)equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		// One variable is reused for every parameter. Each new EquipmentParameter is appended to
		// pl, so pl's order follows the order of the code below.
		EquipmentParameter p;
		
		p = new EquipmentParameter();
		p.setParameterName("uatIndex");
		p.setParameterNameDes("连接相机串口端口");
		p.setParameterDefaultValue("0");
		// Every parameter given input type 1 in this method also gets a select-value list. The
		// others, such as RS485_ADDR, set neither.
		p.setInputType(1);
		List<KeyValueEntry<String,String>> parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("0", "串口1"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1", "串口2"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		p = new EquipmentParameter();
		p.setParameterName("RS485_ADDR");
		p.setParameterNameDes("RS485地址");
		p.setParameterDefaultValue("3");
		pl.add(p);

		p = new EquipmentParameter();
		p.setParameterName("voice_type");
		p.setParameterNameDes("语音模块");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("0", "静态语音"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1", "TTS语音"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("display_type");
		p.setParameterNameDes("屏的类型");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("0", "双色屏"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1", "彩色屏"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("display_tyle");
		p.setParameterNameDes("屏的样式");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("0", "横向屏"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1", "竖向屏"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		p = new EquipmentParameter();
		p.setParameterName("trafficLights");
		p.setParameterNameDes("红绿灯");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("0", "关闭"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1", "启用"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("display_count");
		p.setParameterNameDes("屏的数量");
		p.setParameterDefaultValue("2");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("2", "2行屏"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("4", "4行屏"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		// The three day and night parameters are added only when the service context, its local
		// config and its deploy type are all non-null and the deploy type equals 1. Otherwise they
		// are left out entirely. Each null check comes before the next getter is called.
		if(ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getCarparkLocalConfig() != null && 
				ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() != null 
				&& ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
			p = new EquipmentParameter();
			p.setParameterName("DAY_TIME_SET");
			p.setParameterNameDes("白天时段");
			// The default shows the expected form: two HH:mm:ss times joined by a hyphen.
			p.setParameterDefaultValue("07:00:00-19:00:00");
			pl.add(p);
			
			
			p = new EquipmentParameter();
			p.setParameterName("DAY_TIME_VOLUME");
			p.setParameterNameDes("白天音量[0-100]");
			p.setParameterDefaultValue("50");
			pl.add(p);
			
			
			p = new EquipmentParameter();
			p.setParameterName("NIGHT_TIME_VOLUME");
			p.setParameterNameDes("夜间音量[0-100]");
			p.setParameterDefaultValue("50");
			pl.add(p);
		}
		// This one list object is shared by every row's _free_type and _type parameter, so
		// changing it changes the options of all of them.
		List<KeyValueEntry<String,String>> parameterSelectValues0 = new ArrayList<KeyValueEntry<String,String>>(4);
		parameterSelectValues0.add(new KeyValueEntry<String,String>("0", "广告信息+时间"));
		parameterSelectValues0.add(new KeyValueEntry<String,String>("1", "广告信息"));
		parameterSelectValues0.add(new KeyValueEntry<String,String>("2", "余位信息"));
		parameterSelectValues0.add(new KeyValueEntry<String,String>("3", "系统时间"));
		
		// Holds one fixed total entry plus two entries per space type. For example, a map
		// {"1":"小车"} yields keys "0", "1" with label "小车余位" and "rs-1" with label "小车余位(不含嵌套场区)".
		List<KeyValueEntry<String,String>> parameterSelectValues1 = new LinkedList<KeyValueEntry<String,String>>();
		parameterSelectValues1.add(new KeyValueEntry<String,String>("0", "总余位"));
		
		// If the cache is missing or the map is empty, the total option is the only choice.
		// String.valueOf turns a null label into the text "null" rather than failing.
		if(ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getDBConfigCache() != null) {
			Map<String,String> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
			if(vmap != null && !vmap.isEmpty()) {
				for(Map.Entry<String,String> e : vmap.entrySet()) {
					parameterSelectValues1.add(new KeyValueEntry<String, String>(e.getKey(), new StringBuilder(String.valueOf(e.getValue())).append("余位").toString()));
					parameterSelectValues1.add(new KeyValueEntry<String, String>(new StringBuilder("rs-").append(e.getKey()).toString(), new StringBuilder(String.valueOf(e.getValue())).append("余位(不含嵌套场区)").toString()));
				}
			}
		}
		
		// Display action options shared by the _action and _action1 parameters of every row.
		List<KeyValueEntry<String,String>> parameterSelectValues3 = new ArrayList<KeyValueEntry<String,String>>(3);
		parameterSelectValues3.add(new KeyValueEntry<String,String>("0", "滚动"));
		parameterSelectValues3.add(new KeyValueEntry<String,String>("1", "上翻"));
		parameterSelectValues3.add(new KeyValueEntry<String,String>("2", "下翻"));
		
		// Seven color options, keys "0" to "6", shared by the _color and _color1 parameters of
		// every row.
		List<KeyValueEntry<String,String>> parameterSelectValues4 = new ArrayList<KeyValueEntry<String,String>>(7);
		parameterSelectValues4.add(new KeyValueEntry<String,String>("0", "红色"));
		parameterSelectValues4.add(new KeyValueEntry<String,String>("1", "绿色"));
		parameterSelectValues4.add(new KeyValueEntry<String,String>("2", "黄色"));
		parameterSelectValues4.add(new KeyValueEntry<String,String>("3", "蓝色"));
		parameterSelectValues4.add(new KeyValueEntry<String,String>("4", "白色"));
		parameterSelectValues4.add(new KeyValueEntry<String,String>("5", "粉红色"));
		parameterSelectValues4.add(new KeyValueEntry<String,String>("6", "天蓝色"));
		
		
		// All four rows are always defined, even though display_count also offers a two-row
		// option.
		for(int i =1;i<=4;i++) {
			p = new EquipmentParameter();
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_free_type").toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行空闲显示类型").toString());
			// Row 1 defaults to option 0, ad text plus time. The other rows default to option 1,
			// ad text only.
			if(i == 1) {
				p.setParameterDefaultValue("0");
			} else {
				p.setParameterDefaultValue("1");
			}
			p.setInputType(1);
			p.setParameterSelectValues(parameterSelectValues0);
			p.setUse(1);
			pl.add(p);
			
			p = new EquipmentParameter();
			// The child parameters name display_position_i_free_type as their parent and append 0,
			// 1 or 2, the same as the parent's option keys. For row 2 this gives
			// display_position_2_free_type0 to free_type2. Option 3, system time, gets no child.
			p.setParentParameterKey(new StringBuilder("display_position_").append(i).append("_free_type").toString());
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_free_type").append(0).toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行空闲显示内容").toString());
			if(i==1) {
				p.setParameterDefaultValue("减速慢行");
			} else if(i==2) {
				p.setParameterDefaultValue("一车一杆");
			} else if(i==3) {
				p.setParameterDefaultValue("注意安全");
			} else {
				p.setParameterDefaultValue("高清车牌识别系统");
			}
			p.setUse(1);
			pl.add(p);
			
			p = new EquipmentParameter();
			p.setParentParameterKey(new StringBuilder("display_position_").append(i).append("_free_type").toString());
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_free_type").append(1).toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行空闲显示内容").toString());
			if(i==1) {
				p.setParameterDefaultValue("减速慢行");
			} else if(i==2) {
				p.setParameterDefaultValue("一车一杆");
			} else if(i==3) {
				p.setParameterDefaultValue("注意安全");
			} else {
				p.setParameterDefaultValue("高清车牌识别系统");
			}
			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey(new StringBuilder("display_position_").append(i).append("_free_type").toString());
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_free_type").append(2).toString());
			// Uses the space-type list built above, so its choices depend on the cache at the time
			// this method runs.
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行空闲显示余位类型").toString());
			p.setInputType(1);
			p.setParameterSelectValues(parameterSelectValues1);
			p.setParameterDefaultValue("0");
			p.setUse(1);
			pl.add(p);
			
			p = new EquipmentParameter();
			p.setParentParameterKey(new StringBuilder("display_position_").append(i).append("_free_type").toString());
			// The name appends _prefix to the option-2 child, for example
			// display_position_1_free_type2_prefix. Its default is the text "余位".
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_free_type").append(2).append("_prefix").toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行空闲显示余位前缀").toString());
			p.setParameterDefaultValue("余位");
			p.setUse(1);
			pl.add(p);
			
			p = new EquipmentParameter();
			// The action and color parameters carry no parent key, so they are defined per row
			// regardless of the content type chosen.
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_action").toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行显示动作").toString());
			if(i==1) {
				p.setParameterDefaultValue("0");
			} else if(i==2) {
				p.setParameterDefaultValue("0");
			} else if(i==3) {
				p.setParameterDefaultValue("0");
			} else {
				p.setParameterDefaultValue("0");
			}
			p.setInputType(1);
			p.setParameterSelectValues(parameterSelectValues3);
			p.setUse(1);
			pl.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_color").toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行显示颜色").toString());
			if(i==1) {
				p.setParameterDefaultValue("0");
			} else if(i==2) {
				p.setParameterDefaultValue("0");
			} else if(i==3) {
				p.setParameterDefaultValue("0");
			} else {
				p.setParameterDefaultValue("0");
			}
			p.setInputType(1);
			p.setParameterSelectValues(parameterSelectValues4);
			p.setUse(1);
			pl.add(p);
			
			p = new EquipmentParameter();
			// This second set repeats the row parameters under use 2, with names _type, _action1
			// and _color1. Its default is option 2, space info, instead of ad text.
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_type").toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行显示类型").toString());
			p.setParameterDefaultValue("2");
			p.setInputType(1);
			p.setParameterSelectValues(parameterSelectValues0);
			p.setUse(2);
			pl.add(p);
			
			p = new EquipmentParameter();
			// Same parent-and-suffix scheme as the use 1 set, here keyed on
			// display_position_i_type.
			p.setParentParameterKey(new StringBuilder("display_position_").append(i).append("_type").toString());
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_type").append(0).toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行显示内容").toString());
			if(i==1) {
				p.setParameterDefaultValue("减速慢行");
			} else if(i==2) {
				p.setParameterDefaultValue("一车一杆");
			} else if(i==3) {
				p.setParameterDefaultValue("注意安全");
			} else {
				p.setParameterDefaultValue("高清车牌识别系统");
			}
			p.setUse(2);
			pl.add(p);
			
			p = new EquipmentParameter();
			p.setParentParameterKey(new StringBuilder("display_position_").append(i).append("_type").toString());
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_type").append(1).toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行显示内容").toString());
			if(i==1) {
				p.setParameterDefaultValue("减速慢行");
			} else if(i==2) {
				p.setParameterDefaultValue("一车一杆");
			} else if(i==3) {
				p.setParameterDefaultValue("注意安全");
			} else {
				p.setParameterDefaultValue("高清车牌识别系统");
			}
			p.setUse(2);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey(new StringBuilder("display_position_").append(i).append("_type").toString());
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_type").append(2).toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行显示余位类型").toString());
			p.setInputType(1);
			p.setParameterSelectValues(parameterSelectValues1);
			p.setParameterDefaultValue("0");
			p.setUse(2);
			pl.add(p);
			
			p = new EquipmentParameter();
			p.setParentParameterKey(new StringBuilder("display_position_").append(i).append("_type").toString());
			// Name built as display_position_i_type2_prefix, the use 2 counterpart of the use 1
			// prefix.
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_type").append(2).append("_prefix").toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行显示余位前缀").toString());
			p.setParameterDefaultValue("余位");
			p.setUse(2);
			pl.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_action1").toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行显示动作").toString());
			if(i==1) {
				p.setParameterDefaultValue("0");
			} else if(i==2) {
				p.setParameterDefaultValue("0");
			} else if(i==3) {
				p.setParameterDefaultValue("0");
			} else {
				p.setParameterDefaultValue("0");
			}
			p.setInputType(1);
			p.setParameterSelectValues(parameterSelectValues3);
			p.setUse(2);
			pl.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName(new StringBuilder("display_position_").append(i).append("_color1").toString());
			p.setParameterNameDes(new StringBuilder("第").append(i).append("行显示颜色").toString());
			if(i==1) {
				p.setParameterDefaultValue("0");
			} else if(i==2) {
				p.setParameterDefaultValue("0");
			} else if(i==3) {
				p.setParameterDefaultValue("0");
			} else {
				p.setParameterDefaultValue("0");
			}
			p.setInputType(1);
			p.setParameterSelectValues(parameterSelectValues4);
			p.setUse(2);
			pl.add(p);
			
		}
		
	}

	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}

	@Override
	public Map<Integer, String> getUseMap() {
		Map<Integer, String> m = new LinkedHashMap<Integer, String>();
		m.put(1, "车道信息屏");
		m.put(2, "余位信息屏");
		return m;
	}

}
