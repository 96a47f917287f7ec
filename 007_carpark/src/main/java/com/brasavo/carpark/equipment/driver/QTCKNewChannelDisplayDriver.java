/*
 * Defines the driver for a lane display card that hangs under a camera channel. It sets its fixed
 * metadata, builds the parameter definitions an operator fills in, and starts or stops one display
 * action per equipment. doStartEquipment attaches the built config, creates the action, registers
 * it with setAction and starts it. doStopEquipment reads that action back from the equipment, so
 * it relies on a start having run first. The per-row parameters come in two groups tagged by
 * setUse: 1 for the lane screen and 2 for the spare-space screen, matching the keys of getUseMap.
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

//车道屏控制卡驱动程序
public class QTCKNewChannelDisplayDriver extends AbstractEquipmentDriver {
	
	/**
	 * init assigns this constant to name, so every instance of the driver carries the same
	 * identifier.
	 */
	public final static String DRIVER_NAME = "brasavo_qtck_new_screen_driver";
	
	public QTCKNewChannelDisplayDriver() {
		// Metadata is filled in at construction, so the fields are set before any other method
		// runs; because init is protected, an overriding subclass version runs here instead.
		this.init();
	}
	
	protected void init() {
		this.name = DRIVER_NAME;
		this.alias = getAlisTypeName("QTCK-NEW-EP02")+"车道屏控制卡驱动";
		this.equipmentType = 10;
		defaultUse = 1;
		this.description = "用于显示出入或余位信息"; 
		this.supplier = "WLYK";
		this.version = "1.0.0";
		this.pcEquipment = false; //非电脑上的设备。
		this.channelEquipment = true;
		// This screen card can only be attached under one of these camera drivers. Each entry must
		// match that camera driver's DRIVER_NAME exactly, as brasavo_qy_ip_camera_driver does in
		// QYCameraDriver.
		parentDriverNames = new String[]{
				"brasavo_ice_ip_camera_driver",
				"brasavo_qy_ip_camera_driver",
				"brasavo_zhenshi_ip_camera_driver",
				"wlyk_hikvision_ip_regplate_camera_driver",
				"wlyk_uniview_ip_regplate_camera_driver",
				"wlyk_qlmrg_ip_camera_driver"
		};
	}
	
	/**
	 * 功能2个栏目。
	 */
	@Override
	public Map<Integer, String> getUseMap() {
		// A LinkedHashMap keeps insertion order, so lane screen (1) lists before spare-space
		// screen (2); these keys are the values passed to setUse in the per-row parameters.
		Map<Integer, String> m = new LinkedHashMap<>();
		m.put(1, "车道信息屏");
		m.put(2, "余位信息屏");
		return m;
	}

	@Override
	public String getEquipmentTypeName() {
		return "车道屏";
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		// The config is attached to the equipment before the action is constructed from that
		// equipment.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		QTCKNewhannelDisplayAction c = new QTCKNewhannelDisplayAction(equipment,this);
		this.setAction(equipment, c);
		c.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// The cast expects the action registered by doStartEquipment for this equipment.
		QTCKNewhannelDisplayAction action = (QTCKNewhannelDisplayAction)equipment.getEquipmentAction();
		action.stop();
	}

	@Override
	public boolean isSupportMultiChannel() {
		// Returns false, so one card serves a single channel.
		return false;
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		EquipmentParameter p = new EquipmentParameter();
		
		// The stored values are zero-based ("0", "1") while the labels read serial port 1 and 2.
		p.setParameterName("uatIndex");
		p.setParameterNameDes("连接相机串口端口");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		List<KeyValueEntry<String,String>> parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<>("0","串口1"));
		parameterSelectValues.add(new KeyValueEntry<>("1","串口2"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("RS485_ADDR");
		p.setParameterNameDes("屏卡485地址[0-255]");
		// Free input with no select list; the 0-255 range appears only in the label and nothing
		// here checks it.
		p.setParameterDefaultValue("100");
		pl.add(p);
		
		// Each step of the getter chain is null-checked, so a missing service context, local
		// config or deploy type omits the three day/night parameters instead of throwing; only
		// deploy type 1 adds them.
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getCarparkLocalConfig()!=null && ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()!=null && ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
		
			//白天时段。
			p = new EquipmentParameter();
			p.setParameterName("DAY_TIME_SET");
			p.setParameterNameDes("白天时段");
			// The default writes the day period as start-end times, e.g. 07:00:00-19:00:00.
			p.setParameterDefaultValue("07:00:00-19:00:00");
			pl.add(p);
			
			//白天音量
			p = new EquipmentParameter();
			p.setParameterName("DAY_TIME_VOLUME");
			p.setParameterNameDes("白天音量[0-100]");
			p.setParameterDefaultValue("50");
			pl.add(p);
			
			//夜间音量
			p = new EquipmentParameter();
			p.setParameterName("NIGHT_TIME_VOLUME");
			p.setParameterNameDes("夜间音量[0-100]");
			p.setParameterDefaultValue("50");
			pl.add(p);
		}
		
		
		//屏的模组类型 1代表单色模组 2代表双色模组   3代表全彩模组
		p = new EquipmentParameter();
		p.setParameterName("display_type");
		p.setParameterNameDes("模组类型");
		p.setParameterDefaultValue("1");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(3);
		parameterSelectValues.add(new KeyValueEntry<>("1","单色模组"));
		parameterSelectValues.add(new KeyValueEntry<>("2","双色模组"));
		parameterSelectValues.add(new KeyValueEntry<>("3","全彩模组"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		 
		//屏的样式
		p = new EquipmentParameter();
		p.setParameterName("display_tyle");
		p.setParameterNameDes("屏的样式");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(3);
		parameterSelectValues.add(new KeyValueEntry<>("0","横向屏"));
		parameterSelectValues.add(new KeyValueEntry<>("1","2模组竖屏"));
		parameterSelectValues.add(new KeyValueEntry<>("2","单模组小竖屏"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		//小竖屏空闲显示
		p = new EquipmentParameter();
		p.setParameterName("xspkxss");
		p.setParameterNameDes("小竖屏空闲显示");
		// The default "1" shows only the advertising text when the small vertical screen is idle.
		p.setParameterDefaultValue("1");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<>("1","只显示广告词"));
		parameterSelectValues.add(new KeyValueEntry<>("2","只显示余位"));
		parameterSelectValues.add(new KeyValueEntry<>("3","广告词和余位都显示"));
		parameterSelectValues.add(new KeyValueEntry<>("4","广告词和P都显示"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		
		//彩屏模组是否显示动画
		p = new EquipmentParameter();
		p.setParameterName("cpmz_dh");
		p.setParameterNameDes("彩屏模组是否显示动画");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<>("0","不显示"));
		parameterSelectValues.add(new KeyValueEntry<>("1","显示"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		//时间显示行
		p = new EquipmentParameter();
		p.setParameterName("time_dp");
		p.setParameterNameDes("时间显示行");
		p.setParameterDefaultValue("1");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(4);
		parameterSelectValues.add(new KeyValueEntry<>("1","在第1行显示"));
		parameterSelectValues.add(new KeyValueEntry<>("2","在第2行显示"));
		parameterSelectValues.add(new KeyValueEntry<>("3","在第3行显示"));
		parameterSelectValues.add(new KeyValueEntry<>("4","在第4行显示"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		
		//红绿灯
		p = new EquipmentParameter();
		p.setParameterName("trafficLights");
		p.setParameterNameDes("红绿灯");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<>("0","关闭"));
		parameterSelectValues.add(new KeyValueEntry<>("1","启用"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		//语音模块
		p = new EquipmentParameter();
		p.setParameterName("voice_type");
		p.setParameterNameDes("语音模块");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<>("0","静态语音"));
		parameterSelectValues.add(new KeyValueEntry<>("1","TTS语音"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		
		//屏的行数
		p = new EquipmentParameter();
		// Offers 2 or 4 rows, yet the loop below always defines parameters for rows 1 to 4
		// whichever is chosen.
		p.setParameterName("display_count");
		p.setParameterNameDes("屏的数量");
		p.setParameterDefaultValue("2");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<>("2","2行屏"));
		parameterSelectValues.add(new KeyValueEntry<>("4","4行屏"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
		
		//通道二维码
		p = new EquipmentParameter();
		p.setParameterName("display_qrcode");
		p.setParameterNameDes("通道二维码");
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		parameterSelectValues = new ArrayList<>(2);
		parameterSelectValues.add(new KeyValueEntry<>("0","不显示"));
		parameterSelectValues.add(new KeyValueEntry<>("1","显示"));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
				
		
		// One list is passed to every row's type selector in both groups; the child keys below end
		// in 1 and 2, the same values as these two options.
		List<KeyValueEntry<String,String>> contentSelectValues = new ArrayList<>(2);
		contentSelectValues.add(new KeyValueEntry<>("1","广告信息"));
		contentSelectValues.add(new KeyValueEntry<>("2","余位信息"));
		
		// Built at call time from the DB config cache, so options follow the space types present
		// when the list is requested. Example: a map with one entry "5"->"X" gives three options:
		// "0" total, "5" X余位, and "rs-5" X余位 excluding nested areas. Without a context or cache
		// only "0" remains.
		List<KeyValueEntry<String,String>> spaceSelectValues = new LinkedList<>();
		spaceSelectValues.add(new KeyValueEntry<>("0","总余位"));
		if(ServiceUtil.getServiceContext()!=null && ServiceUtil.getServiceContext().getDBConfigCache()!=null) {
			Map<String,String> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
			if(vmap !=null && !vmap.isEmpty()) {
				for(Map.Entry<String,String> e : vmap.entrySet()) {
					spaceSelectValues.add(new KeyValueEntry<>(e.getKey(),e.getValue()+"余位"));
					spaceSelectValues.add(new KeyValueEntry<>("rs-"+e.getKey(),e.getValue()+"余位(不含嵌套场区)"));
				}
			}
		}
		
		
		List<KeyValueEntry<String,String>> colorSelectValues = new ArrayList<>(7);
		colorSelectValues.add(new KeyValueEntry<>("1","红色"));
		colorSelectValues.add(new KeyValueEntry<>("2","绿色"));
		colorSelectValues.add(new KeyValueEntry<>("3","黄色"));
		colorSelectValues.add(new KeyValueEntry<>("4","橙色"));
		colorSelectValues.add(new KeyValueEntry<>("5","青色"));
		colorSelectValues.add(new KeyValueEntry<>("6","蓝色"));
		colorSelectValues.add(new KeyValueEntry<>("7","紫色"));
		colorSelectValues.add(new KeyValueEntry<>("8","白色"));
		
		
		
		
		
		
		// Rows 1 to 4 each get two parameter groups: the idle display for the lane screen (use 1)
		// and the display for the spare-space screen (use 2).
		for(int ii=1;ii<=4;ii++) {

				
			p = new EquipmentParameter();
			// For ii=2 this key is display_position_2_free_type; the three children below name it
			// as their parent key.
			p.setParameterName("display_position_"+ii+"_free_type");
			p.setParameterNameDes("第"+ii+"行空闲显示类型");
			p.setParameterDefaultValue("1");
			p.setInputType(1);
			p.setParameterSelectValues(contentSelectValues);
			p.setUse(1);
			pl.add(p);
			

			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_"+ii+"_free_type");
			// The concatenation runs left to right as strings, so for ii=3 this gives
			// display_position_3_free_type1, not an arithmetic sum.
			p.setParameterName("display_position_"+ii+"_free_type"+1);
			p.setParameterNameDes("第"+ii+"行空闲显示内容");
			// Rows 1 to 3 get their own default slogan; row 4 falls to the else branch.
			if(ii == 1)
				p.setParameterDefaultValue("减速慢行");
			else if(ii == 2) 
				p.setParameterDefaultValue("一车一杆");
			else if(ii == 3)
				p.setParameterDefaultValue("注意安全");
			else 
				p.setParameterDefaultValue("高清车牌识别系统");
			p.setUse(1);
			pl.add(p);
			
			
			
			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_"+ii+"_free_type");
			// For ii=1 this gives display_position_1_free_type2, the space-type choice that pairs
			// with option "2" of the parent selector.
			p.setParameterName("display_position_"+ii+"_free_type"+2);
			p.setParameterNameDes("第"+ii+"行空闲显示余位类型");
			p.setInputType(1);
			p.setParameterSelectValues(spaceSelectValues);
			p.setParameterDefaultValue("0");
			p.setUse(1);
			pl.add(p);
			
			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_"+ii+"_free_type");
			// For ii=3 the key is display_position_3_free_type2_prefix, the text set before the
			// space count, defaulting to 余位.
			p.setParameterName("display_position_"+ii+"_free_type"+2+"_prefix");
			p.setParameterNameDes("第"+ii+"行空闲显示余位前缀");
			p.setParameterDefaultValue("余位");
			p.setUse(1);
			pl.add(p);
			
			
			
			
			
			
			
			p = new EquipmentParameter();
			p.setParameterName("display_position_"+ii+"_color");
			p.setParameterNameDes("第"+ii+"行显示颜色");
			// Every branch sets "1", the first entry of the color list, so all rows default to
			// red.
			if(ii == 1)
				p.setParameterDefaultValue("1");
			else if(ii == 2) 
				p.setParameterDefaultValue("1");
			else if(ii == 3)
				p.setParameterDefaultValue("1");
			else 
				p.setParameterDefaultValue("1");
			p.setInputType(1);
			p.setParameterSelectValues(colorSelectValues);
			p.setUse(1);
			pl.add(p);
			
			
			//用于余位信息屏显示
			p = new EquipmentParameter();
			// The use-2 group mirrors the use-1 group with _type in place of _free_type, and
			// defaults to "2" (space info) rather than "1".
			p.setParameterName("display_position_"+ii+"_type");
			p.setParameterNameDes("第"+ii+"行显示类型");
			p.setParameterDefaultValue("2");
			p.setInputType(1);
			p.setParameterSelectValues(contentSelectValues);
			p.setUse(2);
			pl.add(p);
			
			
			
			
			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_"+ii+"_type");
			// For ii=2 this is display_position_2_type1, holding the fixed text shown when the
			// row's type is "1".
			p.setParameterName("display_position_"+ii+"_type"+1);
			p.setParameterNameDes("第"+ii+"行显示内容");
			if(ii == 1)
				p.setParameterDefaultValue("减速慢行");
			else if(ii == 2) 
				p.setParameterDefaultValue("一车一杆");
			else if(ii == 3)
				p.setParameterDefaultValue("注意安全");
			else 
				p.setParameterDefaultValue("高清车牌识别系统");
			p.setUse(2);
			pl.add(p);
			
			
			
			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_"+ii+"_type");
			// Shares the same space-type list as the use-1 group, so both screens offer identical
			// choices.
			p.setParameterName("display_position_"+ii+"_type"+2);
			p.setParameterNameDes("第"+ii+"行显示余位类型");
			p.setInputType(1);
			p.setParameterSelectValues(spaceSelectValues);
			p.setParameterDefaultValue("0");
			p.setUse(2);
			pl.add(p);
			
			
			p = new EquipmentParameter();
			p.setParentParameterKey("display_position_"+ii+"_type");
			p.setParameterName("display_position_"+ii+"_type"+2+"_prefix");
			p.setParameterNameDes("第"+ii+"行显示余位前缀");
			p.setParameterDefaultValue("余位");
			p.setUse(2);
			pl.add(p);
			
			
			
			
			p = new EquipmentParameter();
			// The trailing 1 keeps this key apart from display_position_N_color of the use-1
			// group, although both carry the same label; for ii=4 it is display_position_4_color1.
			p.setParameterName("display_position_"+ii+"_color1");
			p.setParameterNameDes("第"+ii+"行显示颜色");
			if(ii == 1)
				p.setParameterDefaultValue("1");
			else if(ii == 2) 
				p.setParameterDefaultValue("1");
			else if(ii == 3)
				p.setParameterDefaultValue("1");
			else 
				p.setParameterDefaultValue("1");
			p.setInputType(1);
			p.setParameterSelectValues(colorSelectValues);
			p.setUse(2);
			pl.add(p);
			
			
		}
		
	}

}
