/*
 * Describes a lane display control card reached through a camera's RS485 port: init fills in the
 * driver's metadata, and the start and stop hooks create or stop an H2Rs485DispalyAction bound to
 * one equipment. The parameter definitions build the per-equipment settings form. It has a
 * serial-port choice, optional day/night volume fields, a row count, and, for each of four rows,
 * two groups of settings. The two groups are tied to use 1 (lane info screen) and use 2
 * (remaining-space screen) from getUseMap. Within each group, child parameters hang off a type
 * selector through their parent key.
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
import java.util.Set;

public class H2Rs485DisplayDriver extends AbstractEquipmentDriver
{

	public final static String DRIVER_NAME = "wovoe_hm_h2dp70x_rs485_screen_driver";

	public H2Rs485DisplayDriver()
	{
		// The constructor runs init, so name, alias and parent driver names are set as soon as an
		// instance exists.
		init();
	}

	protected void init()
	{
		name = DRIVER_NAME;
		alias = getAlisTypeName("HMH2-DP70X") + "车道屏控制卡【相机485】驱动";
		equipmentType = 10;
		defaultUse = 1;
		description = "用于显示出入或余位信息";
		supplier = "BRASAVO";
		version = "1.0.0";
		pcEquipment = false;
		channelEquipment = true;
		// Only the camera drivers listed here are accepted as parents, which fits a card that sits
		// behind a camera's serial port.
		parentDriverNames = new String[]{"brasavo_ice_ip_camera_driver","brasavo_qy_ip_camera_driver","brasavo_zhenshi_ip_camera_driver"
				,"wlyk_hikvision_ip_regplate_camera_driver","wlyk_uniview_ip_regplate_camera_driver","wlyk_qlmrg_ip_camera_driver"};
	}

	@Override
	public boolean isSupportMultiChannel() 
	{
		// Each card drives a single channel.
		return false;
	}

	@Override
	public Map<Integer,String> getUseMap()
	{
		// LinkedHashMap keeps insertion order, so use 1 is always listed before use 2.
		Map<Integer,String> m=new LinkedHashMap<Integer,String>();
		m.put(1, "车道信息屏");
		m.put(2, "余位信息屏");
		return m;
	}

	@Override
	public String getEquipmentTypeName()
	{
		return "车道屏";
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config)
	{
		// The parsed config is stored on the equipment before the action is created and started.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		H2Rs485DispalyAction action=new H2Rs485DispalyAction(equipment, this);
		// Registering the action lets doStopEquipment find it again through getEquipmentAction.
		setAction(equipment, action);
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment)
	{
		// The cast relies on doStartEquipment having set this action type; any other action stored
		// on the equipment would throw ClassCastException.
		H2Rs485DispalyAction action=(H2Rs485DispalyAction)equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl)
	{
		EquipmentParameter p=null;
		p=new EquipmentParameter();
		p.setParameterName("uatIndex");
		p.setParameterNameDes("连接相机串口端口");
		// The default "0" picks the first entry, 串口1.
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		List<KeyValueEntry<String,String>> parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("0","串口1"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1","串口2"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		// Each step of the chain is null-checked, so a missing context, local config or deploy
		// type simply skips the day/night fields; only deploy type 1 adds them.
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getCarparkLocalConfig()!=null
				&& ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()!=null
				&& ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()==1)
		{
			p=new EquipmentParameter();
			p.setParameterName("DAY_TIME_SET");
			p.setParameterNameDes("白天时段");
			// The value is a start-end range in HH:mm:ss form, here 7 am to 7 pm.
			p.setParameterDefaultValue("07:00:00-19:00:00");
			pl.add(p);
			p=new EquipmentParameter();
			p.setParameterName("DAY_TIME_VOLUME");
			p.setParameterNameDes("白天音量[0-100]");
			p.setParameterDefaultValue("50");
			pl.add(p);
			p=new EquipmentParameter();
			p.setParameterName("NIGHT_TIME_VOLUME");
			p.setParameterNameDes("夜间音量[0-100]");
			p.setParameterDefaultValue("50");
			pl.add(p);
		}
		
		// 屏幕行数
		p=new EquipmentParameter();
		p.setParameterName("display_count");
		p.setParameterNameDes("屏的数量");
		// The default of 3 is one of the three offered choices (2, 3 or 4 rows).
		p.setParameterDefaultValue("3");
		p.setInputType(1);
		parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("2","2行屏"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("3","3行屏"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("4","4行屏"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		//空闲显示类型
		// 1 是广告信息 
		// 2 是余位信息
		List<KeyValueEntry<String,String>> displayTypeValues=new ArrayList<KeyValueEntry<String,String>>(4);
		displayTypeValues.add(new KeyValueEntry<String,String>("1","广告信息"));
		displayTypeValues.add(new KeyValueEntry<String,String>("2","余位信息"));
		// "0" (total spaces) is always the first choice, even when no space types can be loaded.
		List<KeyValueEntry<String,String>> spaceTypeValues=new LinkedList<KeyValueEntry<String,String>>();
		spaceTypeValues.add(new KeyValueEntry<String,String>("0","总余位"));
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getDBConfigCache()!=null)
		{
			Map<String,String> vmap=ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
			if(vmap!=null && !vmap.isEmpty())
			{
				Set<Map.Entry<String, String>> es=vmap.entrySet();
				for(Map.Entry<String, String> e:es)
				{
					// Each space type yields two choices, for example key "A" gives "A" and
					// "rs-A", the latter labelled as excluding nested areas.
					spaceTypeValues.add(new KeyValueEntry<String,String>(e.getKey(),e.getValue()+"余位"));
					spaceTypeValues.add(new KeyValueEntry<String,String>("rs-"+e.getKey(),e.getValue()+"余位(不含嵌套场区)"));
				}
			}
		}
		
		// 每一行的显示配置
		for(int i=1;i<=4;i++)
		{
			p=new EquipmentParameter();
			p.setParameterName("display_position_" + i + "_free_type");
			p.setParameterNameDes("第" + i + "行空闲显示类型");
			p.setParameterDefaultValue("1");
			p.setInputType(1);
			// Every row's selector shares this same list instance, and likewise spaceTypeValues
			// below.
			p.setParameterSelectValues(displayTypeValues);
			p.setUse(1);
			pl.add(p);
			// 不同类型 对应不同的值. 
			// 广告信息
			p=new EquipmentParameter();
			// A child's name is the parent name plus the selected value. For row 2, choosing "1"
			// matches "display_position_2_free_type1" and choosing "2" matches
			// "display_position_2_free_type2".
			p.setParentParameterKey("display_position_" + i + "_free_type");
			p.setParameterName("display_position_" + i + "_free_type" + "1");
			p.setParameterNameDes("第" + i + "行空闲显示内容");
			if(i==1)
			{
				p.setParameterDefaultValue("减速慢行");
			}
			else if(i==2)
			{
				p.setParameterDefaultValue("一车一杆");
			}
			else if(i==3)
			{
				p.setParameterDefaultValue("注意安全");
			}
			else
			{
				p.setParameterDefaultValue("高清车牌识别系统");
			}
			p.setUse(1);
			pl.add(p);
			// 余位信息
			p=new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_free_type");
			p.setParameterName("display_position_" + i + "_free_type" + "2");
			p.setParameterNameDes("第" + i + "行空闲显示余位类型");
			p.setInputType(1);
			p.setParameterSelectValues(spaceTypeValues);
			p.setParameterDefaultValue("0");
			p.setUse(1);
			pl.add(p);
			
			// 余位前缀
			p=new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_free_type");
			// The prefix is tied to the same parent as the space-type child and appends "_prefix"
			// to the value-2 name.
			p.setParameterName("display_position_" + i + "_free_type" + "2_prefix");
			p.setParameterNameDes("第" + i + "行空闲显示余位前缀");
			p.setParameterDefaultValue("余位");
			p.setUse(1);
			pl.add(p);
			
			// 1 是广告信息 
			// 2 是余位信息
			p=new EquipmentParameter();
			// This use-2 group mirrors the use-1 group above, but defaults to "2" (space info)
			// where the idle type defaults to "1" (advert text).
			p.setParameterName("display_position_" + i + "_type");
			p.setParameterNameDes("第" + i + "行显示类型");
			p.setParameterDefaultValue("2");
			p.setInputType(1);
			p.setParameterSelectValues(displayTypeValues);
			p.setUse(2);
			pl.add(p);
			// 不同类型 对应不同的值. 
			// 广告信息
			p=new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_type");
			p.setParameterName("display_position_" + i + "_type" + "1");
			p.setParameterNameDes("第" + i + "行显示内容");
			if(i==1)
			{
				p.setParameterDefaultValue("减速慢行");
			}
			else if(i==2)
			{
				p.setParameterDefaultValue("一车一杆");
			}
			else if(i==3)
			{
				p.setParameterDefaultValue("注意安全");
			}
			else
			{
				// The fourth-row default differs from the use-1 group's 高清车牌识别系统.
				p.setParameterDefaultValue("车牌识别");
			}
			p.setUse(2);
			pl.add(p);
			// 余位信息
			p=new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_type");
			p.setParameterName("display_position_" + i + "_type" + "2");
			p.setParameterNameDes("第" + i + "行显示余位类型");
			p.setInputType(1);
			p.setParameterSelectValues(spaceTypeValues);
			p.setParameterDefaultValue("0");
			p.setUse(2);
			pl.add(p);
			
			// 余位前缀
			p=new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_type");
			p.setParameterName("display_position_" + i + "_type" + "2_prefix");
			p.setParameterNameDes("第" + i + "行显示余位前缀");
			p.setParameterDefaultValue("余位");
			p.setUse(2);
			pl.add(p);
		}
	}
}
