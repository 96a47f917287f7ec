/*
 * Defines the network-port driver for a remaining-spaces display screen. It fills its identity
 * fields when constructed, attaches config and one action object to each device it starts, and
 * stops that action on stop. It also builds the parameter definitions used to configure a device:
 * a unique IP, a port, a zone count from 1 to 8, and a type field and minimum-digits field for
 * each zone. The type options come from the cached areas and space types at the moment the
 * definitions are built.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.dto.CarparkArea;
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

public class VSDScreenDriver extends AbstractEquipmentDriver {

	public static final String DRIVER_NAME = "brasavo_vsd_net_screen_driver";	// 驱动名称

	/**
	 * Calls init here so the descriptive fields are filled before any other method is called.
	 */
	public VSDScreenDriver() {
		init();
	}

	protected void init() {
		name = DRIVER_NAME;
		alias = getAlisTypeName("VSD") + "余位屏控制卡【网口】驱动";
		parentDriverNames = null;
		equipmentType = 10;
		// Use 2 is the only key returned by getUseMap and is also the use given to each per-zone
		// parameter below.
		defaultUse = 2;
		description = "用于显示余位信息";
		supplier = "BRASAVO";
		version = "1.0.0";
		pcEquipment = false;
		channelEquipment = true;
	}

	@Override
	public Map<Integer, String> getUseMap() {
		Map<Integer, String> useMap = new LinkedHashMap<Integer, String>();
		useMap.put(2, "余位信息屏");
		return useMap;
	}

	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}

	@Override
	public String getEquipmentTypeName() {
		return "余位屏";
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		// Stores the config on the equipment before the action is created and started, so it is
		// already in place when start runs.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		VSDScreenAction action = new VSDScreenAction(equipment, this);
		super.setAction(equipment, action);
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// Relies on doStartEquipment having stored a VSDScreenAction for this equipment, and stops
		// that same instance.
		VSDScreenAction action = (VSDScreenAction) equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> list) {
		EquipmentParameter p;
		p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes("IP地址");
		p.setUnique(true);
		list.add(p);

		p = new EquipmentParameter();
		p.setParameterName("netPort");
		p.setParameterNameDes("连接端口");
		p.setParameterDefaultValue("6666");
		list.add(p);

		p = new EquipmentParameter();
		p.setParameterName("display_count");
		p.setParameterNameDes("屏分区显示数量");
		p.setParameterDefaultValue("1");
		// Input type 1 goes with a select list, both here and on each zone type field below.
		p.setInputType(1);
		List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>();
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "1个显示区"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", "2个显示区"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("3", "3个显示区"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("4", "4个显示区"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("5", "5个显示区"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("6", "6个显示区"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("7", "7个显示区"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("8", "8个显示区"));
		p.setParameterSelectValues(parameterSelectValues);
		list.add(p);

		// 余位类型选项，键格式为 r-a_/r-as_区域编号[-d_|-s_车位类型]
		List<KeyValueEntry<String, String>> areaSelectValues = new LinkedList<KeyValueEntry<String, String>>();
		areaSelectValues.add(new KeyValueEntry<String, String>("r-a_0", "所有场区总余位"));
		// If the cache has no area map, the options stay at the single all-areas entry.
		Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		if (areaMap != null) {
			for (CarparkArea area : areaMap.values()) {
				// An area with children gets two options, with and without its children. For
				// example, parent area 5 gives r-a_5 and r-as_5, while a leaf area gives only
				// r-a_5.
				if (area.getChildren() != null && !area.getChildren().isEmpty()) {
					areaSelectValues.add(new KeyValueEntry<String, String>("r-a_" + area.getArea_no(), (area.getArea_name() + "余位(含子区域)")));
					areaSelectValues.add(new KeyValueEntry<String, String>("r-as_" + area.getArea_no(), (area.getArea_name() + "余位(不含子区域)")));
				} else {
					areaSelectValues.add(new KeyValueEntry<String, String>("r-a_" + area.getArea_no(), (area.getArea_name() + "余位")));
				}
			}
		}

		Map<String, String> spaceTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
		if (spaceTypeMap != null && !spaceTypeMap.isEmpty()) {
			// Adds an option for every pairing of space type and area. With 2 space types and 3
			// areas, one of which has children, this adds 2 × 4 = 8 options. No pairings are added
			// when the area map is null or empty.
			for (Map.Entry<String, String> spaceType : spaceTypeMap.entrySet()) {
				if (areaMap != null && !areaMap.isEmpty()) {
					for (CarparkArea area : areaMap.values()) {
						if (area.getChildren() != null && !area.getChildren().isEmpty()) {
							areaSelectValues.add(new KeyValueEntry<String, String>("r-a_" + area.getArea_no() + "-d_" + spaceType.getKey(), (area.getArea_name() + spaceType.getValue() + "余位(含子区域)")));
							areaSelectValues.add(new KeyValueEntry<String, String>("r-a_" + area.getArea_no() + "-s_" + spaceType.getKey(), (area.getArea_name() + spaceType.getValue() + "余位(不含子区域)")));
						} else {
							areaSelectValues.add(new KeyValueEntry<String, String>("r-a_" + area.getArea_no() + "-d_" + spaceType.getKey(), (area.getArea_name() + spaceType.getValue() + "余位")));
						}
					}
				}
			}
		}

		// The bound is the size of the zone-count list (8), not the configured display_count, so
		// eight field pairs are always defined. For example, i = 3 yields display_position_3_type
		// and display_position_3_numformat.
		for (int i = 1; i <= parameterSelectValues.size(); i++) {
			p = new EquipmentParameter();
			p.setParameterName("display_position_" + i + "_type");
			p.setParameterNameDes("第" + i + "块区域显示余位类型");
			// The default "r-a_0" is the first key built above, which is always present.
			p.setParameterDefaultValue("r-a_0");
			p.setInputType(1);
			// Every zone's type field refers to this one option list instance.
			p.setParameterSelectValues(areaSelectValues);
			p.setUse(2);
			list.add(p);
			p = new EquipmentParameter();
			p.setParameterName("display_position_" + i + "_numformat");
			p.setParameterNameDes("第" + i + "块区域最小显示位数");
			p.setParameterDefaultValue("1");
			p.setUse(2);
			list.add(p);
		}

	}

}
