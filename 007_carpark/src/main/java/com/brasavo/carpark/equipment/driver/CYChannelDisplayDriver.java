/*
 * Describes a channel display driver and the settings a user can give it. The constructor calls
 * init to fill the inherited identity fields. On start, the driver stores a config built from the
 * map on the equipment, then creates a CYChannelDisplayAction for that equipment and this driver,
 * registers it and starts it. On stop, the driver fetches the action back from the equipment and
 * stops it, so a stop needs an earlier start. addParameterDefinitionList builds the settings form:
 * global options first, then ten settings for each of four display lines, split between use 1 and
 * use 2 of getUseMap.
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

public class CYChannelDisplayDriver extends AbstractEquipmentDriver {
	public static final String DRIVER_NAME = "brasavo_cy_ca6_screen_driver";

	public CYChannelDisplayDriver() {
		super();
		init();
	}

	@Override
	protected void doStartEquipment(Equipment equipment,
			Map<String, String> config) {
		// The order matters: config goes onto the equipment first, and only then is the action
		// built, registered and started.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		CYChannelDisplayAction action = new CYChannelDisplayAction(equipment,
				this);
		// doStopEquipment later casts equipment.getEquipmentAction() to CYChannelDisplayAction, so
		// the action kept on the equipment must be of this type.
		this.setAction(equipment, action);
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// If the stored action has a different type, the cast throws ClassCastException. If no
		// action is stored, action.stop() throws NullPointerException.
		CYChannelDisplayAction action = (CYChannelDisplayAction) equipment
				.getEquipmentAction();
		action.stop();
	}

	@Override
	public String getEquipmentTypeName() {
		return "车道屏";
	}

	@Override
	public boolean isSupportMultiChannel() {
		// Returning false marks the equipment as single-channel.
		return false;
	}

	@Override
	public Map<Integer, String> getUseMap() {
		// LinkedHashMap keeps insertion order, so callers see use 1 and then use 2. These keys are
		// the values passed to setUse for the per-line settings below.
		Map<Integer, String> m = new LinkedHashMap<Integer, String>();
		m.put(1, "车道信息屏");
		m.put(2, "余位信息屏");

		return m;
	}

	/**
	 * init runs from the constructor, so every instance has these fields set before any other
	 * method is called.
	 */
	protected void init() {
		this.name = DRIVER_NAME;
		this.alias = this.getAlisTypeName("CY-EP01") + "车道屏控制卡驱动";
		this.equipmentType = 10;
		// Default use 1 selects the first entry of getUseMap.
		this.defaultUse = 1;
		this.description = "用于显示出入或余位信息";
		this.supplier = "BRASAVO";
		this.version = "1.0.0";
		this.pcEquipment = false;
		this.channelEquipment = true;
		// The six listed parent driver names are kept exactly as written.
		this.parentDriverNames = new String[] {
				"brasavo_ice_ip_camera_driver", "brasavo_qy_ip_camera_driver",
				"brasavo_zhenshi_ip_camera_driver", "wlyk_hikvision_ip_regplate_camera_driver",
				"wlyk_uniview_ip_regplate_camera_driver", "wlyk_qlmrg_ip_camera_driver"
		};
	}
	
	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		EquipmentParameter p;
		p = new EquipmentParameter();
		p.setParameterName("uatIndex");
		p.setParameterNameDes("连接相机串口端口");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		// The stored values are zero-based: "0" means the first serial port and "1" the second.
		List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "串口1"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "串口2"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		p = new EquipmentParameter();
		p.setParameterName("trafficLights");
		p.setParameterNameDes("红绿灯");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "关闭"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "启用"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		// The day period and the two volume settings are offered only when the deploy type equals
		// 1. A null anywhere in the chain (context, local config or deploy type) leaves all three
		// out.
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getCarparkLocalConfig() !=null && ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()!=null && ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() == 1){
			p = new EquipmentParameter();
			p.setParameterName("DAY_TIME_SET");
			p.setParameterNameDes("白天时段");
			// The default is a start-end range written as HH:mm:ss-HH:mm:ss.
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
			pl. add(p);
		}

		p = new EquipmentParameter();
		p.setParameterName("display_count");
		p.setParameterNameDes("屏的数量");
		p.setParameterDefaultValue("2");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", "2行屏"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("4", "4行屏"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		p = new EquipmentParameter();
		p.setParameterName("show_time_line");
		p.setParameterNameDes("时间显示");
		// The default "2" shows the time on the second line. The value "0" hides the time.
		p.setParameterDefaultValue("2");
		p.setInputType(1);
		// Five entries go in although the initial capacity is 4. ArrayList grows as needed, so the
		// capacity is only a sizing hint.
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(4);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "不显示"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "第一行"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", "第二行"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("3", "第三行"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("4", "第四行"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		// One list instance is shared by every per-line type setting in the loop below. Key "1"
		// selects fixed text and key "2" selects free-space info.
		List<KeyValueEntry<String, String>> contentTypeValues = new ArrayList<KeyValueEntry<String, String>>(4);
		contentTypeValues.add(new KeyValueEntry<String, String>("1", "广告信息"));
		contentTypeValues.add(new KeyValueEntry<String, String>("2", "余位信息"));
		// Entry "0" (total free spaces) is always present. For each space type, two entries are
		// added: the plain key, and "rs-" plus the key, the variant that excludes nested areas.
		// For example, key "A" with name "X" yields "A" → "X余位" and "rs-A" → "X余位(不含嵌套场区)".
		List<KeyValueEntry<String, String>> freeSpaceValues = new LinkedList<KeyValueEntry<String, String>>();
		freeSpaceValues.add(new KeyValueEntry<String, String>("0", "总余位"));

		// Without a service context or DB config cache, only the total free-space entry is
		// offered.
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getDBConfigCache()!=null){
			Map<String, String> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
			if(vmap!=null && !vmap.isEmpty()){
				for(Map.Entry<String, String> e : vmap.entrySet()){
					freeSpaceValues.add(new KeyValueEntry<String, String>(e.getKey(),(e.getValue())+"余位"));
					freeSpaceValues.add(new KeyValueEntry<String, String>("rs-"+e.getKey(),(e.getValue())+"余位(不含嵌套场区)"));
				}
			}
		}


		List<KeyValueEntry<String, String>> colorValues = new ArrayList<KeyValueEntry<String, String>>(7);
		colorValues.add(new KeyValueEntry<String, String>("1", "红色"));
		colorValues.add(new KeyValueEntry<String, String>("2", "绿色"));
		colorValues.add(new KeyValueEntry<String, String>("3", "黄色"));
		colorValues.add(new KeyValueEntry<String, String>("4", "蓝色"));
		colorValues.add(new KeyValueEntry<String, String>("5", "紫色"));
		colorValues.add(new KeyValueEntry<String, String>("6", "青色"));
		colorValues.add(new KeyValueEntry<String, String>("7", "白色"));

		// Settings are built for all four lines even when display_count is 2. Each line gets five
		// use-1 settings and five use-2 settings, 40 in all.
		for (int i = 1; i <= 4; i++) {
			p = new EquipmentParameter();
			p.setParameterName("display_position_" + i + "_free_type");
			p.setParameterNameDes("第" + i + "行空闲显示类型");
			p.setParameterDefaultValue("1");
			p.setInputType(1);
			p.setParameterSelectValues(contentTypeValues);
			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			// The suffix 1 child holds the text, and the suffix 2 children hold the free-space
			// type and prefix. These suffixes match keys "1" and "2" of contentTypeValues.
			p.setParentParameterKey("display_position_" + i + "_free_type");
			// String concatenation runs left to right, so i=3 yields
			// "display_position_3_free_type1".
			p.setParameterName("display_position_" + i + "_free_type" + 1);
			p.setParameterNameDes("第" + i + "行空闲显示内容");
			if (i==1) {
				p.setParameterDefaultValue("减速慢行");
			} else if (i==2) {
				p.setParameterDefaultValue("一车一杆");
			} else if (i==3) {
				p.setParameterDefaultValue("注意安全");
			} else {
				p.setParameterDefaultValue("高清车牌识别系统");
			}
			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_free_type");
			p.setParameterName("display_position_" + i + "_free_type" + 2);
			p.setParameterNameDes("第" + i + "行空闲显示余位类型");
			p.setInputType(1);
			p.setParameterSelectValues(freeSpaceValues);
			p.setParameterDefaultValue("0");
			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_free_type");
			// The result is "display_position_i_free_type2_prefix". The 2 is appended as text, not
			// added to anything.
			p.setParameterName("display_position_" + i + "_free_type" + 2+"_prefix");
			p.setParameterNameDes("第" + i + "行空闲显示余位前缀");
			p.setParameterDefaultValue("余位");
			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParameterName("display_position_" + i + "_color");
			p.setParameterNameDes("第" + i + "行显示颜色");
			if (i==1) {
				p.setParameterDefaultValue("1");//红色
			} else if (i==2) {
				p.setParameterDefaultValue("2");//绿色
			} else if (i==3) {
				p.setParameterDefaultValue("2");//绿色
			} else {
				p.setParameterDefaultValue("1");//红色
			}
			p.setInputType(1);
			p.setParameterSelectValues(colorValues);
			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParameterName("display_position_" + i + "_type");
			p.setParameterNameDes("第" + i + "行显示类型");
			// Use-2 lines default to type "2" (free-space info), while use-1 lines default to type
			// "1" (text).
			p.setParameterDefaultValue("2");
			p.setInputType(1);
			p.setParameterSelectValues(contentTypeValues);
			p.setUse(2);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_type");
			p.setParameterName("display_position_" + i + "_type" + 1);
			p.setParameterNameDes("第" + i + "行显示内容");
			if (i==1) {
				p.setParameterDefaultValue("减速慢行");
			} else if (i==2) {
				p.setParameterDefaultValue("一车一杆");
			} else if (i==3) {
				p.setParameterDefaultValue("注意安全");
			} else {
				p.setParameterDefaultValue("高清车牌识别系统");
			}
			p.setUse(2);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_type");
			p.setParameterName("display_position_" + i + "_type" + 2);
			p.setParameterNameDes("第" + i + "行显示余位类型");
			p.setInputType(1);
			p.setParameterSelectValues(freeSpaceValues);
			p.setParameterDefaultValue("0");
			p.setUse(2);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_type");
			p.setParameterName("display_position_" + i + "_type" + 2+"_prefix");
			p.setParameterNameDes("第" + i + "行显示余位前缀");
			p.setParameterDefaultValue("余位");
			p.setUse(2);
			pl.add(p);

			p = new EquipmentParameter();
			// The name differs from the use-1 colour key only by the trailing 1, which keeps the
			// two keys distinct. Both share the same description and defaults.
			p.setParameterName("display_position_" + i + "_color1");
			p.setParameterNameDes("第" + i + "行显示颜色");
			if (i==1) {
				p.setParameterDefaultValue("1");//红色
			} else if (i==2) {
				p.setParameterDefaultValue("2");//绿色
			} else if (i==3) {
				p.setParameterDefaultValue("2");//绿色
			} else {
				p.setParameterDefaultValue("1");//红色
			}
			p.setInputType(1);
			p.setParameterSelectValues(colorValues);
			p.setUse(2);
			pl.add(p);
		}
	}

}
