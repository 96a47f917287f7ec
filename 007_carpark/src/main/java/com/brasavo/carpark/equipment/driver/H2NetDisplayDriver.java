/*
 * Registers the driver for a network-connected lane display controller and describes its settings.
 * The constructor fills in fixed metadata through init, and getUseMap offers two uses: 1 for a
 * lane information screen and 2 for a free-space screen. Starting a device builds its config from
 * the supplied map, then creates, registers and starts an H2NetDisplayAction, which stopping later
 * casts back and stops. addParameterDefinitionList builds the configuration form: connection,
 * protocol and QR code settings, day and night volume only for deploy type 1, remote-control
 * handling, line count, and for each of four lines an idle group for use 1 and an active group for
 * use 2.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class H2NetDisplayDriver extends AbstractEquipmentDriver {

    public static final String DRIVER_NAME = "brasavo_hm_h2dp70x_net_screen_driver";

    public H2NetDisplayDriver() {
        // init is called from the constructor, so a subclass that overrides it runs before that
        // subclass's own field initializers.
        init();
    }

    protected void init() {
        this.name = DRIVER_NAME;
        this.alias = getAlisTypeName("HMH2-DP70X") + "车道屏控制卡【网口】驱动";
        this.parentDriverNames = null;
        this.equipmentType = 10;
        this.defaultUse = 1;
        this.description = "用于显示出入或余位信息";
        this.supplier = "ACME";
        this.version = "1.0.0";
        this.pcEquipment = false;
        this.channelEquipment = true;
    }

    @Override
    public Map<Integer, String> getUseMap() {
        // LinkedHashMap keeps insertion order, so use 1 is listed before use 2; these keys are the
        // values passed to setUse on the per-line parameters below.
        Map<Integer, String> m = new LinkedHashMap<Integer, String>();
        m.put(1, "车道信息屏");
        m.put(2, "余位信息屏");
        return m;
    }

    @Override
    protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
        // The order matters: the config is attached, the action is registered, and only then is it
        // started. doStopEquipment casts whatever getEquipmentAction returns, so a different
        // action type would throw ClassCastException and a null would throw NullPointerException.
        equipment.setEquipmentConfig(this.createEquipmentConfig(config));
        H2NetDisplayAction action = new H2NetDisplayAction(equipment, this);
        this.setAction(equipment, action);
        action.start();
    }

    @Override
    protected void doStopEquipment(Equipment equipment) {
        H2NetDisplayAction action = (H2NetDisplayAction) equipment.getEquipmentAction();
        action.stop();
    }

    @Override
    protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
        EquipmentParameter p = new EquipmentParameter();
        p.setParameterName("ip");
        p.setParameterNameDes("IP地址");
        // Marks the IP address as unique across devices.
        p.setUnique(true);
        pl.add(p);

        p = new EquipmentParameter();
        p.setParameterName("udp_port");
        p.setParameterNameDes("连接端口");
        // The concatenation only turns the number into the string "5000".
        p.setParameterDefaultValue(5000 + "");
        pl.add(p);

        p = new EquipmentParameter();
        p.setParameterName("protocol_type");
        p.setParameterNameDes("协议类型");
        p.setParameterDefaultValue("0");
        // Every parameter here that offers select values also sets input type 1, and each stored
        // value is the key of its KeyValueEntry, such as "0" or "1".
        p.setInputType(1);
        List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String, String>("0", "LED屏协议"));
        parameterSelectValues.add(new KeyValueEntry<String, String>("1", "LCD屏协议"));
        p.setParameterSelectValues(parameterSelectValues);
        pl.add(p);
        
        p = new EquipmentParameter();
        p.setParameterName("display_qrcode");
        p.setParameterNameDes("二维码显示");
        parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(3);
        parameterSelectValues.add(new KeyValueEntry<String, String>("0", "关闭"));
        parameterSelectValues.add(new KeyValueEntry<String, String>("1", "动态二维码"));
        parameterSelectValues.add(new KeyValueEntry<String, String>("2", "静态二维码"));
        p.setInputType(1);
        p.setParameterSelectValues(parameterSelectValues);
        p.setParameterDefaultValue("0");
        pl.add(p);

        p = new EquipmentParameter();
        p.setParameterName("qrcode_content");
        p.setParameterNameDes("静态二维码内容");
        p.setParameterDefaultValue("0");
        pl.add(p);
        // Each getter is called again at every step, and short-circuit evaluation stops at the
        // first null. The three time and volume parameters are added only when the deploy type is
        // exactly 1; otherwise they are absent from the list.
        if ((ServiceUtil.getServiceContext() != null) &&
            (ServiceUtil.getServiceContext().getCarparkLocalConfig() != null) &&
            (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() != null) &&
            (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1)) {
            p = new EquipmentParameter();
            p.setParameterName("DAY_TIME_SET");
            p.setParameterNameDes("白天时段");
            // The default is a start-end pair in HH:mm:ss form, split by a hyphen.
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
        
        p = new EquipmentParameter();
		p.setParameterName("controlbox_handtype");
		p.setParameterNameDes("当接收到遥控器开闸信号");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(3);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", "有弹框时当人工点击确认放行,无弹框时记录非法起杆"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "不考虑是否弹框(不处理弹框),全部记录非法起杆"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", "不做任何处理,丢弃信号"));
        p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);

        p = new EquipmentParameter();
        p.setParameterName("display_count");
        p.setParameterNameDes("屏的数量");
        p.setParameterDefaultValue("3");
        p.setInputType(1);
        // The capacity of 2 is only an initial size; the list grows to hold all three options.
        parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String, String>("2", "2行屏"));
        parameterSelectValues.add(new KeyValueEntry<String, String>("3", "3行屏"));
        parameterSelectValues.add(new KeyValueEntry<String, String>("4", "4行屏"));
        p.setParameterSelectValues(parameterSelectValues);
        pl.add(p);

        // One list instance is shared by all eight display-type parameters: "1" is fixed text and
        // "2" is free-space count.
        List<KeyValueEntry<String, String>> usageValues = new ArrayList<KeyValueEntry<String, String>>(4);
        usageValues.add(new KeyValueEntry<String, String>("1", "广告信息"));
        usageValues.add(new KeyValueEntry<String, String>("2", "余位信息"));

        // Starts with "0" for the total and gains two options per space type. For a map entry "5"
        // → "A", it adds "5" → "A余位" and "rs-5" → "A余位(不含嵌套场区)", in the map's iteration order.
        List<KeyValueEntry<String, String>> freeSpaceValues = new LinkedList<KeyValueEntry<String, String>>();
        freeSpaceValues.add(new KeyValueEntry<String, String>("0", "总余位"));

        // Without a service context or config cache, only the total option is offered.
        if ((ServiceUtil.getServiceContext() != null) && (ServiceUtil.getServiceContext().getDBConfigCache() != null)) {
            Map<String, String> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
            if ((vmap != null) && (!vmap.isEmpty())) {
                Iterator<Map.Entry<String, String>> it = vmap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> e = (Map.Entry<String, String>) it.next();
                    freeSpaceValues.add(new KeyValueEntry<String, String>((String) e.getKey(), (String) e.getValue() + "余位"));
                    freeSpaceValues.add(new KeyValueEntry<String, String>("rs-" + (String) e.getKey(), (String) e.getValue() + "余位(不含嵌套场区)"));
                }
            }
        }
        int i;
        // Parameters for all four lines are always created, whatever display_count is set to,
        // giving eight per line and 32 in total.
        for (i = 1; i <= 4; i++) {
            p = new EquipmentParameter();
            // The idle group is tagged with use 1, the lane screen. Its default type "1" shows
            // text.
            p.setParameterName("display_position_" + i + "_free_type");
            p.setParameterNameDes("第" + i + "行空闲显示类型");
            p.setParameterDefaultValue("1");
            p.setInputType(1);
            p.setParameterSelectValues(usageValues);
            p.setUse(1);
            pl.add(p);

            p = new EquipmentParameter();
            p.setParentParameterKey("display_position_" + i + "_free_type");
            // The left side is already a String, so "+ 1" appends the character and does no
            // arithmetic. For i=3 this gives "display_position_3_free_type1", and the next two are
            // "display_position_3_free_type2" and "display_position_3_free_type2_prefix".
            p.setParameterName("display_position_" + i + "_free_type" + 1);
            p.setParameterNameDes("第" + i + "行空闲显示内容");
            if (i == 1) {
                p.setParameterDefaultValue("减速慢行");
            } else if (i == 2) {
                p.setParameterDefaultValue("一车一杆");
            } else if (i == 3) {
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
            // Each child names its parent key, so the text field pairs with type "1" and the
            // space-type and prefix fields pair with type "2".
            p.setParameterSelectValues(freeSpaceValues);
            p.setParameterDefaultValue("0");
            p.setUse(1);
            pl.add(p);

            p = new EquipmentParameter();
            p.setParentParameterKey("display_position_" + i + "_free_type");
            p.setParameterName("display_position_" + i + "_free_type" + 2 + "_prefix");
            p.setParameterNameDes("第" + i + "行空闲显示余位前缀");
            p.setParameterDefaultValue("余位");
            p.setUse(1);
            pl.add(p);

            // The active group repeats the idle structure under "_type" with use 2, the free-space
            // screen. Its default type is "2", the space count.
            p = new EquipmentParameter();
            p.setParameterName("display_position_" + i + "_type");
            p.setParameterNameDes("第" + i + "行显示类型");
            p.setParameterDefaultValue("2");
            p.setInputType(1);
            p.setParameterSelectValues(usageValues);
            p.setUse(2);
            pl.add(p);

            p = new EquipmentParameter();
            p.setParentParameterKey("display_position_" + i + "_type");
            p.setParameterName("display_position_" + i + "_type" + 1);
            p.setParameterNameDes("第" + i + "行显示内容");
            if (i == 1) {
                p.setParameterDefaultValue("减速慢行");
            } else if (i == 2) {
                p.setParameterDefaultValue("一车一杆");
            } else if (i == 3) {
                p.setParameterDefaultValue("注意安全");
            } else {
                p.setParameterDefaultValue("车牌识别");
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
            p.setParameterName("display_position_" + i + "_type" + 2 + "_prefix");
            p.setParameterNameDes("第" + i + "行显示余位前缀");
            p.setParameterDefaultValue("余位");
            p.setUse(2);
            pl.add(p);
        }
    }

	@Override
	public String getEquipmentTypeName() {
		return "车道屏";
	}

	@Override
	public boolean isSupportMultiChannel() {
		// Each device of this driver handles a single channel.
		return false;
	}

}
