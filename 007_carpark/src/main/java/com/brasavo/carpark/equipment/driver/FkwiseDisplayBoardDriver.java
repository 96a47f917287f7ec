/*
 * Defines the equipment driver for a lane display board that shows entry/exit or remaining-space
 * text. It describes the board to the equipment framework through its name, type, uses and allowed
 * parent camera drivers. It also builds the list of configurable parameters an operator fills in.
 * When equipment is started, the driver converts the given config map, then creates, registers and
 * starts one FkwiseDisplayBoardAction for that equipment. Stopping fetches that same action back
 * from the equipment and stops it, so start must have run first. Much of the parameter list
 * depends on global service state read at the moment the list is built, namely the deploy type and
 * the space-type map.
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
 * Driver for one board per equipment. The board has no multi-channel support and is attached under
 * a camera driver from parentDriverNames rather than run on the PC.
 */
public class FkwiseDisplayBoardDriver extends AbstractEquipmentDriver {
    
    /**
     * Registry key of this driver; init copies it into name, so the two always agree.
     */
    public static final String DRIVER_NAME = "brasavo_fkwise_screen_driver";

    /**
     * Fills the inherited descriptive fields at construction, so they are set before any framework
     * call reads them.
     */
    public FkwiseDisplayBoardDriver(){
        this.init();
    }
    
    /**
     * The config is attached to the equipment before the action is built and started, so it is
     * already in place when the action starts. The action is registered through setAction before
     * start() so the equipment can hand it back when it is stopped.
     */
    @Override
    protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
        equipment.setEquipmentConfig(createEquipmentConfig(config));
        final FkwiseDisplayBoardAction da = new FkwiseDisplayBoardAction(equipment, this);
        this.setAction(equipment, da);
        da.start();
    }

    @Override
    protected void doStopEquipment(Equipment equipment) {
        // Relies on doStartEquipment having stored a FkwiseDisplayBoardAction; a null action
        // throws NullPointerException and an action of another class throws ClassCastException
        // here.
        final FkwiseDisplayBoardAction da = (FkwiseDisplayBoardAction) equipment.getEquipmentAction();
        da.stop();
    }

    @Override
    public String getEquipmentTypeName() {
        // Display name of the equipment type, a lane screen.
        return "车道屏";
    }

    @Override
    public boolean isSupportMultiChannel() {
        return false;
    }

    @Override
    public Map<Integer,String> getUseMap() {
        // LinkedHashMap keeps use 1 (lane information screen) before use 2 (remaining-space
        // screen). These keys are the values passed to setUse for the per-row parameters below.
        Map<Integer,String> m = new LinkedHashMap<Integer, String>();
        m.put(1, "车道信息屏");
        m.put(2, "余位信息屏");
        return m;
    }

    /**
     * Sets the descriptive fields inherited from AbstractEquipmentDriver. equipmentType 10 and
     * defaultUse 1 select this board's type code and the lane-information use from getUseMap by
     * default.
     */
    protected void init() {
        this.name=DRIVER_NAME;
        this.alias =getAlisTypeName("FKZH_EP01") + "车道屏控制卡驱动";
        this.equipmentType=10;
        this.defaultUse=1;
        this.description="用于显示出入或余位信息";
        this.supplier="BRASAVO";
        this.version = "1.0.0";
       
        // Marks the board as a channel device rather than PC-side equipment. This matches the
        // parent list below, which names only camera drivers.
        this.pcEquipment = false;
        this.channelEquipment = true;
       
        // Only equipment run by one of these camera drivers may act as parent of this board. The
        // first parameter below selects which of the camera's serial ports the board is wired to.
        this.parentDriverNames = new String[] { "brasavo_ice_ip_camera_driver",
        		"brasavo_qy_ip_camera_driver",
        		"brasavo_zhenshi_ip_camera_driver",
        		"wlyk_hikvision_ip_regplate_camera_driver",
        		"wlyk_uniview_ip_regplate_camera_driver",
        		"wlyk_qlmrg_ip_camera_driver"};
    }
    
    @Override
    protected void addParameterDefinitionList(List<EquipmentParameter> parameterList) {
        // Input type 1 is used throughout for parameters that offer a fixed list of select values;
        // free-text parameters leave it unset.
        EquipmentParameter p = new EquipmentParameter();
        p.setParameterName("uatIndex");
        p.setParameterNameDes("连接相机串口端口");
        p.setParameterDefaultValue("0");
        p.setInputType((byte)1);
        List<KeyValueEntry<String,String>> parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("0","串口1"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("1","串口2"));
        p.setParameterSelectValues( parameterSelectValues);
        parameterList.add(p);
        
        p = new EquipmentParameter();
        p.setParameterName("RS485_ADDR");
        p.setParameterNameDes("RS485地址");
        p.setParameterDefaultValue("100");
        parameterList.add(p);
        // Each link of the chain is null-checked, so before the service context or local config
        // exists the three day/night parameters are just left out instead of failing. They are
        // added only when the deploy type equals 1, so the parameter list differs between deploy
        // types.
        if (ServiceUtil.getServiceContext() != null
        		&& ServiceUtil.getServiceContext().getCarparkLocalConfig() != null
        		&& ServiceUtil.getServiceContext().getCarparkLocalConfig()
        				.getCarpark_deploy_type() != null
        		&& ServiceUtil.getServiceContext().getCarparkLocalConfig()
        				.getCarpark_deploy_type().intValue() ==1){
        	p = new EquipmentParameter();
            // Default window is written as start-end times, HH:mm:ss-HH:mm:ss.
            p.setParameterName("DAY_TIME_SET");
            p.setParameterNameDes("白天时段");
            p.setParameterDefaultValue("07:00:00-19:00:00");
            parameterList.add(p);
            
            p = new EquipmentParameter();
            p.setParameterName("DAY_TIME_VOLUME");
            // Both volume defaults sit in the middle of the 0 to 100 range named in the label.
            p.setParameterNameDes("白天音量[0-100]");
            p.setParameterDefaultValue("50");
            parameterList.add(p);
            
            p = new EquipmentParameter();
            p.setParameterName("NIGHT_TIME_VOLUME");
            p.setParameterNameDes("夜间音量[0-100]");
            p.setParameterDefaultValue("50");
            parameterList.add(p);
        }


        
         p = new EquipmentParameter();
        p.setParameterName("protocol_version");
        p.setParameterNameDes("协议版本");
        p.setParameterDefaultValue("1");
        p.setInputType((byte)1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("1","版本1"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("2","版本2"));
        p.setParameterSelectValues( parameterSelectValues);
        parameterList.add(p);
        
        
         p = new EquipmentParameter();
        p.setParameterName("display_tyle");
        p.setParameterNameDes("屏的样式");
        p.setParameterDefaultValue("0");
        p.setInputType((byte)1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("0","横向屏"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("1","竖向屏"));
        p.setParameterSelectValues( parameterSelectValues);
        parameterList.add(p);
        
        
         p = new EquipmentParameter();
        p.setParameterName("screen_modex");
        p.setParameterNameDes("屏的类型");
        p.setParameterDefaultValue("0");
        p.setInputType((byte)1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("0","双色屏"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("1","全彩屏"));
        p.setParameterSelectValues( parameterSelectValues);
        parameterList.add(p);
        
        
         p = new EquipmentParameter();
        p.setParameterName("trafficLights");
        p.setParameterNameDes("红绿灯");
        p.setParameterDefaultValue("0");
        p.setInputType((byte)1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("0","关闭"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("1","启用"));
        p.setParameterSelectValues( parameterSelectValues);
        parameterList.add(p);
        
         p = new EquipmentParameter();
        // Only 2 or 4 rows can be chosen, yet the loop below always defines parameters for all
        // four rows whatever this value is.
        p.setParameterName("display_count");
        p.setParameterNameDes("屏的数量");
        p.setParameterDefaultValue("2");
        p.setInputType((byte)1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("2","2行屏"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("4","4行屏"));
        p.setParameterSelectValues( parameterSelectValues);
        parameterList.add(p);
        
        
         p = new EquipmentParameter();
        // Option 2 (static code) pairs with qrcode_content below, which defaults to empty text.
        p.setParameterName("display_qrcode");
        p.setParameterNameDes("通道二维码");
        p.setParameterDefaultValue("0");
        p.setInputType((byte)1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("0","不显示"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("1","显示动态二维码"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("2","显示静态二维码"));
        p.setParameterSelectValues( parameterSelectValues);
        parameterList.add(p);
        
        
         p = new EquipmentParameter();
        p.setParameterName("qrcode_content");
        p.setParameterNameDes("静态二维码内容");
        p.setParameterDefaultValue("");
        parameterList.add(p);

        
         p = new EquipmentParameter();
        p.setParameterName("voice_type");
        p.setParameterNameDes("语音模块");
        p.setParameterDefaultValue("0");
        p.setInputType((byte)1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("0","静态语音"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("1","TTS语音"));
        p.setParameterSelectValues( parameterSelectValues);
        parameterList.add(p);

        
         p = new EquipmentParameter();
        p.setParameterName("support_heartbeat");
        p.setParameterNameDes("状态检测");
        p.setParameterDefaultValue("1");
        p.setInputType((byte)1);
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(2);
        parameterSelectValues.add(new KeyValueEntry<String,String>("0","不支持"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("1","支持"));
        p.setParameterSelectValues( parameterSelectValues);
        parameterList.add(p);
        
         p = new EquipmentParameter();
        p.setParameterName("show_time_line");
        p.setParameterNameDes("时间显示");
        p.setParameterDefaultValue("1");
        p.setInputType((byte)1);
        // Five options are added: 0 hides the time and 1 to 4 pick the row that shows it.
        parameterSelectValues = new ArrayList<KeyValueEntry<String,String>>(4);
        parameterSelectValues.add(new KeyValueEntry<String,String>("0","不显示"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("1","第一行"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("2","第二行"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("3","第三行"));
        parameterSelectValues.add(new KeyValueEntry<String,String>("4","第四行"));
        p.setParameterSelectValues( parameterSelectValues);
        parameterList.add(p);
        
        
        // These three option lists are shared by reference across every row parameter built in the
        // loop. Changing one list later changes the choices of all rows at once.
        List<KeyValueEntry<String,String>> typeSelectValues = new ArrayList<>(2);
        typeSelectValues.add(new KeyValueEntry<String,String>("1","广告信息"));
        typeSelectValues.add(new KeyValueEntry<String,String>("2","余位信息"));
        
        // Entry "0" (total remaining spaces) is always present, even when no space types are
        // known.
        List<KeyValueEntry<String,String>> freeSpaceSelectValues = new LinkedList<>();
        freeSpaceSelectValues.add(new KeyValueEntry<String,String>("0","总余位"));
        
        Map<String,String> vmap  = null; 
        // The space-type map is read once, when the list is built; types added to the cache later
        // appear only the next time parameters are built.
        if(ServiceUtil.getServiceContext() != null && ServiceUtil.getServiceContext().getDBConfigCache()!= null){
        	vmap= ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
        }
        // Each space type yields two options. For example, a map entry "2" -> "VIP" gives "2" ->
        // "VIP余位" and "rs-2" -> "VIP余位(不含嵌套场区)", the second one counting spaces without nested
        // areas. Options follow the map's iteration order.
        if(vmap!=null && !vmap.isEmpty()){
        	for(Map.Entry<String, String> e : vmap.entrySet()) {
	        	freeSpaceSelectValues.add(new KeyValueEntry<String,String>(e.getKey(),e.getValue()+"余位"));
	        	freeSpaceSelectValues.add(new KeyValueEntry<String,String>("rs-"+e.getKey(),e.getValue()+"余位(不含嵌套场区)"));
	        }
        }

        
        // Colour codes 1 to 8 run red, green, yellow, orange, cyan, blue, purple and white.
        List<KeyValueEntry<String,String>> colorSelectValues = new ArrayList<>(3);
        colorSelectValues.add(new KeyValueEntry<String,String>("1","红色"));
        colorSelectValues.add(new KeyValueEntry<String,String>("2","绿色"));
        colorSelectValues.add(new KeyValueEntry<String,String>("3","黄色"));
        colorSelectValues.add(new KeyValueEntry<String,String>("4","橙色"));
        colorSelectValues.add(new KeyValueEntry<String,String>("5","青色"));
        colorSelectValues.add(new KeyValueEntry<String,String>("6","蓝色"));
        colorSelectValues.add(new KeyValueEntry<String,String>("7","紫色"));
        colorSelectValues.add(new KeyValueEntry<String,String>("8","白色"));
        
        // Each of rows 1 to 4 gets ten parameters, forty in all. Five are tagged use 1 for the
        // lane-information screen and five are tagged use 2 for the remaining-space screen. Within
        // each set, a type selector is the parent and child keys are its name plus the option key:
        // suffix "1" holds fixed text and suffix "2" holds the space type and prefix.
        for(int i = 1;i<=4;i++){
        	
        	// 空闲显示
        	
        	p = new EquipmentParameter();
	        p.setParameterName("display_position_"+i+"_free_type");
	        p.setParameterNameDes("第"+i+"行空闲显示类型");
	        p.setParameterDefaultValue("1");
	        p.setInputType((byte)1);
	        p.setParameterSelectValues( typeSelectValues);
	        p.setUse(1);
	        parameterList.add(p);
	        
	        p = new EquipmentParameter();
	        // Child of the idle-type selector; the trailing "1" matches the "1" (advertising text)
	        // option of typeSelectValues.
	        p.setParentParameterKey("display_position_"+i+"_free_type");
	        p.setParameterName("display_position_"+i+"_free_type"+"1");
	        p.setParameterNameDes("第"+i+"行空闲显示内容");
	        // Rows 1 to 3 default to short safety slogans and row 4 to a system caption; the use-2
	        // set below repeats the same defaults.
	        if(i==1){
	        	p.setParameterDefaultValue("减速慢行");
	        }else if (i==2){
	        	p.setParameterDefaultValue("一车一杆");
	        }else if (i==3){
	        	p.setParameterDefaultValue("注意安全");
	        }else{
	        	p.setParameterDefaultValue("高清车牌识别系统");
	        }
	        p.setUse(1);
	        parameterList.add(p);
	        
	        
	        p = new EquipmentParameter();
	        // The trailing "2" matches the "2" option of typeSelectValues. Its default "0" picks
	        // the total-remaining entry, which is always present in freeSpaceSelectValues.
	        p.setParentParameterKey("display_position_"+i+"_free_type");
	        p.setParameterName("display_position_"+i+"_free_type"+"2");
	        p.setParameterNameDes("第"+i+"行空闲显示余位类型");
	        p.setInputType((byte)1);
	        p.setParameterSelectValues( freeSpaceSelectValues);
	        p.setParameterDefaultValue("0");
	        p.setUse(1);
	        parameterList.add(p);
	        
	        p = new EquipmentParameter();
	        p.setParentParameterKey("display_position_"+i+"_free_type");
	        // Text shown before the remaining count. The "_prefix" suffix keeps its key distinct
	        // from the type key it extends.
	        p.setParameterName("display_position_"+i+"_free_type"+"2_prefix");
	        p.setParameterNameDes("第"+i+"行空闲显示余位前缀");
	        p.setParameterDefaultValue("余位");
	        p.setUse(1);
	        parameterList.add(p);
	        
	        
	        p = new EquipmentParameter();
	        p.setParameterName("display_position_"+i+"_color");
	        p.setParameterNameDes("第"+i+"行显示颜色");
	        // Default colours by row: 1 red, 2 green, 3 yellow and 4 red again.
	        if(i==1){
	        	p.setParameterDefaultValue("1");
	        }else if (i==2){
	        	p.setParameterDefaultValue("2");
	        }else if (i==3){
	        	p.setParameterDefaultValue("3");
	        }else{
	        	p.setParameterDefaultValue("1");
	        }
	        p.setInputType((byte)1);
	        p.setParameterSelectValues( colorSelectValues);
	        p.setUse(1);
	        parameterList.add(p);
	        
	        
	        p = new EquipmentParameter();
	        // Same role as the idle type but for use 2; its default "2" makes the remaining-space
	        // screen show counts unless changed.
	        p.setParameterName("display_position_"+i+"_type");
	        p.setParameterNameDes("第"+i+"行显示类型");
	        p.setParameterDefaultValue("2");
	        p.setInputType((byte)1);
	        p.setParameterSelectValues( typeSelectValues);
	        p.setUse(2);
	        parameterList.add(p);
	        
	        p = new EquipmentParameter();
	        p.setParentParameterKey("display_position_"+i+"_type");
	        p.setParameterName("display_position_"+i+"_type"+"1");
	        p.setParameterNameDes("第"+i+"行显示内容");
	        if(i==1){
	        	p.setParameterDefaultValue("减速慢行");
	        }else if (i==2){
	        	p.setParameterDefaultValue("一车一杆");
	        }else if (i==3){
	        	p.setParameterDefaultValue("注意安全");
	        }else{
	        	p.setParameterDefaultValue("高清车牌识别系统");
	        }
	        p.setUse(2);
	        parameterList.add(p);
	        
	        p = new EquipmentParameter();
	        p.setParentParameterKey("display_position_"+i+"_type");
	        p.setParameterName("display_position_"+i+"_type"+"2");
	        p.setParameterNameDes("第"+i+"行显示余位类型");
	        p.setInputType((byte)1);
	        p.setParameterSelectValues( freeSpaceSelectValues);
	        p.setParameterDefaultValue("0");
	        p.setUse(2);
	        parameterList.add(p);
	        
	        p = new EquipmentParameter();
	        p.setParentParameterKey("display_position_"+i+"_type");
	        p.setParameterName("display_position_"+i+"_type"+"2_prefix");
	        p.setParameterNameDes("第"+i+"行显示余位前缀");
	        p.setParameterDefaultValue("余位");
	        p.setUse(2);
	        parameterList.add(p);
	   
	        p = new EquipmentParameter();
	        // The "_color1" suffix keeps this use-2 colour key apart from
	        // "display_position_i_color" used by the use-1 set, so both uses can hold their own
	        // colour for the same row.
	        p.setParameterName("display_position_"+i+"_color1");
	        p.setParameterNameDes("第"+i+"行显示颜色");
	        if(i==1){
	        	p.setParameterDefaultValue("1");
	        }else if (i==2){
	        	p.setParameterDefaultValue("2");
	        }else if (i==3){
	        	p.setParameterDefaultValue("3");
	        }else{
	        	p.setParameterDefaultValue("1");
	        }
	        p.setInputType((byte)1);
	        p.setParameterSelectValues( colorSelectValues);
	        p.setUse(2);
	        parameterList.add(p);
	        
        }
    }

}
