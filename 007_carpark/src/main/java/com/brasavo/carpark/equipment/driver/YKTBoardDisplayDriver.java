/*
 * Describes a lane display board driver to the equipment framework and defines the parameters that
 * configure it. The constructor fills in the driver's metadata, and getUseMap offers two uses,
 * each tagged on its parameters through setUse. Starting a unit stores the converted config on the
 * equipment and then creates, registers and starts a YKTBoardDisplayAction. Stopping reads that
 * action back and stops it. addParameterDefinitionList builds the configuration form: serial
 * settings, optional day and night volume settings, and twelve entries for each of four display
 * rows.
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
 * 车道屏控制卡驱动，用于显示出入或余位信息
 */
public class YKTBoardDisplayDriver extends AbstractEquipmentDriver {

    /**
     * Copied into name by init, so it is the identifier this driver is registered under.
     */
    public final static String DRIVER_NAME = "brasavo_ykt_board_screen_driver";

    /**
     * Calls init so every metadata field is filled in before the framework queries the instance.
     */
    public YKTBoardDisplayDriver() {
        init();
    }

    /**
     * defaultUse 1 matches the first key returned by getUseMap. parentDriverNames holds six driver
     * names as plain strings, so a misspelled name is not caught here.
     */
    protected void init() {
        this.name = DRIVER_NAME;
        // The alias is whatever getAlisTypeName returns for "YN_EP01", followed by a fixed suffix.
        this.alias = getAlisTypeName("YN_EP01") + "车道屏控制卡驱动";
        this.equipmentType = 10;
        this.defaultUse = 1;
        this.description = "用于显示出入或余位信息";
        this.supplier = "BRASAVO";
        this.version = "1.0.0";
        this.pcEquipment = false;
        this.channelEquipment = true;
        parentDriverNames = new String[]{"brasavo_ice_ip_camera_driver","brasavo_qy_ip_camera_driver",
                "brasavo_zhenshi_ip_camera_driver","wlyk_hikvision_ip_regplate_camera_driver",
                "wlyk_uniview_ip_regplate_camera_driver","wlyk_qlmrg_ip_camera_driver"};
    }
    @Override
    public Map<Integer,String> getUseMap() {
        // LinkedHashMap keeps insertion order, so use 1 is listed before use 2. These keys are the
        // values later passed to setUse on each parameter.
        Map<Integer,String> useMap = new LinkedHashMap<>();
        useMap.put(1,"车道信息屏");
        useMap.put(2,"余位信息屏");
        return useMap;
    }

    @Override
    public String getEquipmentTypeName() {
        return "车道屏";
    }

    @Override
    protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
        // The config is converted and attached before the action is built, so the action's
        // constructor can already see it.
        equipment.setEquipmentConfig(createEquipmentConfig(config));
        YKTBoardDisplayAction action = new YKTBoardDisplayAction(equipment,this);
        // Registration comes before start, and doStopEquipment depends on finding this action on
        // the equipment.
        setAction(equipment, action);
        action.start();
    }

    @Override
    protected void doStopEquipment(Equipment equipment) {
        // The cast assumes doStartEquipment ran for this equipment and stored a
        // YKTBoardDisplayAction.
        YKTBoardDisplayAction action = (YKTBoardDisplayAction)equipment.getEquipmentAction();
        action.stop();
    }

    @Override
    public boolean isSupportMultiChannel() {
        // One unit drives a single channel only.
        return false;
    }

    /**
     * 将驱动的参数添加进列表中
     */
    @Override
    protected void addParameterDefinitionList(List<EquipmentParameter> parameterList) {
            // Parameters are appended in display order: uatIndex, RS485_ADDR, three optional time
            // and volume entries, display_count, then twelve per row for rows 1 to 4. That gives
            // 51 entries, or 54 when deploy type is 1.
            EquipmentParameter p = new EquipmentParameter();
            p.setParameterName("uatIndex");
            p.setParameterNameDes("连接相机串口端口");
            p.setParameterDefaultValue("0");
            p.setInputType(1);
            // Input type 1 is always paired with a select list here. The stored value is the entry
            // key, so "0" for the first serial port.
            List<KeyValueEntry<String,String>> parameterSelectValues = new ArrayList<>(2);
            parameterSelectValues.add(new KeyValueEntry<>("0","串口1"));
            parameterSelectValues.add(new KeyValueEntry<>("1","串口2"));
            p.setParameterSelectValues(parameterSelectValues);
            parameterList.add(p);

            p = new EquipmentParameter();
            p.setParameterName("RS485_ADDR");
            p.setParameterNameDes("RS485地址");
            p.setParameterDefaultValue("1");
            parameterList.add(p);

            // Each step of the chain is null-checked, and the deploy type is only compared with 1
            // once it is non-null. If any step is null, the three entries are simply left out.
            if(ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getCarparkLocalConfig() != null
                    && ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() != null
                    && ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() == 1){
                p = new EquipmentParameter();
                p.setParameterName("DAY_TIME_SET");
                p.setParameterNameDes("白天时段");
                // Holds the daytime window as start-end, each part in HH:mm:ss form.
                p.setParameterDefaultValue("07:00:00-19:00:00");
                parameterList.add(p);

                p = new EquipmentParameter();
                p.setParameterName("DAY_TIME_VOLUME");
                p.setParameterNameDes("白天音量[0-100]");
                p.setParameterDefaultValue("50");
                parameterList.add(p);

                p = new EquipmentParameter();
                p.setParameterName("NIGHT_TIME_VOLUME");
                p.setParameterNameDes("夜间音量[0-100]");
                p.setParameterDefaultValue("50");
                parameterList.add(p);
            }
            // Only 2 or 4 can be picked, but the loop below always defines all four rows whatever
            // is chosen.
            p = new EquipmentParameter();
            p.setParameterName("display_count");
            p.setParameterNameDes("屏的数量");
            p.setParameterDefaultValue("2");
            p.setInputType(1);
            parameterSelectValues = new ArrayList<>(2);
            parameterSelectValues.add(new KeyValueEntry("2","2行屏"));
            parameterSelectValues.add(new KeyValueEntry("4","4行屏"));
            p.setParameterSelectValues(parameterSelectValues);
            parameterList.add(p);


            // A single list is shared by every row's free_type and type parameters. Keys 0, 1 and
            // 2 line up with the child parameters suffixed 0, 1 and 2, and key 3 has no child
            // parameter.
            List<KeyValueEntry<String, String>> displayTypeValues;
            displayTypeValues = new ArrayList<>(4);
            displayTypeValues.add(new KeyValueEntry("0", "广告信息+时间"));
            displayTypeValues.add(new KeyValueEntry("1", "广告信息"));
            displayTypeValues.add(new KeyValueEntry("2", "余位信息"));
            displayTypeValues.add(new KeyValueEntry("3", "系统时间"));

            // "0" is always the first entry. Each space type then adds two keys: a space type map
            // of {"1": "A"} adds "1" and "rs-1". Their order follows the map's iteration order.
            List<KeyValueEntry<String, String>> remainValues = new LinkedList<>();
            remainValues.add(new KeyValueEntry("0", "总余位"));
            // If the context or its cache is missing, only the total entry is offered.
            if(ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getDBConfigCache() != null){
                Map<String,String> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
                if(vmap != null && !vmap.isEmpty()){
                    for(Map.Entry<String, String> e : vmap.entrySet()){
                        remainValues.add(new KeyValueEntry<>(e.getKey(), e.getValue() + "余位"));
                        remainValues.add(new KeyValueEntry<>("rs-"+e.getKey(), e.getValue() + "余位(不含嵌套场区)"));
                    }
                }
            }
            //颜色选择供客户选择
            List<KeyValueEntry<String, String>> colorValues = new ArrayList<KeyValueEntry<String, String>>(7);
            // The keys are stored as colour codes in the order shown, and the list gets only four
            // entries despite its capacity of 7.
            colorValues.add(new KeyValueEntry("5", "红色"));
            colorValues.add(new KeyValueEntry("0", "绿色"));
            colorValues.add(new KeyValueEntry("4", "黄色"));
            colorValues.add(new KeyValueEntry("3", "蓝色"));


            // Each row i produces six use-1 parameters, followed by six use-2 parameters.
            for(int i=1; i<=4; i++){
                 p = new EquipmentParameter();
                p.setParameterName("display_position_"+i+"_free_type");
                 p.setParameterNameDes("第"+i+"行空闲显示类型");
                 // By default row 1 shows content type 0 and the other rows show type 1.
                 if(i == 1){
                     p.setParameterDefaultValue("0");
                 }else {
                     p.setParameterDefaultValue("1");
                 }

                p.setInputType(1);
                p.setParameterSelectValues(displayTypeValues);
                 p.setUse(1);
                 parameterList.add(p);

                p = new EquipmentParameter();
                // The parent key ties this child to its row's type selector.
                p.setParentParameterKey("display_position_"+i+"_free_type");
                // The string concatenation gives names such as "display_position_1_free_type0" for
                // i = 1.
                p.setParameterName("display_position_"+i+"_free_type"+0);
                p.setParameterNameDes("第"+i+"行空闲显示内容");
                if(i == 1){
                    p.setParameterDefaultValue("减速慢行");
                }else  if(i == 2){
                    p.setParameterDefaultValue("一车一杆");
                }else  if(i == 3){
                    p.setParameterDefaultValue("注意安全");
                }else{
                    p.setParameterDefaultValue("高清车牌识别系统");
                }
                // Use 1 places this field on the lane information screen form.
                p.setUse(1);
                parameterList.add(p);

                p = new EquipmentParameter();
                // Child 1 uses the same defaults as child 0 but gets its own name, so each can
                // hold different text.
                p.setParentParameterKey("display_position_"+i+"_free_type");
                p.setParameterName("display_position_"+i+"_free_type"+1);
                p.setParameterNameDes("第"+i+"行空闲显示内容");
                if(i == 1){
                    p.setParameterDefaultValue("减速慢行");
                }else  if(i == 2){
                    p.setParameterDefaultValue("一车一杆");
                }else  if(i == 3){
                    p.setParameterDefaultValue("注意安全");
                }else{
                    p.setParameterDefaultValue("高清车牌识别系统");
                }
                p.setUse(1);
                parameterList.add(p);

                p = new EquipmentParameter();
                p.setParentParameterKey("display_position_"+i+"_free_type");
                p.setParameterName("display_position_"+i+"_free_type"+2);
                p.setParameterNameDes("第"+i+"行空闲显示余位类型");
                p.setInputType(1);
                // The same remainValues list is shared by all eight remaining-space selectors.
                p.setParameterSelectValues(remainValues);
                p.setParameterDefaultValue("0");
                p.setUse(1);
                parameterList.add(p);

                p = new EquipmentParameter();
                p.setParentParameterKey("display_position_"+i+"_free_type");
                // Concatenation runs left to right on a String, so 2 is appended as text, giving
                // "display_position_1_free_type2_prefix".
                p.setParameterName("display_position_"+i+"_free_type"+2 + "_prefix");
                p.setParameterNameDes("第"+i+"行空闲显示余位前缀");
                p.setParameterDefaultValue("余位");
                p.setUse(1);
                parameterList.add(p);

                 p = new EquipmentParameter();
                 p.setParameterName("display_position_"+i+"_color");
                 p.setParameterNameDes("第"+i+"行显示颜色");
                // The default colour keys alternate by row: 0, 5, 0, 5.
                if(i == 1){
                    p.setParameterDefaultValue("0");
                }else if(i == 2){
                    p.setParameterDefaultValue("5");
                }else if(i == 3){
                    p.setParameterDefaultValue("0");
                }else{
                    p.setParameterDefaultValue("5");
                }

                 p.setInputType(1);
                 p.setParameterSelectValues(colorValues);
                 p.setUse(1);
                 parameterList.add(p);

                 //余位信息屏
                p = new EquipmentParameter();
                // This starts the use-2 block. Every row defaults to type "2", and only the name
                // segment "_type" separates it from the use-1 "_free_type" keys.
                p.setParameterName("display_position_"+i+"_type");
                p.setParameterNameDes("第"+i+"行显示类型");
                p.setParameterDefaultValue("2");
                p.setInputType(1);
                p.setParameterSelectValues(displayTypeValues);
                p.setUse(2);
                parameterList.add(p);

                p = new EquipmentParameter();
                p.setParentParameterKey("display_position_"+i+"_type");
                // This uses the same suffix pattern as the use-1 children, so
                // "display_position_2_type0" holds row 2's text.
                p.setParameterName("display_position_"+i+"_type"+0);
                p.setParameterNameDes("第"+i+"行显示内容");
                if(i == 1){
                    p.setParameterDefaultValue("减速慢行");
                }else  if(i == 2){
                    p.setParameterDefaultValue("一车一杆");
                }else  if(i == 3){
                    p.setParameterDefaultValue("注意安全");
                }else{
                    p.setParameterDefaultValue("高清车牌识别系统");
                }
                p.setUse(2);
                parameterList.add(p);

                p = new EquipmentParameter();
                p.setParentParameterKey("display_position_"+i+"_type");
                p.setParameterName("display_position_"+i+"_type"+1);
                p.setParameterNameDes("第"+i+"行显示内容");
                if(i == 1){
                    p.setParameterDefaultValue("减速慢行");
                }else  if(i == 2){
                    p.setParameterDefaultValue("一车一杆");
                }else  if(i == 3){
                    p.setParameterDefaultValue("注意安全");
                }else{
                    p.setParameterDefaultValue("高清车牌识别系统");
                }
                p.setUse(2);
                parameterList.add(p);

                p = new EquipmentParameter();
                p.setParentParameterKey("display_position_"+i+"_type");
                // Suffix 2 pairs with display type key "2", so this selector only matters when the
                // row shows remaining spaces.
                p.setParameterName("display_position_"+i+"_type"+2);
                p.setParameterNameDes("第"+i+"行显示余位类型");
                p.setInputType(1);
                p.setParameterSelectValues(remainValues);
                p.setParameterDefaultValue("0");
                p.setUse(2);
                parameterList.add(p);

                p = new EquipmentParameter();
                p.setParentParameterKey("display_position_"+i+"_type");
                p.setParameterName("display_position_"+i+"_type"+2 + "_prefix");
                p.setParameterNameDes("第"+i+"行显示余位前缀");
                p.setParameterDefaultValue("余位");
                p.setUse(2);
                parameterList.add(p);

                p = new EquipmentParameter();
                // The "_color1" name keeps this separate from the use-1 "_color" key for the same
                // row.
                p.setParameterName("display_position_"+i+"_color1");
                p.setParameterNameDes("第"+i+"行显示颜色");
                if(i == 1){
                    p.setParameterDefaultValue("0");
                }else if(i == 2){
                    p.setParameterDefaultValue("5");
                }else if(i == 3){
                    p.setParameterDefaultValue("0");
                }else{
                    p.setParameterDefaultValue("5");
                }

                p.setInputType(1);
                p.setParameterSelectValues(colorValues);
                p.setUse(2);
                parameterList.add(p);
            }
    }
}
