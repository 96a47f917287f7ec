/*
 * Describes a network-port LED screen controller to the carpark equipment framework. It sets the
 * driver's identity fields and lists the parameters an operator fills in: connection, card model,
 * screen size, colour style and row count. For each row it adds two parallel groups of settings,
 * one tagged use 1 (lane screen) and one tagged use 2 (spare-space screen), matching the keys of
 * getUseMap. The spare-space source choices come from the optional static extension and from the
 * service context's database config cache, so they reflect what is cached when the list is built.
 * Starting a device attaches a fresh EQScreenAction to it, and stopping detaches and stops it.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassportType;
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

public class EQScreenDriver extends AbstractEquipmentDriver {
	/**
	 * Assigned to the inherited name field in init, so it identifies every instance of this
	 * driver.
	 */
	public static final String DRIVER_NAME = "brasavo_eq_net_screen_driver";
	
	/**
	 * Shared by all instances of the driver. It is only read while building the parameter list, so
	 * it must be set before that list is built to affect the row count or the extra display
	 * choices. When it is null, four rows are offered and no extra choices are added.
	 */
	public static EQScreenExtend eqScreenExtend = null;
	
	public static void setEQScreenExtend(EQScreenExtend eqScreenExtend)
	{
		EQScreenDriver.eqScreenExtend = eqScreenExtend;
	}
	
	public static EQScreenExtend getEQScreenExtend()
	{
		return EQScreenDriver.eqScreenExtend;
	}
	
	public EQScreenDriver()
	{
		// Fills the identity fields at construction, so a new driver is fully described before the
		// framework queries it.
		this.init();
	}
	
	protected void init()
	{
		this.name = DRIVER_NAME;
		// The inherited getAlisTypeName result is followed by a label that reads "spare-space/lane
		// screen control card [network port] driver".
		this.alias = getAlisTypeName("EQ-20X")+"余位/车道屏控制卡【网口】驱动";
		this.parentDriverNames = null;
		this.equipmentType = 10;
		// Default use 2 is the spare-space screen key in getUseMap.
		this.defaultUse = 2;
		this.description = "用于显示余位或出入信息";
		this.supplier = "BRASAVO";
		this.version = "1.0.0";
		this.pcEquipment = false;
		this.channelEquipment = true;
	}

	@Override
	public Map<Integer,String> getUseMap()
	{
		// LinkedHashMap keeps key 1 ahead of key 2 when listed. These keys are the values passed
		// to setUse on the per-row parameters, which chooses which of the two row groups applies.
		Map<Integer,String> m = new LinkedHashMap<Integer,String>();
		m.put(1,"车道信息屏");
		m.put(2,"余位信息屏");

		return m;
	}
	
	@Override
	public String getEquipmentTypeName() {
		return "余位/车道屏";
	}

	@Override
	protected void doStartEquipment(Equipment equipment,Map<String, String> config) {
		// Order of steps: the config built from the raw map is stored first. The action is then
		// created and registered as the device's action, which is what doStopEquipment later reads
		// back. It is subscribed to config changes and started last.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		EQScreenAction action = new EQScreenAction(equipment,this);
		setAction(equipment,action);
		equipment.addEquipmentConfigChanngedListener(action);
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// The cast relies on the action having been set by doStartEquipment. The null check covers
		// a device that was never started.
		EQScreenAction action = (EQScreenAction)equipment.getEquipmentAction();
		if(action!=null)
		{
			// The listener is unsubscribed before the action is stopped, undoing the start steps
			// in reverse.
			equipment.removeEquipmentConfigChanngedListener(action);
			action.stop();
		}
	}
	

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> parameterList) {
		EquipmentParameter parameter = new EquipmentParameter();
		parameter.setParameterName("ip");
		parameter.setParameterNameDes("IP地址");
		// Only the IP address is marked unique. It has no default value, unlike the port.
		parameter.setUnique(true);
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("netPort");
		parameter.setParameterNameDes("连接端口");
		// Defaults are strings throughout, even for numeric fields such as this port.
		parameter.setParameterDefaultValue("5005");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("cardType");
		parameter.setParameterNameDes("控制卡型号");
		// The initial capacity of 2 is only a hint; the list grows to hold all twelve card models.
		// Keys are the card codes stored as the value, and they are not in numeric order.
		List<KeyValueEntry<String,String>> parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
		parameterSelectValues.add(new KeyValueEntry<String,String>("21", "EQ2013"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("22", "EQ2023"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("23", "EQ2033"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("0", "EQ3002-I"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1", "EQ3002-II"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("2", "EQ3002-III"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("3", "EQ2008-I/II"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("4", "EQ2010-I"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("5", "EQ2008-IE"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("7", "EQ2011"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("8", "EQ2012"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("9", "EQ2008-M"));
		// Input type 1 is set on every parameter in this method that carries a select list.
		parameter.setInputType(1);
		parameter.setParameterSelectValues(parameterSelectValues);
		parameter.setParameterDefaultValue("22");//默认为EQ2023
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		// Width and height default to 128 by 16. The names are spelled as stored and must be
		// matched exactly by whatever reads the config.
		parameter.setParameterName("screemWidth");
		parameter.setParameterNameDes("屏幕宽度");
		parameter.setParameterDefaultValue("128");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("screemHeight");
		parameter.setParameterNameDes("屏幕高度");
		parameter.setParameterDefaultValue("16");
		parameterList.add(parameter);
		
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("colorStyle");
		parameter.setParameterNameDes("屏类型");
		parameter.setParameterDefaultValue("0");
		parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
		// Options: 0 is single colour, 1 is dual colour, 2 is full colour.
		parameterSelectValues.add(new KeyValueEntry<String,String>("0", "单色"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("1", "双色"));
		parameterSelectValues.add(new KeyValueEntry<String,String>("2", "七彩"));
		parameter.setInputType(1);
		parameter.setParameterSelectValues(parameterSelectValues);
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("display_count");
		parameter.setParameterNameDes("屏的数量");
		parameter.setParameterDefaultValue("1");
		parameter.setInputType(1);
		// Clamps the extension's maximum into 4..20. A null extension gives 4, a maximum of 2
		// becomes 4, 30 becomes 20, and 8 stays 8. The same value also sets how many per-row
		// groups the loop below generates.
		int display_count = eqScreenExtend == null ? 4 : eqScreenExtend.getMaxDisplayCount();
		if(display_count<4)display_count = 4;
		else if(display_count>20)display_count = 20;
		parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(display_count);
		for(int i=1;i<=display_count;i++) 
		{
			parameterSelectValues.add(new KeyValueEntry<String,String>(String.valueOf(i), String.valueOf(i)+"行屏"));
		}
		parameter.setParameterSelectValues(parameterSelectValues);
		parameterList.add(parameter);
		
		
		
		
		/*****************空闲显示设置*****************/
		List<KeyValueEntry<String,String>> parameterSelectValues0 = new ArrayList<KeyValueEntry<String,String>>(4);
		// Shared by the lane-idle and spare-space row selectors. Key 1 means a text message and
		// key 2 means a spare-space figure.
		parameterSelectValues0.add(new KeyValueEntry<String,String>(String.valueOf(1), "广告信息"));
		parameterSelectValues0.add(new KeyValueEntry<String,String>(String.valueOf(2), "余位信息"));
		
		// Order of choices: static text first, then extension entries, then "0" (total for the
		// device's own area), then the cache-derived keys.
		List<KeyValueEntry<String,String>> parameterSelectValues1 = new LinkedList<KeyValueEntry<String,String>>();
		parameterSelectValues1.add(new KeyValueEntry<String,String>(String.valueOf("staticText"),"静态文本"));
		
		// Extension entries are only added when the list is non-null and non-empty.
		List<KeyValueEntry<String,String>> extendKv = eqScreenExtend == null ? null : eqScreenExtend.getDisplayKeyValueEntry();
		if(extendKv!=null && !extendKv.isEmpty())
		{
			parameterSelectValues1.addAll(extendKv);
		}
		parameterSelectValues1.add(new KeyValueEntry<String,String>("0","设备所属场区总余位"));
		// Without a service context or config cache, only static text, extension entries and "0"
		// are offered.
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getDBConfigCache()!=null)
		{
			Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			// Whole-carpark and per-area spare totals are offered only when more than one area
			// exists. "r-a_0" covers all areas, "r-a_<area>" an area including its children, and
			// "r-as_<area>" the same area without its children.
			if(areaMap!=null && areaMap.size()>1)
			{
				parameterSelectValues1.add(new KeyValueEntry<String,String>("r-a_0","所有场区(车场)总余位"));
				for(CarparkArea area : areaMap.values())
				{
					if(area.getChildren()!=null && !area.getChildren().isEmpty())
					{
						parameterSelectValues1.add(new KeyValueEntry<String,String>("r-a_"+area.getArea_no(),area.getArea_name()+" 余位数(含子区域)"));
						parameterSelectValues1.add(new KeyValueEntry<String,String>("r-as_"+area.getArea_no(),area.getArea_name()+" 余位数(不含子区域)"));
					}
					else
					{
						parameterSelectValues1.add(new KeyValueEntry<String,String>("r-a_"+area.getArea_no(),area.getArea_name()+" 余位数"));
					}
				}
			}
			Map<String,String> spaceTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
			if(spaceTypeMap!=null && !spaceTypeMap.isEmpty())
			{
				for(Map.Entry<String,String> spaceType : spaceTypeMap.entrySet())
				{
					// Space-type keys need only a non-empty area map, even a single area. For area
					// 2 with children and space type A, this gives "r-a_2-d_A" (with children) and
					// "r-a_2-s_A" (without); a childless area gets only the "-d_" form.
					if(areaMap!=null && !areaMap.isEmpty())
					{
						for(CarparkArea area : areaMap.values())
						{
							if(area.getChildren()!=null && !area.getChildren().isEmpty())
							{
								parameterSelectValues1.add(new KeyValueEntry<String,String>("r-a_"+area.getArea_no()+"-d_"+spaceType.getKey(),area.getArea_name()+" "+spaceType.getValue()+" 余位数(含子区域)"));
								parameterSelectValues1.add(new KeyValueEntry<String,String>("r-a_"+area.getArea_no()+"-s_"+spaceType.getKey(),area.getArea_name()+" "+spaceType.getValue()+" 余位数(不含子区域)"));
							}
							else
							{
								parameterSelectValues1.add(new KeyValueEntry<String,String>("r-a_"+area.getArea_no()+"-d_"+spaceType.getKey(),area.getArea_name()+" "+spaceType.getValue()+" 余位数"));
							}
						}
					}
				}
			}
			
			// Vehicle counts mirror the spare-space keys with a "t-" prefix, under the same rule
			// of more than one area.
			if(areaMap!=null && areaMap.size()>1)
			{
				parameterSelectValues1.add(new KeyValueEntry<String,String>("t-a_0","所有场区(车场)车辆总数"));
				for(CarparkArea area : areaMap.values())
				{
					if(area.getChildren()!=null && !area.getChildren().isEmpty())
					{
						parameterSelectValues1.add(new KeyValueEntry<String,String>("t-a_"+area.getArea_no(),area.getArea_name()+" 车辆数(含子区域)"));
						parameterSelectValues1.add(new KeyValueEntry<String,String>("t-as_"+area.getArea_no(),area.getArea_name()+" 车辆数(不含子区域)"));
					}
					else
					{
						parameterSelectValues1.add(new KeyValueEntry<String,String>("t-a_"+area.getArea_no(),area.getArea_name()+" 车辆数"));
					}
				}
			}
			
			if(spaceTypeMap!=null && !spaceTypeMap.isEmpty())
			{
				for(Map.Entry<String,String> spaceType : spaceTypeMap.entrySet())
				{
					if(areaMap!=null && !areaMap.isEmpty())
					{
						for(CarparkArea area : areaMap.values())
						{
							// Per-space-type vehicle counts always use the "-d_" form with a plain
							// label, whether or not the area has children.
							parameterSelectValues1.add(new KeyValueEntry<String,String>("t-a_"+area.getArea_no()+"-d_"+spaceType.getKey(),area.getArea_name()+" "+spaceType.getValue()+" 车辆数"));
						}
					}
				}
			}
			Map<String,CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			// Passport-type counts need only a non-null map. Each type gets a whole-carpark key
			// "t-a_0-b_<type>" plus one per area whenever the area map is non-null.
			if(passportTypeMap!=null)
			{
				for(CarparkPassportType passportType : passportTypeMap.values())
				{
					parameterSelectValues1.add(new KeyValueEntry<String,String>("t-a_0-b_"+passportType.getPassport_type_no(),"车场 "+passportType.getPassport_type_name()+" 车辆数"));
					if(areaMap!=null)
					{
						for(CarparkArea area : areaMap.values())
						{
							parameterSelectValues1.add(new KeyValueEntry<String,String>("t-a_"+area.getArea_no()+"-b_"+passportType.getPassport_type_no(),area.getArea_name()+" "+passportType.getPassport_type_name()+" 车辆数"));
						}
					}
				}
			}
			
			Map<String,CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			// Car-type counts follow the passport-type pattern with "-c_<type>".
			if(carTypeMap!=null)
			{
				for(CarparkCarType carType : carTypeMap.values())
				{
					parameterSelectValues1.add(new KeyValueEntry<String,String>("t-a_0-c_"+carType.getCar_type_no(),"车场"+carType.getCar_type_name()+"车辆数"));
					if(areaMap!=null)
					{
						for(CarparkArea area : areaMap.values())
						{
							parameterSelectValues1.add(new KeyValueEntry<String,String>("t-a_"+area.getArea_no()+"-c_"+carType.getCar_type_no(),area.getArea_name()+" "+carType.getCar_type_name()+" 车辆数"));
						}
					}
				}
			}
		}
		
		List<KeyValueEntry<String,String>> parameterSelectValues2 = new ArrayList<KeyValueEntry<String,String>>(4);
		// Action choices: 1 is fixed, 2 is scrolling.
		parameterSelectValues2.add(new KeyValueEntry<String,String>(String.valueOf(1), "固定显示"));
		parameterSelectValues2.add(new KeyValueEntry<String,String>(String.valueOf(2), "滚动显示"));
		
		List<KeyValueEntry<String,String>> parameterSelectValues3 = new ArrayList<KeyValueEntry<String,String>>(4);
		// Display-mode choices: 1 is real-time, 2 is single-line text, 3 is standard text.
		parameterSelectValues3.add(new KeyValueEntry<String,String>(String.valueOf(1), "实时显示"));
		parameterSelectValues3.add(new KeyValueEntry<String,String>(String.valueOf(2), "单行文本"));
		parameterSelectValues3.add(new KeyValueEntry<String,String>(String.valueOf(3), "标准文本"));
		
		// For row i, the lane group (use 1) uses keys such as "display_position_i_actionType". The
		// spare-space group (use 2) uses separate keys, such as "_type" for the selector and a
		// trailing "1" on actionType, speed, fontSize, directShow, y and x, so the two sets of
		// settings do not overwrite each other.
		for(int i=1;i<=display_count;i++) 
		{
		
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_free_type");
			parameter.setParameterNameDes("第"+i+"行空闲显示类型");
			parameter.setParameterDefaultValue("1");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues0);
			parameter.setUse(1);//仅车道时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_free_type");
			// Integer 1 is appended as text, so row 3 gives "display_position_3_free_type1". This
			// child holds the text for option 1; the "2" child below holds the source for option
			// 2, and both point to the selector through their parent key.
			parameter.setParameterName("display_position_"+i+"_free_type"+1);
			parameter.setParameterNameDes("第"+i+"行空闲显示内容");
			// Rows 1 to 3 get their own default slogans; row 4 and above all share the last one.
			if(i==1)
			{
				parameter.setParameterDefaultValue("减速慢行");
			}
			else if(i==2)
			{
				parameter.setParameterDefaultValue("一车一杆");
			}
			else if(i==3)
			{
				parameter.setParameterDefaultValue("注意安全");
			}
			else
			{
				parameter.setParameterDefaultValue("高清车牌识别系统");
			}
			parameter.setUse(1);//仅车道时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_free_type");
			parameter.setParameterName("display_position_"+i+"_free_type"+2);
			parameter.setParameterNameDes("第"+i+"行空闲显示余位类型");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues1);
			// Defaults to "0", the total for the device's own area, which appears in the choices
			// whether or not the cache is available.
			parameter.setParameterDefaultValue("0");
			parameter.setUse(1);//仅车道时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_free_type");
			parameter.setParameterName("display_position_"+i+"_free_type"+2+"_prefix");
			parameter.setParameterNameDes("第"+i+"行空闲显示余位前缀");
			// The lane group has a prefix only; the spare-space group below also adds a suffix and
			// a minimum digit count.
			parameter.setParameterDefaultValue("");
			parameter.setUse(1);//仅车道时使用
			parameterList.add(parameter);
			
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_actionType");
			parameter.setParameterNameDes("第"+i+"行显示动作");
			parameter.setParameterDefaultValue("1");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues2);
			parameter.setUse(1);//仅车道时使用
			parameterList.add(parameter);
			
			
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_speed");
			parameter.setParameterNameDes("第"+i+"滚动速度");
			parameter.setParameterDefaultValue("1");
			parameter.setUse(1);//仅车道时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_fontSize");
			parameter.setParameterNameDes("第"+i+"字体大小");
			// The lane font size defaults to 12, while the spare-space group defaults to 5.
			parameter.setParameterDefaultValue("12");
			parameter.setUse(1);//仅车道时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_directShow");
			parameter.setParameterNameDes("第"+i+"显示方式");
			parameter.setParameterDefaultValue("1");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues3);
			parameter.setUse(1);//仅车道时使用
			parameterList.add(parameter);
			
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_y");
			parameter.setParameterNameDes("第"+i+"字体顶端间距");
			parameter.setParameterDefaultValue("0");
			parameter.setUse(1);//仅车道时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_x");
			parameter.setParameterNameDes("第"+i+"字体左侧间距");
			parameter.setParameterDefaultValue("0");
			parameter.setUse(1);//仅车道时使用
			parameterList.add(parameter);
			
			
			
			
			/*****************空闲显示设置结束*****************/
			
			/*****************LOT设置*****************/
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_type");
			parameter.setParameterNameDes("第"+i+"行显示类型");
			// Defaults to "2", so a spare-space row shows a figure; the lane idle selector instead
			// defaults to text.
			parameter.setParameterDefaultValue("2");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues0);
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_type");
			parameter.setParameterName("display_position_"+i+"_type"+1);
			parameter.setParameterNameDes("第"+i+"行显示内容");
			if(i==1)
			{
				parameter.setParameterDefaultValue("减速慢行");
			}
			else if(i==2)
			{
				parameter.setParameterDefaultValue("一车一杆");
			}
			else if(i==3)
			{
				parameter.setParameterDefaultValue("注意安全");
			}
			else
			{
				parameter.setParameterDefaultValue("高清车牌识别系统");
			}
			
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_type");
			parameter.setParameterName("display_position_"+i+"_type"+2);
			parameter.setParameterNameDes("第"+i+"行显示余位类型");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues1);
			parameter.setParameterDefaultValue("0");
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_type");
			parameter.setParameterName("display_position_"+i+"_type"+2+"_prefix");
			parameter.setParameterNameDes("第"+i+"行显示余位前缀");
			parameter.setParameterDefaultValue("");
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_type");
			parameter.setParameterName("display_position_"+i+"_type"+2+"_suffix");
			parameter.setParameterNameDes("第"+i+"行显示余位后缀");
			parameter.setParameterDefaultValue("");
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParentParameterKey("display_position_"+i+"_type");
			parameter.setParameterName("display_position_"+i+"_type"+2+"_numformat");
			// Minimum number of digits for the spare-space figure, with a default of 1.
			parameter.setParameterNameDes("第"+i+"行余位最小显示位数");
			parameter.setParameterDefaultValue("1");
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_actionType1");
			parameter.setParameterNameDes("第"+i+"行显示动作");
			parameter.setParameterDefaultValue("1");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues2);
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_speed1");
			parameter.setParameterNameDes("第"+i+"滚动速度");
			parameter.setParameterDefaultValue("1");
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_fontSize1");
			parameter.setParameterNameDes("第"+i+"字体大小");
			parameter.setParameterDefaultValue("5");
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_directShow1");
			parameter.setParameterNameDes("第"+i+"显示方式");
			parameter.setParameterDefaultValue("1");
			parameter.setInputType(1);
			parameter.setParameterSelectValues(parameterSelectValues3);
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_y1");
			parameter.setParameterNameDes("第"+i+"字体顶端间距");
			parameter.setParameterDefaultValue("0");
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
			
			parameter = new EquipmentParameter();
			parameter.setParameterName("display_position_"+i+"_x1");
			parameter.setParameterNameDes("第"+i+"字体左侧间距");
			parameter.setParameterDefaultValue("0");
			parameter.setUse(2);//仅余位时使用
			parameterList.add(parameter);
		}
		
	}
	
	

	/**
	 * 是否允许一个驱动同时在同一台电脑上创建多个通道
	 */
	@Override
	public boolean isSupportMultiChannel()
	{
		// This driver is declared as not supporting multiple channels on one computer, while init
		// marks it as channel equipment.
		return false;
	}
}
