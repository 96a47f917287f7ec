/*
 * Defines a driver for a lane screen control card that is attached under a camera or controller:
 * init sets its identity, and addParameterDefinitionList publishes the parameters it can be
 * configured with. Starting equipment stores the converted config on the equipment, then attaches
 * and starts a new DnctChannelDisplayAction. Stopping reads that action back from the equipment,
 * so a stop depends on an earlier start. A lazily built, read-only table of five screen layouts
 * supplies the screen-type choices. Per-row parameters are split by use value, 1 or 2, matching
 * the keys of getUseMap.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * K2车道屏控制卡驱动
 */
public class DnctChannelDisplayDriver extends AbstractEquipmentDriver {

	/**
	 * Assigned to this.name in init.
	 */
	public static final String DRIVER_NAME = "brasavo_dnct_k2_screen_driver";

	/**
	 * Layout table keyed "0" to "4"; stays null until the first call to getConfigMap.
	 */
	private static Map<String, Map<String, String>> configMap;

	/**
	 * Builds the table on the first call and returns the cached map after that. Each entry carries
	 * name, display_tyle, display_count, display_sao and display_mozu. display_tyle is "0" for
	 * keys 0 to 2 and "1" for keys 3 and 4. Inner and outer maps are wrapped unmodifiable, so put
	 * on either throws UnsupportedOperationException.
	 */
	public static Map<String, Map<String, String>> getConfigMap() {
		if (configMap == null) {
			Map<String, Map<String, String>> configs = new LinkedHashMap<>();
			// i runs from 0 to 4 and each value matches a branch, so the continue branch is never
			// taken. LinkedHashMap keeps the keys in order "0" to "4", which is also the order of
			// the screen-type choice list.
			for (int i = 0; i < 5; i++) {
				String key = String.valueOf(i);
				Map<String, String> config = new HashMap<>();
				// Key "0" has display_count 2 and display_mozu 1, while key "1" has 4 and 2. Key
				// "2" differs from key "1" only in display_sao, which is "2" instead of "1".
				if (i == 0) {
					config.put("name", "\u53cc\u884c\u6a2a\u5c4f");
					config.put("display_tyle", "0");
					config.put("display_count", "2");
					config.put("display_sao", "1");
					config.put("display_mozu", "1");
				} else if (i == 1) {
					config.put("name", "\u56db\u884c\u6a2a\u5c4f");
					config.put("display_tyle", "0");
					config.put("display_count", "4");
					config.put("display_sao", "1");
					config.put("display_mozu", "2");
				} else if (i == 2) {
					config.put("name", "\u56db\u884c\u6a2a\u5c4f(32\u626b)");
					config.put("display_tyle", "0");
					config.put("display_count", "4");
					config.put("display_sao", "2");
					config.put("display_mozu", "2");
				} else if (i == 3) {
					config.put("name", "\u53cc\u5217\u7ad6\u5c4f(2\u6a21\u7ec4)");
					config.put("display_tyle", "1");
					config.put("display_count", "4");
					config.put("display_sao", "1");
					config.put("display_mozu", "2");
				} else if (i == 4) {
					config.put("name", "\u53cc\u5217\u7ad6\u5c4f(1\u6a21\u7ec4)");
					config.put("display_tyle", "1");
					config.put("display_count", "4");
					config.put("display_sao", "1");
					config.put("display_mozu", "1");
				} else {
					continue;
				}
				// Only the wrapped view is stored, so the mutable HashMap never leaves this
				// method.
				configs.put(key, Collections.unmodifiableMap(config));
			}
			configMap = Collections.unmodifiableMap(configs);
		}
		return configMap;
	}

	/**
	 * Calling init here fills the identity fields as soon as the driver is constructed.
	 */
	public DnctChannelDisplayDriver() {

		this.init();

	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {

		// The equipment config is set before the action is built, so it is already in place when
		// the action is created and started.
		equipment.setEquipmentConfig(createEquipmentConfig(config));

		DnctChannelDisplayAction action = new DnctChannelDisplayAction(equipment, this);
		// doStopEquipment later reads the equipment's action through getEquipmentAction and casts
		// it to DnctChannelDisplayAction.
		setAction(equipment, action);
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// If no action is attached the cast yields null and stop() throws NullPointerException. An
		// action of another type throws ClassCastException.
		DnctChannelDisplayAction action = (DnctChannelDisplayAction) equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	public String getEquipmentTypeName() {
		return "\u8f66\u9053\u5c4f";
	}

	@Override
	public boolean isSupportMultiChannel() {

		return false;
	}

	@Override
	public Map<Integer, String> getUseMap() {
		// A new map on each call. Keys 1 and 2 are the values passed to setUse below, and
		// LinkedHashMap keeps 1 before 2.
		Map<Integer, String> m = new LinkedHashMap<>();
		m.put(1, "\u8f66\u9053\u4fe1\u606f\u5c4f");
		m.put(2, "\u4f59\u4f4d\u4fe1\u606f\u5c4f");
		return m;
	}

	/**
	 * 初始化
	 * */
	protected void init() {
		this.name = DRIVER_NAME;
		this.alias = getAlisTypeName("DNCT_K2") + "\u8f66\u9053\u5c4f\u63a7\u5236\u5361\u9a71\u52a8";// 控制车道屏
		this.equipmentType = 10;
		// Makes use 1 from getUseMap the default use.
		this.defaultUse = 1;
		this.description = "\u7528\u4e8e\u663e\u793a\u51fa\u5165\u6216\u4f59\u4f4d\u4fe1\u606f";
		this.supplier = "WLYK";
		this.version = "1.0.0";
		// Marked as a channel device rather than a PC device.
		this.pcEquipment = false;
		this.channelEquipment = true;

		// 可挂接的上级设备驱动
		this.parentDriverNames = new String[] {
				"brasavo_zhenshi_ip_camera_driver", "brasavo_ice_ip_camera_driver", "brasavo_qy_ip_camera_driver",

				"wlyk_hikvision_ip_regplate_camera_driver", "wlyk_uniview_ip_regplate_camera_driver",

				"wlyk_dnct_n12_board_driver", "wlyk_qlmrg_ip_camera_driver", };

	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		// p is replaced by a fresh EquipmentParameter before each new entry, because every object
		// is added to pl by reference. Every parameter here that gets select values also gets
		// input type 1. Free-text ones such as the content and prefix fields keep the default
		// input type.
		EquipmentParameter p = new EquipmentParameter();

		// 车道屏控制卡连接相机/控制器的串口端口
		p.setParameterName("uatIndex");
		p.setParameterNameDes("\u8fde\u63a5\u76f8\u673a/\u63a7\u5236\u5668\u4e32\u53e3\u7aef\u53e3");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<>(2);
		// Stored values are "0" and "1", the port index.
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "\u4e32\u53e31"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "\u4e32\u53e32"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		// 部署类型为1时，提供白天时段与音量配置
		if (ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getCarparkLocalConfig() != null
				&& ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() != null
				&& ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
			// These three parameters are added only when the deploy type is exactly 1. The null
			// checks before this point mean that a missing context, local config or deploy type
			// leaves them out instead of throwing.
			p = new EquipmentParameter();
			// 白天时段
			p.setParameterName("DAY_TIME_SET");
			p.setParameterNameDes("\u767d\u5929\u65f6\u6bb5");
			// Default written as a start-end pair of HH:mm:ss times.
			p.setParameterDefaultValue("07:00:00-19:00:00");
			pl.add(p);

			// 白天音量
			p = new EquipmentParameter();
			p.setParameterName("DAY_TIME_VOLUME");
			p.setParameterNameDes("\u767d\u5929\u97f3\u91cf[0-100]");
			p.setParameterDefaultValue("50");
			pl.add(p);

			// 夜间音量
			p = new EquipmentParameter();
			p.setParameterName("NIGHT_TIME_VOLUME");
			p.setParameterNameDes("\u591c\u95f4\u97f3\u91cf[0-100]");
			p.setParameterDefaultValue("50");
			pl.add(p);
		}

		// 是否启用红绿灯
		p = new EquipmentParameter();
		p.setParameterName("trafficLights");
		p.setParameterNameDes("\u7ea2\u7eff\u706f");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "\u5173\u95ed"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "\u542f\u7528"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		// 开启状态检测
		p = new EquipmentParameter();
		p.setParameterName("support_heartbeat");
		p.setParameterNameDes("\u72b6\u6001\u68c0\u6d4b");
		// Defaults to the "1" choice.
		p.setParameterDefaultValue("1");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "\u4e0d\u652f\u6301"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "\u652f\u6301"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		// Choice keys are the layout table keys, and the labels are each layout's name entry.
		// Default "0" selects the first layout.
		p = new EquipmentParameter();
		// 屏类型
		p.setParameterName("display_type_style");
		p.setParameterNameDes("\u5c4f\u7c7b\u578b");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		// 屏类型的选择
		Map<String, Map<String, String>> configs = getConfigMap();
		// Sized to the table's size, which is five.
		parameterSelectValues = new ArrayList<>(configs.size());
		for (Map.Entry<String, Map<String, String>> entry : configs.entrySet()) {
			parameterSelectValues.add(new KeyValueEntry<String, String>(entry.getKey(), entry.getValue().get("name")));
		}
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		p = new EquipmentParameter();
		// 屏的数量
		p.setParameterName("display_count");
		p.setParameterNameDes("\u5c4f\u7684\u6570\u91cf");
		// Offers "2" or "4", the same values that appear as display_count in the layout table.
		p.setParameterDefaultValue("2");
		p.setInputType(1);
		// 屏的数量的选择
		parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", "2\u884c\u5c4f"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("4", "4\u884c\u5c4f"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

		// This list, like the colour, move and offset lists, is shared by reference across all
		// rows and both uses. Changing it after it is attached affects every parameter that holds
		// it.
		List<KeyValueEntry<String, String>> freeTypeValues = new ArrayList<>(2);
		freeTypeValues.add(new KeyValueEntry<String, String>("1", "\u5e7f\u544a\u4fe1\u606f"));
		freeTypeValues.add(new KeyValueEntry<String, String>("2", "\u4f59\u4f4d\u4fe1\u606f"));
		freeTypeValues.add(new KeyValueEntry<String, String>("3", "\u7cfb\u7edf\u65f6\u95f4"));

		// Key "0" is always first. Each space type then adds two entries, its own key and an "rs-"
		// key, so a map holding only key "5" gives "0", "5", "rs-5". An empty or missing map
		// leaves only "0".
		List<KeyValueEntry<String, String>> freeOffsetValues = new LinkedList<>();
		freeOffsetValues.add(new KeyValueEntry<String, String>("0", "\u603b\u4f59\u4f4d"));
		// Without a service context or config cache no space types are added, and the list holds
		// only "0".
		if (ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getDBConfigCache() != null) {
			Map<String, String> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
			if (vmap != null && !vmap.isEmpty()) {
				for (Map.Entry<String, String> e : vmap.entrySet()) {
					freeOffsetValues.add(new KeyValueEntry<String, String>(e.getKey(), e.getValue() + "\u4f59\u4f4d"));
					// rs- 前缀表示剔除嵌套场区
					freeOffsetValues.add(new KeyValueEntry<String, String>("rs-" + e.getKey(), e.getValue() + "\u4f59\u4f4d(\u4e0d\u542b\u5d4c\u5957\u573a\u533a)"));
				}
			}
		}

		List<KeyValueEntry<String, String>> colorValues = new ArrayList<>(3);
		colorValues.add(new KeyValueEntry<String, String>("1", "\u7eff\u8272"));
		colorValues.add(new KeyValueEntry<String, String>("2", "\u7ea2\u8272"));
		colorValues.add(new KeyValueEntry<String, String>("3", "\u9ec4\u8272"));
		// The initial capacity of 3 is only a hint, and the list grows to hold all four
		// directions.
		List<KeyValueEntry<String, String>> moveValues = new ArrayList<>(3);
		moveValues.add(new KeyValueEntry<String, String>("1", "\u5411\u4e0a\u79fb\u52a8"));
		moveValues.add(new KeyValueEntry<String, String>("2", "\u5411\u4e0b\u79fb\u52a8"));
		moveValues.add(new KeyValueEntry<String, String>("3", "\u5411\u5de6\u79fb\u52a8"));
		moveValues.add(new KeyValueEntry<String, String>("4", "\u5411\u53f3\u79fb\u52a8"));

		// Each pass adds twelve parameters, forty-eight in total. Six have use 1 and six have use
		// 2, and their names are built by string concatenation. For i = 3, "display_position_" + i
		// + "_free_type" + 1 yields "display_position_3_free_type1".
		for (int i = 1; i <= 4; i++) {
			// 车道信息屏的各行参数
			p = new EquipmentParameter();
			p.setParameterName("display_position_" + i + "_free_type");
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u7a7a\u95f2\u663e\u793a\u7c7b\u578b");
			// Both branches set "1", so every row has the same default free type.
			if (i == 1) {
				p.setParameterDefaultValue("1");
			} else {
				p.setParameterDefaultValue("1");
			}
			p.setInputType(1);
			p.setParameterSelectValues(freeTypeValues);
			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			// The parent key is the row's free-type parameter name, which groups the content,
			// space-type and prefix fields under it.
			p.setParentParameterKey("display_position_" + i + "_free_type");
			p.setParameterName("display_position_" + i + "_free_type" + 1);
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u7a7a\u95f2\u663e\u793a\u5185\u5bb9");
			if (i == 1) {
				p.setParameterDefaultValue("\u51cf\u901f\u6162\u884c");
			} else if (i == 2) {
				p.setParameterDefaultValue("\u4e00\u8f66\u4e00\u6746");
			} else if (i == 3) {
				p.setParameterDefaultValue("\u6ce8\u610f\u5b89\u5168");
			} else {
				p.setParameterDefaultValue("\u9ad8\u6e05\u8f66\u724c\u8bc6\u522b\u7cfb\u7edf");
			}

			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_free_type");
			// The 2 is appended as text because the expression is already a String, giving
			// "..._free_type2".
			p.setParameterName("display_position_" + i + "_free_type" + 2);
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u7a7a\u95f2\u663e\u793a\u4f59\u4f4d\u7c7b\u578b");
			p.setInputType(1);
			p.setParameterSelectValues(freeOffsetValues);
			p.setParameterDefaultValue("0");
			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_free_type");
			// Gives "..._free_type2_prefix"; the default text is a free-form prefix, not a choice.
			p.setParameterName("display_position_" + i + "_free_type" + 2 + "_prefix");
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u7a7a\u95f2\u663e\u793a\u4f59\u4f4d\u524d\u7f00");
			p.setParameterDefaultValue("\u4f59\u4f4d");
			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParameterName("display_position_" + i + "_action");
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u663e\u793a\u52a8\u4f5c");
			// All four branches set "3", so every row defaults to the same move choice.
			if (i == 1) {
				p.setParameterDefaultValue("3");
			} else if (i == 2) {
				p.setParameterDefaultValue("3");
			} else if (i == 3) {
				p.setParameterDefaultValue("3");
			} else {
				p.setParameterDefaultValue("3");
			}
			p.setInputType(1);
			p.setParameterSelectValues(moveValues);

			p.setUse(1);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParameterName("display_position_" + i + "_color");
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u663e\u793a\u989c\u8272");
			// Rows 1 to 4 default to colour keys "2", "1", "1", "2".
			if (i == 1) {
				p.setParameterDefaultValue("2");
			} else if (i == 2) {
				p.setParameterDefaultValue("1");
			} else if (i == 3) {
				p.setParameterDefaultValue("1");
			} else {
				p.setParameterDefaultValue("2");
			}
			p.setInputType(1);
			p.setParameterSelectValues(colorValues);

			p.setUse(1);
			pl.add(p);

			// 余位信息屏的各行参数
			p = new EquipmentParameter();
			// Uses the same freeTypeValues list as the use-1 rows, but defaults to "2" instead of
			// "1".
			p.setParameterName("display_position_" + i + "_type");
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u663e\u793a\u7c7b\u578b");
			p.setParameterDefaultValue("2");
			p.setInputType(1);
			p.setParameterSelectValues(freeTypeValues);

			p.setUse(2);
			pl.add(p);

			p = new EquipmentParameter();
			// Parented to the use-2 "_type" parameter, not to "_free_type".
			p.setParentParameterKey("display_position_" + i + "_type");
			p.setParameterName("display_position_" + i + "_type" + 1);
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u663e\u793a\u5185\u5bb9");
			if (i == 1) {
				p.setParameterDefaultValue("\u51cf\u901f\u6162\u884c");
			} else if (i == 2) {
				p.setParameterDefaultValue("\u4e00\u8f66\u4e00\u6746");
			} else if (i == 3) {
				p.setParameterDefaultValue("\u6ce8\u610f\u5b89\u5168");
			} else {
				p.setParameterDefaultValue("\u9ad8\u6e05\u8f66\u724c\u8bc6\u522b\u7cfb\u7edf");
			}
			p.setUse(2);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_type");
			p.setParameterName("display_position_" + i + "_type" + 2);
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u663e\u793a\u4f59\u4f4d\u7c7b\u578b");
			p.setInputType(1);
			p.setParameterSelectValues(freeOffsetValues);
			p.setParameterDefaultValue("0");
			p.setUse(2);
			pl.add(p);

			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_" + i + "_type");
			p.setParameterName("display_position_" + i + "_type" + 2 + "_prefix");
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u663e\u793a\u4f59\u4f4d\u524d\u7f00");
			p.setParameterDefaultValue("\u4f59\u4f4d");
			p.setUse(2);
			pl.add(p);

			p = new EquipmentParameter();
			// The trailing "1" keeps this name distinct from the use-1 "_action" parameter of the
			// same row.
			p.setParameterName("display_position_" + i + "_action1");
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u663e\u793a\u52a8\u4f5c");
			if (i == 1) {
				p.setParameterDefaultValue("3");
			} else if (i == 2) {
				p.setParameterDefaultValue("3");
			} else if (i == 3) {
				p.setParameterDefaultValue("3");
			} else {
				p.setParameterDefaultValue("3");
			}
			p.setInputType(1);
			p.setParameterSelectValues(moveValues);
			p.setUse(2);
			pl.add(p);

			p = new EquipmentParameter();
			// Same suffix rule as "_action1"; the default colours match the use-1 rows: "2", "1",
			// "1", "2".
			p.setParameterName("display_position_" + i + "_color1");
			p.setParameterNameDes("\u7b2c" + i + "\u884c\u663e\u793a\u989c\u8272");
			if (i == 1) {
				p.setParameterDefaultValue("2");
			} else if (i == 2) {
				p.setParameterDefaultValue("1");
			} else if (i == 3) {
				p.setParameterDefaultValue("1");
			} else {
				p.setParameterDefaultValue("2");
			}
			p.setInputType(1);
			p.setParameterSelectValues(colorValues);
			p.setUse(2);
			pl.add(p);
		}
	}
}
