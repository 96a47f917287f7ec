/*
 * Serves as the equipment driver for a lane LED display board that sits on a lane channel. It
 * describes the board's configurable parameters and starts and stops a per-equipment
 * KefaChannelDisplayAction. The host framework calls the constructor, which fills the driver's
 * inherited identity fields. It then calls addParameterDefinitionList to build the settings form,
 * and doStartEquipment or doStopEquipment to run a configured board. The parameter list reads the
 * service context at build time, so the form can differ between deployments. Per-row display
 * parameters are tagged with use 1 or use 2, matching the two entries returned by getUseMap.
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
 * A single-channel driver, and its start path wires configuration into the action before that
 * action runs.
 */
public class KefaChannelDisplayDriver extends AbstractEquipmentDriver {
	/**
	 * Identifier stored into the inherited name field by init, so the framework sees the same
	 * string wherever the driver is registered.
	 */
	public final static String DRIVER_NAME = "brasavo_kefab_screen_driver";

	/**
	 * Identity fields are filled here instead of in field initializers, so subclasses can override
	 * init to change them.
	 */
	public KefaChannelDisplayDriver() {
		init();
	}

	/**
	 * Order matters here: the parsed config is attached to the equipment first, because the action
	 * is built from the equipment and reads its settings. The action is registered with setAction
	 * before start, so a later stop can look it up.
	 */
	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> equipmentConfig) {
		equipment.setEquipmentConfig(createEquipmentConfig(equipmentConfig));
		KefaChannelDisplayAction action = new KefaChannelDisplayAction(equipment, this);
		setAction(equipment, action);
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// The cast expects the action registered by doStartEquipment; any other action type on
		// this equipment would throw ClassCastException.
		KefaChannelDisplayAction action = (KefaChannelDisplayAction) equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	public String getEquipmentTypeName() {
		return "车道屏";
	}

	@Override
	public boolean isSupportMultiChannel() {
		return false;// 不支持多通道
	}

	/**
	 * LinkedHashMap keeps the insertion order, so use 1 (lane info) is listed before use 2
	 * (spare-space info). These keys are the values passed to setUse on the per-row parameters
	 * below.
	 */
	@Override
	public Map<Integer, String> getUseMap() {
		Map<Integer, String> map = new LinkedHashMap<Integer, String>();
		map.put(1, "车道信息屏");
		map.put(2, "余位信息屏");
		return map;
	}

	/**
	 * defaultUse of 1 selects the lane-info parameter set when no use is chosen. channelEquipment
	 * true with pcEquipment false marks the board as attached to a lane rather than a PC.
	 */
	protected void init() {
		name = DRIVER_NAME;
		alias = "KEF_EP01车道屏控制卡驱动";
		equipmentType = 10;
		defaultUse = 1;
		description = "用于显示出入或余位信息";
		supplier = "ACME";
		version = "1.0.0";
		pcEquipment = false;
		channelEquipment = true;
		// Lists the camera drivers that may act as this board's parent; the uatIndex parameter
		// below picks which serial port on that parent the board is wired to.
		parentDriverNames = new String[] { "brasavo_ice_ip_camera_driver", "brasavo_qy_ip_camera_driver", "brasavo_zhenshi_ip_camera_driver",
				"wlyk_hikvision_ip_regplate_camera_driver", "wlyk_uniview_ip_regplate_camera_driver", "wlyk_qlmrg_ip_camera_driver" };
	}

	/**
	 * Every parameter given a select list is also given input type 1, while free-text parameters
	 * leave the input type unset. Parameters with no setUse call apply whatever use is chosen.
	 */
	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pdList) {
		EquipmentParameter pd = new EquipmentParameter();
		pd.setParameterName("uatIndex");
		pd.setParameterNameDes("连接相机串口端口");
		pd.setParameterDefaultValue("0");
		pd.setInputType(1);
		List<KeyValueEntry<String, String>> tempList = new ArrayList<KeyValueEntry<String, String>>(2);
		tempList.add(new KeyValueEntry<String, String>("0", "串口1"));
		tempList.add(new KeyValueEntry<String, String>("1", "串口2"));
		pd.setParameterSelectValues(tempList);
		pdList.add(pd);

		pd = new EquipmentParameter();
		pd.setParameterName("baudRate");
		pd.setParameterNameDes("屏卡串口波特率");
		pd.setParameterDefaultValue("19200");
		pd.setInputType(1);
		tempList = new ArrayList<KeyValueEntry<String, String>>(7);
		tempList.add(new KeyValueEntry<String, String>("2400", "2400"));
		tempList.add(new KeyValueEntry<String, String>("4800", "4800"));
		tempList.add(new KeyValueEntry<String, String>("9600", "9600"));
		tempList.add(new KeyValueEntry<String, String>("19200", "19200"));
		tempList.add(new KeyValueEntry<String, String>("38400", "38400"));
		tempList.add(new KeyValueEntry<String, String>("57600", "57600"));
		tempList.add(new KeyValueEntry<String, String>("115200", "115200"));
		pd.setParameterSelectValues(tempList);
		pdList.add(pd);

		// The RS485 address is free text with no select list, so no range is enforced here.
		pd = new EquipmentParameter();
		pd.setParameterName("RS485_ADDR");
		pd.setParameterNameDes("屏卡RS485通信地址");
		pd.setParameterDefaultValue("0");
		pdList.add(pd);

		pd = new EquipmentParameter();
		pd.setParameterName("protocol_version");
		pd.setParameterNameDes("协议版本");
		pd.setParameterDefaultValue("1");
		pd.setInputType(1);
		tempList = new ArrayList<KeyValueEntry<String, String>>(2);
		tempList.add(new KeyValueEntry<String, String>("1", "版本1(KEF)"));
		tempList.add(new KeyValueEntry<String, String>("2", "版本2(RRC)"));
		pd.setParameterSelectValues(tempList);
		pdList.add(pd);

		// The null check on the deploy type must come before the == 1 comparison; unboxing a null
		// Integer there would throw NullPointerException. The day/night time and volume parameters
		// exist only when deploy type is 1, so code reading them must allow them to be absent.
		if (ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getCarparkLocalConfig() != null && ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() != null
				&& ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() == 1) {
			pd = new EquipmentParameter();
			pd.setParameterName("DAY_TIME_SET");
			pd.setParameterNameDes("白天时段");
			pd.setParameterDefaultValue("07:00:00-19:00:00");
			pdList.add(pd);

			pd = new EquipmentParameter();
			pd.setParameterName("DAY_TIME_VOLUME");
			pd.setParameterNameDes("白天音量[0-100]");
			pd.setParameterDefaultValue("50");
			pdList.add(pd);

			pd = new EquipmentParameter();
			pd.setParameterName("NIGHT_TIME_VOLUME");
			pd.setParameterNameDes("夜间音量[0-100]");
			pd.setParameterDefaultValue("50");
			pdList.add(pd);
		}

		// The default of "2" is the no-check, half-duplex option, so by default no response
		// validation is requested.
		pd = new EquipmentParameter();
		pd.setParameterName("dataResponseCheck");
		pd.setParameterNameDes("响应数据校验");
		pd.setParameterDefaultValue("2");
		pd.setInputType(1);
		tempList = new ArrayList<KeyValueEntry<String, String>>(3);
		tempList.add(new KeyValueEntry<String, String>("0", "不严格校验"));
		tempList.add(new KeyValueEntry<String, String>("1", "严格校验"));
		tempList.add(new KeyValueEntry<String, String>("2", "不校验,(半工模式)"));
		pd.setParameterSelectValues(tempList);
		pdList.add(pd);

		pd = new EquipmentParameter();
		pd.setParameterName("trafficLights");
		pd.setParameterNameDes("红绿灯");
		pd.setParameterDefaultValue("0");
		pd.setInputType(1);
		tempList = new ArrayList<KeyValueEntry<String, String>>(2);
		tempList.add(new KeyValueEntry<String, String>("0", "关闭"));
		tempList.add(new KeyValueEntry<String, String>("1", "启用"));
		pd.setParameterSelectValues(tempList);
		pdList.add(pd);

		// Offers 2 or 4 rows, but the loop below still defines parameters for all four rows
		// whatever this holds.
		pd = new EquipmentParameter();
		pd.setParameterName("display_count");
		pd.setParameterNameDes("屏的数量");
		pd.setParameterDefaultValue("2");
		pd.setInputType(1);
		tempList = new ArrayList<KeyValueEntry<String, String>>(2);
		tempList.add(new KeyValueEntry<String, String>("2", "2行屏"));
		tempList.add(new KeyValueEntry<String, String>("4", "4行屏"));
		pd.setParameterSelectValues(tempList);
		pdList.add(pd);

		pd = new EquipmentParameter();
		pd.setParameterName("voice_type");
		pd.setParameterNameDes("语音模块");
		pd.setParameterDefaultValue("0");
		pd.setInputType(1);
		tempList = new ArrayList<KeyValueEntry<String, String>>(2);
		tempList.add(new KeyValueEntry<String, String>("0", "静态语音"));
		tempList.add(new KeyValueEntry<String, String>("1", "TTS语音"));
		pd.setParameterSelectValues(tempList);
		pdList.add(pd);

		// Three choices: none, dynamic, or static code. The static option takes its text from
		// qrcode_content.
		pd = new EquipmentParameter();
		pd.setParameterName("display_qrcode");
		pd.setParameterNameDes("通道二维码");
		pd.setParameterDefaultValue("0");
		pd.setInputType(1);
		tempList = new ArrayList<KeyValueEntry<String, String>>(2);
		tempList.add(new KeyValueEntry<String, String>("0", "不显示"));
		tempList.add(new KeyValueEntry<String, String>("1", "显示动态二维码"));
		tempList.add(new KeyValueEntry<String, String>("2", "显示静态二维码"));
		pd.setParameterSelectValues(tempList);
		pdList.add(pd);

		pd = new EquipmentParameter();
		pd.setParameterName("qrcode_content");
		pd.setParameterNameDes("静态二维码内容");
		pd.setParameterDefaultValue("");
		pdList.add(pd);

		// One color list instance is shared by the QR code parameter and every row's color
		// parameters, with values given as six-digit RGB hex strings.
		List<KeyValueEntry<String, String>> colorList = new ArrayList<KeyValueEntry<String, String>>(7);
		colorList.add(new KeyValueEntry<String, String>("FF0000", "红色"));
		colorList.add(new KeyValueEntry<String, String>("00FF00", "绿色"));
		colorList.add(new KeyValueEntry<String, String>("0000FF", "蓝色"));
		colorList.add(new KeyValueEntry<String, String>("FFFF00", "黄色"));
		colorList.add(new KeyValueEntry<String, String>("FF00FF", "紫色"));
		colorList.add(new KeyValueEntry<String, String>("00FFFF", "青色"));
		colorList.add(new KeyValueEntry<String, String>("FFFFFF", "白色"));
		pd = new EquipmentParameter();
		pd.setParameterName("display_qrcode_color");
		pd.setParameterNameDes("二维码颜色");
		pd.setParameterDefaultValue("FF0000");
		pd.setInputType(1);
		pd.setParameterSelectValues(colorList);
		pd.setParameterValueDes("");
		pdList.add(pd);

		// 内容显示类型
		List<KeyValueEntry<String, String>> dispalyTypeList = new ArrayList<KeyValueEntry<String, String>>(4);
		// The option keys "1" and "2" match the suffixes appended to the child parameter names in
		// the loop. Choosing "1" pairs with the text-content child, and "2" with the spare-space
		// type and prefix children.
		dispalyTypeList.add(new KeyValueEntry<String, String>("1", "广告信息"));
		dispalyTypeList.add(new KeyValueEntry<String, String>("2", "余位信息"));

		// 通道余位
		List<KeyValueEntry<String, String>> spareSpaceValues = new LinkedList<KeyValueEntry<String, String>>();
		// Entry "0" is always present, so the list offers the total-spaces option even when the
		// service context or space-type map is missing.
		spareSpaceValues.add(new KeyValueEntry<String, String>("0", "总余位"));
		if (ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getDBConfigCache() != null) {
			Map<String, String> temp = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
			if (temp != null && !temp.isEmpty()) {
				// Each space type yields two options. For example, key "3" labelled "VIP" adds "3"
				// labelled "VIP余位" and "rs-3" labelled "VIP余位(不含嵌套场区)". The count of nested areas
				// therefore depends on the "rs-" prefix.
				for (Map.Entry<String, String> e : temp.entrySet()) {
					spareSpaceValues.add(new KeyValueEntry<String, String>(e.getKey(), e.getValue() + "余位"));
					spareSpaceValues.add(new KeyValueEntry<String, String>("rs-" + e.getKey(), e.getValue() + "余位(不含嵌套场区)"));
				}
			}
		}

		// Holds the speed values "1" through "32". The initial capacity is only a sizing hint;
		// ArrayList grows past it.
		List<KeyValueEntry<String, String>> speedList = new ArrayList<KeyValueEntry<String, String>>(3);
		for (int i = 1; i <= 32; i++) {
			String temp = String.valueOf(i);
			speedList.add(new KeyValueEntry<String, String>(temp, temp));
		}

		// Holds 24 options keyed "0" to "23". Both uses default to "21" from this list.
		List<KeyValueEntry<String, String>> actionList = new ArrayList<KeyValueEntry<String, String>>(11);
		actionList.add(new KeyValueEntry<String, String>("0", "立即显示"));
		actionList.add(new KeyValueEntry<String, String>("1", "从右向左移动"));
		actionList.add(new KeyValueEntry<String, String>("2", "从左向右移动"));
		actionList.add(new KeyValueEntry<String, String>("3", "从下向上移动"));
		actionList.add(new KeyValueEntry<String, String>("4", "从上向下移动"));
		actionList.add(new KeyValueEntry<String, String>("5", "向下拉窗"));
		actionList.add(new KeyValueEntry<String, String>("6", "向上拉窗"));
		actionList.add(new KeyValueEntry<String, String>("7", "向左拉窗"));
		actionList.add(new KeyValueEntry<String, String>("8", "向右拉窗"));
		actionList.add(new KeyValueEntry<String, String>("9", "反亮显示"));
		actionList.add(new KeyValueEntry<String, String>("10", "无操作 "));
		actionList.add(new KeyValueEntry<String, String>("11", "中速左移动"));
		actionList.add(new KeyValueEntry<String, String>("12", "中速右移动"));
		actionList.add(new KeyValueEntry<String, String>("13", "逐字显示"));
		actionList.add(new KeyValueEntry<String, String>("14", "向左开栅"));
		actionList.add(new KeyValueEntry<String, String>("15", "向右开栅"));
		actionList.add(new KeyValueEntry<String, String>("16", "雪花显示"));
		actionList.add(new KeyValueEntry<String, String>("17", "隔行出现"));
		actionList.add(new KeyValueEntry<String, String>("18", "隔列出现"));
		actionList.add(new KeyValueEntry<String, String>("19", "慢速左移"));
		actionList.add(new KeyValueEntry<String, String>("20", "慢速右移"));
		actionList.add(new KeyValueEntry<String, String>("21", "连续左移"));
		actionList.add(new KeyValueEntry<String, String>("22", "中速连续左移"));
		actionList.add(new KeyValueEntry<String, String>("23", "慢速连续左移 "));

		// Builds eight parameters per row for use 1 and eight for use 2, so 64 in all across the
		// four rows. The list objects for display type, spare space, colors, speeds and actions
		// are the same instances shared by every row.
		for (int i = 1; i <= 4; i++) {

			// 空闲时显示
			pd = new EquipmentParameter();
			// Use-1 keys carry "_free_" in the name, so they never clash with the use-2 keys built
			// later in the same iteration.
			pd.setParameterName("display_position_" + i + "_free_type");
			pd.setParameterNameDes("第" + i + "行空闲显示类型");
			pd.setParameterDefaultValue("1");
			pd.setInputType(1);
			pd.setParameterSelectValues(dispalyTypeList);
			pd.setParameterValueDes("");
			pd.setUse(1);
			pdList.add(pd);

			// 空闲时显示内容
			pd = new EquipmentParameter();
			pd.setParentParameterKey("display_position_" + i + "_free_type");
			// Here + 1 is string concatenation, not addition, because the left side is already a
			// String. For i = 3 the name becomes "display_position_3_free_type1", that is, the
			// parent key plus the option key "1".
			pd.setParameterName("display_position_" + i + "_free_type" + 1);
			pd.setParameterNameDes("第" + i + "行空闲显示内容");
			if (i == 1) {
				pd.setParameterDefaultValue("减速慢行");
			} else if (i == 2) {
				pd.setParameterDefaultValue("一车一杆");
			} else if (i == 3) {
				pd.setParameterDefaultValue("注意安全");
			} else {
				pd.setParameterDefaultValue("高清车牌识别系统");
			}
			pd.setParameterValueDes("");
			pd.setUse(1);
			pdList.add(pd);

			// 空闲时余位
			pd = new EquipmentParameter();
			// Linked to the same parent as the text child. The suffix 2 matches the spare-space
			// option, so this field goes with that choice.
			pd.setParentParameterKey("display_position_" + i + "_free_type");
			pd.setParameterName("display_position_" + i + "_free_type" + 2);
			pd.setParameterNameDes("第" + i + "行空闲显示余位类型");
			pd.setInputType(1);
			pd.setParameterSelectValues(spareSpaceValues);
			pd.setParameterDefaultValue("0");
			pd.setParameterValueDes("");
			pd.setUse(1);
			pdList.add(pd);

			// 空闲时余位前缀
			pd = new EquipmentParameter();
			pd.setParentParameterKey("display_position_" + i + "_free_type");
			// For i = 2 this gives "display_position_2_free_type2_prefix", the text placed before
			// the remaining-space count.
			pd.setParameterName("display_position_" + i + "_free_type" + 2 + "_prefix");
			pd.setParameterNameDes("第" + i + "行空闲显示余位前缀");
			pd.setParameterDefaultValue("余位");
			pd.setParameterValueDes("");
			pd.setUse(1);
			pdList.add(pd);

			// The use-1 color, speed, wait and action keys have no suffix. The use-2 versions
			// below append "1", so both sets can be stored at the same time.
			pd = new EquipmentParameter();
			pd.setParameterName("display_position_" + i + "_color");
			pd.setParameterNameDes("第" + i + "行显示颜色");
			pd.setParameterDefaultValue("FF0000");
			pd.setInputType(1);
			pd.setParameterSelectValues(colorList);
			pd.setParameterValueDes("");
			pd.setUse(1);
			pdList.add(pd);

			pd = new EquipmentParameter();
			pd.setParameterName("display_position_" + i + "_exspeed");
			pd.setParameterNameDes("第" + i + "行文字速度");
			pd.setParameterDefaultValue("1");
			pd.setInputType(1);
			pd.setParameterSelectValues(speedList);
			pd.setParameterValueDes("");
			pd.setUse(1);
			pdList.add(pd);

			pd = new EquipmentParameter();
			pd.setParameterName("display_position_" + i + "_textwait");
			pd.setParameterNameDes("第" + i + "行文字停留时间(秒)");
			pd.setParameterDefaultValue("2");
			pd.setParameterValueDes("");
			pd.setUse(1);
			pdList.add(pd);

			pd = new EquipmentParameter();
			pd.setParameterName("display_position_" + i + "_action");
			pd.setParameterNameDes("第" + i + "行显示动作");
			pd.setParameterDefaultValue("21");
			pd.setInputType(1);
			pd.setParameterSelectValues(actionList);
			pd.setParameterValueDes("");
			pd.setUse(1);
			pdList.add(pd);

			/*--------------------------以下为用途2的参数-------------------------*/
			pd = new EquipmentParameter();
			// The use-2 type defaults to "2" (spare-space info), whereas the use-1 idle type
			// defaults to "1". This matches use 2 being the spare-space board.
			pd.setParameterName("display_position_" + i + "_type");
			pd.setParameterNameDes("第" + i + "行显示类型");
			pd.setParameterDefaultValue("2");
			pd.setInputType(1);
			pd.setParameterSelectValues(dispalyTypeList);
			pd.setParameterValueDes("");
			pd.setUse(2);
			pdList.add(pd);

			// 显示内容
			pd = new EquipmentParameter();
			// Built the same way as the use-1 child, but from the "_type" parent. For i = 1 the
			// name is "display_position_1_type1".
			pd.setParentParameterKey("display_position_" + i + "_type");
			pd.setParameterName("display_position_" + i + "_type" + 1);
			pd.setParameterNameDes("第" + i + "行显示内容");
			if (i == 1) {
				pd.setParameterDefaultValue("减速慢行");
			} else if (i == 2) {
				pd.setParameterDefaultValue("一车一杆");
			} else if (i == 3) {
				pd.setParameterDefaultValue("注意安全");
			} else {
				pd.setParameterDefaultValue("高清车牌识别系统");
			}
			pd.setParameterValueDes("");
			pd.setUse(2);
			pdList.add(pd);

			// 余位类型
			pd = new EquipmentParameter();
			pd.setParentParameterKey("display_position_" + i + "_type");
			pd.setParameterName("display_position_" + i + "_type" + 2);
			pd.setParameterNameDes("第" + i + "行显示余位类型");
			pd.setInputType(1);
			pd.setParameterSelectValues(spareSpaceValues);
			pd.setParameterDefaultValue("0");
			pd.setParameterValueDes("");
			pd.setUse(2);
			pdList.add(pd);

			// 余位前缀
			pd = new EquipmentParameter();
			pd.setParentParameterKey("display_position_" + i + "_type");
			pd.setParameterName("display_position_" + i + "_type" + 2 + "_prefix");
			pd.setParameterNameDes("第" + i + "行显示余位前缀");
			pd.setParameterDefaultValue("余位");
			pd.setParameterValueDes("");
			pd.setUse(2);
			pdList.add(pd);

			pd = new EquipmentParameter();
			// The trailing "1" keeps this key apart from the use-1 "display_position_i_color",
			// even though both share the same label and defaults.
			pd.setParameterName("display_position_" + i + "_color1");
			pd.setParameterNameDes("第" + i + "行显示颜色");
			pd.setParameterDefaultValue("FF0000");
			pd.setInputType(1);
			pd.setParameterSelectValues(colorList);
			pd.setParameterValueDes("");
			pd.setUse(2);
			pdList.add(pd);

			pd = new EquipmentParameter();
			pd.setParameterName("display_position_" + i + "_exspeed1");
			pd.setParameterNameDes("第" + i + "行文字速度");
			pd.setParameterDefaultValue("1");
			pd.setInputType(1);
			pd.setParameterSelectValues(speedList);
			pd.setParameterValueDes("");
			pd.setUse(2);
			pdList.add(pd);

			pd = new EquipmentParameter();
			pd.setParameterName("display_position_" + i + "_textwait1");
			pd.setParameterNameDes("第" + i + "行文字停留时间(秒)");
			pd.setParameterDefaultValue("2");
			pd.setParameterValueDes("");
			pd.setUse(2);
			pdList.add(pd);

			pd = new EquipmentParameter();
			pd.setParameterName("display_position_" + i + "_action1");
			pd.setParameterNameDes("第" + i + "行显示动作");
			pd.setParameterDefaultValue("21");
			pd.setInputType(1);
			pd.setParameterSelectValues(actionList);
			pd.setParameterValueDes("");
			pd.setUse(2);
			pdList.add(pd);
		}
	}
}
