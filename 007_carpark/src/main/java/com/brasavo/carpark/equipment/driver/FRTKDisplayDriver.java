/*
 * Runs a serial-attached lane display card that is attached under one of several camera drivers.
 * The constructor fills the driver's descriptive fields through init. addParameterDefinitionList
 * publishes the settings an operator edits: serial port, baud rate, RS485 address, screen
 * geometry, optional day and night volume, and per-row idle text, color, entry and exit effects
 * and speed. On start, the channel map becomes the equipment's config, then an FRTKDisplayAction
 * is created, registered on the equipment and started. Stop looks up that registered action and
 * stops it, so start must run before stop for the same equipment.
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

/**
 * Takes the lifecycle from AbstractEquipmentDriver and supplies only the start and stop hooks, the
 * metadata and the parameter definitions.
 */
public class FRTKDisplayDriver extends AbstractEquipmentDriver {
	/**
	 * init copies this value into name, so the driver's name always equals this constant.
	 */
	public final static String DRIVER_NAME = "brasavo_frtk1_screen_driver";
	/**
	 * Metadata is filled once at construction, so every instance carries the same name, type and
	 * parent list.
	 */
	public FRTKDisplayDriver() {
		init();
	}
	/**
	 * The config is attached before the action is built, so the equipment handed to
	 * FRTKDisplayAction already carries the values parsed from the channel map. setAction runs
	 * before start, so the action can be read back through getEquipmentAction, as doStopEquipment
	 * does, by the time it begins running.
	 */
	@Override
	protected void doStartEquipment(Equipment equipment,
			Map<String, String> channel) {
		equipment.setEquipmentConfig(this.createEquipmentConfig(channel));
		FRTKDisplayAction action = new FRTKDisplayAction(equipment,this);
		setAction(equipment, action);
		action.start();
	}

	/**
	 * Depends on doStartEquipment having registered an FRTKDisplayAction for this equipment,
	 * because the cast assumes that type.
	 */
	@Override
	protected void doStopEquipment(Equipment equipment) {
		FRTKDisplayAction action = (FRTKDisplayAction) equipment.getEquipmentAction();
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

	/**
	 * A new LinkedHashMap is built on each call. Its single key, 1, matches defaultUse set in init
	 * and the setUse(1) given to every per-row parameter.
	 */
	@Override
	public Map<Integer, String> getUseMap() {
		Map<Integer, String> useMap = new LinkedHashMap<Integer, String>();
		useMap.put(1, "车道信息屏");
		return useMap;
	}

	/**
	 * Sets the inherited descriptive fields: equipmentType is 10 and defaultUse is 1.
	 * String.valueOf turns a null type name into the text "null", so the StringBuilder constructor
	 * is never passed null.
	 */
	protected void init() {
		name = DRIVER_NAME;
		alias = new StringBuilder(String.valueOf(getAlisTypeName("FRTC_EP01"))).append("车道屏控制卡驱动").toString();
		equipmentType = 10;
		defaultUse = 1;
		description = "用于显示出入或余位信息";
		supplier = "BRASAVO";
		version = "1.0.0";
		pcEquipment = false;
		channelEquipment = true;
		// parentDriverNames lists the six camera driver names this card can be attached under. The
		// serial-port parameter below picks which camera port it is wired to.
		String[] parentName = new String[6];
		parentName[0] = "brasavo_ice_ip_camera_driver";
		parentName[1] = "brasavo_qy_ip_camera_driver";
		parentName[2] = "brasavo_zhenshi_ip_camera_driver";
		parentName[3] = "wlyk_hikvision_ip_regplate_camera_driver";
		parentName[4] = "wlyk_uniview_ip_regplate_camera_driver";
		parentName[5] = "wlyk_qlmrg_ip_camera_driver";
		parentDriverNames = parentName;
	}

	/**
	 * Appends definitions to the caller's list in display order. Seven are always added, three
	 * more only when the deploy type is 1, and six for each of four rows, giving 31 or 34 entries.
	 */
	@Override
    protected void addParameterDefinitionList(
            List<EquipmentParameter> parameterList) {
        // setInputType(1) is always paired here with a list of select values. The RS485 address,
        // the time window, the volumes and the row text get neither, so no choice list is attached
        // to them.
        EquipmentParameter parameter = new EquipmentParameter();
        parameter.setParameterName("uatIndex");
        parameter.setParameterNameDes("连接相机串口端口");
        parameter.setParameterDefaultValue("0");
        parameter.setInputType(1);
        List<KeyValueEntry<String,String>> parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("0", "串口1"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("1", "串口2"));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterList.add(parameter);
        
        // The default, 4800, is one of the seven listed rates.
        parameter = new EquipmentParameter();
        parameter.setParameterName("baudRate");
        parameter.setParameterNameDes("屏卡串口波特率");
        parameter.setParameterDefaultValue("4800");
        parameter.setInputType(1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(7);
        parameterSelectValues.add(new KeyValueEntry<String,String>("2400", "2400"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("4800", "4800"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("9600", "9600"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("19200", "19200"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("38400", "38400"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("57600", "57600"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("115200", "115200"));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterList.add(parameter);
        
        // The description gives the range 0–255, with 255 meaning broadcast. This definition only
        // records the text and the default and does not check the range.
        parameter = new EquipmentParameter();
        parameter.setParameterName("RS485_ADDR");
        parameter.setParameterNameDes("RS485地址[0-255(广播)]");
        parameter.setParameterDefaultValue("255");
        parameterList.add(parameter);
        
        parameter = new EquipmentParameter();
        parameter.setParameterName("detect_heartBeat");
        parameter.setParameterNameDes("是否检测设备状态");
        parameter.setParameterDefaultValue("1");
        parameter.setInputType(1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("0", "不检测"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("1", "检测"));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterList.add(parameter);
        
        parameter = new EquipmentParameter();
        parameter.setParameterName("font_size");
        parameter.setParameterNameDes("字体大小");
        parameter.setParameterDefaultValue("16");
        parameter.setInputType(1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("16", "16"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("32", "32"));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterList.add(parameter);
        
        parameter = new EquipmentParameter();
        parameter.setParameterName("screen_width");
        parameter.setParameterNameDes("屏宽度");
        parameter.setParameterDefaultValue("64");
        parameter.setInputType(1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(3);
        parameterSelectValues.add(new KeyValueEntry<String,String>("64", "64"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("128", "128"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("192", "192"));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterList.add(parameter);

        // The config and the deploy type are both checked for null before the comparison with 1,
        // because that comparison would unbox a null wrapper and throw NullPointerException. The
        // service context is fetched again for each check.
        if (ServiceUtil.getServiceContext().getCarparkLocalConfig() != null
                && ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() != null
                && ServiceUtil.getServiceContext().getCarparkLocalConfig()
                                .getCarpark_deploy_type() == 1) {
            parameter = new EquipmentParameter();
            parameter.setParameterName("DAY_TIME_SET");
            parameter.setParameterNameDes("白天时段");
            // The default window has the form HH:mm:ss-HH:mm:ss. The two volume entries below
            // state a range of 0–100 in their descriptions and default to 50.
            parameter.setParameterDefaultValue("07:00:00-19:00:00");
            parameterList.add(parameter);
            
            parameter = new EquipmentParameter();
            parameter.setParameterName("DAY_TIME_VOLUME");
            parameter.setParameterNameDes("白天音量[0-100]");
            parameter.setParameterDefaultValue("50");
            parameterList.add(parameter);
            
            parameter = new EquipmentParameter();
            parameter.setParameterName("NIGHT_TIME_VOLUME");
            parameter.setParameterNameDes("夜间音量[0-100]");
            parameter.setParameterDefaultValue("50");
            parameterList.add(parameter);
        }
        // Offers 2 or 4 rows. The row loop below still defines settings for all four rows,
        // whatever this value is.
        parameter = new EquipmentParameter();
        parameter.setParameterName("display_count");
        parameter.setParameterNameDes("显示行数");
        parameter.setParameterDefaultValue("2");
        parameter.setInputType(1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("2", "2行屏"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("4", "4行屏"));
        parameter.setParameterSelectValues(parameterSelectValues);
        parameterList.add(parameter);
        
        // These four choice lists are built once, and the same instances go to every row. A change
        // to one list therefore changes the choices for all four rows.
        List<KeyValueEntry<String,String>> freeTypeValues  = new ArrayList<KeyValueEntry<String,String>>(2);
        freeTypeValues.add(new KeyValueEntry<String,String>("1", "广告信息"));
        freeTypeValues.add(new KeyValueEntry<String,String>("3", "时钟显示"));
        List<KeyValueEntry<String,String>> eacValues  = new ArrayList<KeyValueEntry<String,String>>(3);
        eacValues.add(new KeyValueEntry<String,String>("0", "立即退出"));
        eacValues.add(new KeyValueEntry<String,String>("1", "自左向右滚动退出"));
        eacValues.add(new KeyValueEntry<String,String>("2", "拉帘退出"));
        // Nineteen effects with codes 0 to 18 are added, against an initial capacity of 20.
        List<KeyValueEntry<String,String>> actionValues  = new ArrayList<KeyValueEntry<String,String>>(20);
        actionValues.add(new KeyValueEntry<String,String>("0", "立即显示"));
        actionValues.add(new KeyValueEntry<String,String>("1", "自右向左滚动"));
        actionValues.add(new KeyValueEntry<String,String>("2", "自动换行显示"));
        actionValues.add(new KeyValueEntry<String,String>("3", "向上滚动进入"));
        actionValues.add(new KeyValueEntry<String,String>("4", "分屏显示"));
        actionValues.add(new KeyValueEntry<String,String>("5", "右上飞入"));
        actionValues.add(new KeyValueEntry<String,String>("6", "左上飞入"));
        actionValues.add(new KeyValueEntry<String,String>("7", "右下飞入"));
        actionValues.add(new KeyValueEntry<String,String>("8", "左下飞入"));
        actionValues.add(new KeyValueEntry<String,String>("9", "右移进"));
        actionValues.add(new KeyValueEntry<String,String>("10", "右拉帘"));
        actionValues.add(new KeyValueEntry<String,String>("11", "单字自右向左飞入"));
        actionValues.add(new KeyValueEntry<String,String>("12", "单字自左向右飞入"));
        actionValues.add(new KeyValueEntry<String,String>("13", "字幕模式"));
        actionValues.add(new KeyValueEntry<String,String>("14", "镭射打字模式"));
        actionValues.add(new KeyValueEntry<String,String>("15", "叠加进入"));
        actionValues.add(new KeyValueEntry<String,String>("16", "中间溢出模式"));
        actionValues.add(new KeyValueEntry<String,String>("17", "拉窗模式"));
        actionValues.add(new KeyValueEntry<String,String>("18", "直角出现"));
        List<KeyValueEntry<String,String>> colorValues  = new ArrayList<KeyValueEntry<String,String>>(7);
        colorValues.add(new KeyValueEntry<String,String>("0", "红色"));
        colorValues.add(new KeyValueEntry<String,String>("1", "绿色"));
        colorValues.add(new KeyValueEntry<String,String>("2", "黄色"));
        colorValues.add(new KeyValueEntry<String,String>("3", "蓝色"));
        colorValues.add(new KeyValueEntry<String,String>("4", "紫色"));
        colorValues.add(new KeyValueEntry<String,String>("5", "水蓝"));
        colorValues.add(new KeyValueEntry<String,String>("6", "白色"));
        // 0--10 滚动速度
        List<KeyValueEntry<String,String>> speedValues = new ArrayList<KeyValueEntry<String,String>>(11);
        // Code 0 is labeled "默认" instead of its digit, and codes 1 to 10 are labeled with their
        // own numbers, giving 11 entries.
        for (int i = 0; i < 11; i++) {
            if (i == 0) {
                speedValues.add(new KeyValueEntry<String,String>(String.valueOf(i), "默认"));
            } else {
                speedValues.add(new KeyValueEntry<String,String>(String.valueOf(i), String.valueOf(i)));
            }
        }
        // Each of the four rows gets six parameters: idle type, idle text, color, entry action,
        // exit action and speed. All are given use 1 and named display_position_<row>_..., so the
        // row number can be read from the key.
        for (int i = 1; i <= 4; i++) {
            parameter = new EquipmentParameter();
            parameter.setParameterName("display_position_" + i
                    + "_free_type");
            parameter.setParameterNameDes("第" + i + "行空闲显示类型");
            parameter.setParameterDefaultValue("1");
            parameter.setInputType(1);
            parameter.setParameterSelectValues(freeTypeValues);
            parameter.setUse(1);
            parameterList.add(parameter);

            // The parent key ties this text to the same row's idle-type setting. The trailing 1 is
            // joined by string concatenation, not added, so for i = 2 the name is
            // "display_position_2_free_type1".
            parameter = new EquipmentParameter();
            parameter.setParentParameterKey("display_position_" + i
                    + "_free_type");
            parameter.setParameterName("display_position_" + i
                    + "_free_type" + 1);
            parameter.setParameterNameDes("第" + i + "行空闲显示内容");
            // Each row gets its own default idle text. Any i above 3 falls to the last branch,
            // which within this loop means only row 4.
            if (i == 1) {
                parameter.setParameterDefaultValue("减速慢行");
            } else if (i == 2) {
                parameter.setParameterDefaultValue("一车一杆");
            } else if (i == 3) {
                parameter.setParameterDefaultValue("注意安全");
            } else {
                parameter.setParameterDefaultValue("高清车牌识别系统");
            }
            parameter.setUse(1);
            parameterList.add(parameter);

            parameter = new EquipmentParameter();
            // Every row defaults to color code 0, the first entry in the shared color list.
            parameter.setParameterName("display_position_" + i + "_color");
            parameter.setParameterNameDes("第" + i + "行显示颜色");
            parameter.setParameterDefaultValue("0");
            parameter.setInputType(1);
            parameter.setParameterSelectValues(colorValues);
            parameter.setUse(1);
            parameterList.add(parameter);

            parameter = new EquipmentParameter();
            parameter.setParameterName("display_position_" + i + "_action");
            parameter.setParameterNameDes("第" + i + "行显示动作");
            // Entry action defaults to code 1. Exit action and speed both default to 0, and speed
            // 0 carries the "默认" label from the speed list.
            parameter.setParameterDefaultValue("1");
            parameter.setInputType(1);
            parameter.setParameterSelectValues(actionValues);
            parameter.setUse(1);
            parameterList.add(parameter);

            parameter = new EquipmentParameter();
            parameter.setParameterName("display_position_" + i + "_eac");
            parameter.setParameterNameDes("第" + i + "行退出动作");
            parameter.setParameterDefaultValue("0");
            parameter.setInputType(1);
            parameter.setParameterSelectValues(eacValues);
            parameter.setUse(1);
            parameterList.add(parameter);

            parameter = new EquipmentParameter();
            // Speed is the last of the six per-row parameters. A row's settings therefore sit
            // together in the list, and the next row's idle type follows directly after.
            parameter.setParameterName("display_position_" + i + "_speed");
            parameter.setParameterNameDes("第" + i + "行滚动速度");
            parameter.setParameterDefaultValue("0");
            parameter.setInputType(1);
            parameter.setParameterSelectValues(speedValues);
            parameter.setUse(1);
            parameterList.add(parameter);

        }
    }

}
