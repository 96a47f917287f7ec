/*
 * Driver for a lane LCD display, covering its start/stop lifecycle, its configurable settings and
 * its network setup. Starting stores a config built from the supplied map on the equipment, then
 * attaches and starts a new WlykLaneDisplayAction. Stopping reads that action back from the
 * equipment, so a stop must follow a start. Searching and address changes both go through
 * ParkingDisplayLanBroadcastServiceAction on port 5179 and convert between ParkingDisplayNetwork
 * and EquipmentInet. Each of the two returns a future that a callback completes later, not a
 * finished value.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.conn.udp.ParkingDisplayLanBroadcastServiceAction;
import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentInet;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.equipment.EquipmentSearcher;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.ParkingDisplayNetwork;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 车道LCD网屏设备驱动
 */
public class WlykLaneDisplayDeriver extends AbstractEquipmentDriver
		implements EquipmentSearcher {
	/**
	 * Used as this driver's name in init and stamped on every EquipmentInet built by search, so
	 * each found device names this driver.
	 */
	public static final String DRIVER_NAME =  "wlyk_lcd_net_screen_driver";

	/**
	 * Calls init here, so the name, type and flags are set as soon as the instance exists.
	 */
	public WlykLaneDisplayDeriver() {
		init();
	}

	/**
	 * Assigns the inherited metadata fields. Because the constructor calls this method, a subclass
	 * override runs in its place during construction.
	 */
	protected void init() {
		name = DRIVER_NAME;
		// The alias joins the getAlisTypeName result for "YF-ARC-X001" with a fixed suffix.
		alias = getAlisTypeName("YF-ARC-X001") + " LCD车道屏驱动";
		parentDriverNames = null;
		equipmentType = 10;
		defaultUse = 1;
		description = "";
		supplier = "WLYK";
		version = "1.0.0";

		// Marked as channel equipment and not PC equipment. isSupportMultiChannel below still
		// reports false.
		pcEquipment = false;
		channelEquipment = true;
	}

	@Override
	public String getEquipmentTypeName() {
		return "车道显示屏";
	}

	/**
	 * The config is stored on the equipment before the action is created and started, and the
	 * action receives that same equipment object.
	 */
	@Override
	protected void doStartEquipment(Equipment equipment,
			Map<String, String> config) {
		// 设备配置参数
		equipment.setEquipmentConfig(createEquipmentConfig(config));

		// 设备动作
		WlykLaneDisplayAction action = new WlykLaneDisplayAction(equipment, this);
		// setAction is called before start(), so the action is already attached if start() throws.
		setAction(equipment, action);

		// 启动
		action.start();
	}

	/**
	 * Casts the equipment's current action to WlykLaneDisplayAction. If no action is attached this
	 * throws NullPointerException; an action of another type throws ClassCastException.
	 */
	@Override
	protected void doStopEquipment(Equipment equipment) {
		// 停止
		((WlykLaneDisplayAction) equipment.getEquipmentAction()).stop();
	}

	/**
	 * Appends definitions to the caller's list in the order written. Fixed-choice settings use
	 * input type 1 with a list whose keys are the values and whose entries are the labels. Each
	 * such default is one of the keys; for example volume defaults to key "90", labelled 90%.
	 */
	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> list) {
		EquipmentParameter p;

		// ip
		p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes("IP地址");
		// ip is the only definition here flagged unique.
		p.setUnique(true);
		list.add(p);

		// 显示-锁屏-空闲时间
		p = new EquipmentParameter();
		p.setParameterName("lock_screen_time");
		// Key 0 is labelled 从不 (never). The other keys are minute counts that match their labels.
		p.setParameterDefaultValue("0");
		p.setParameterNameDes("锁屏空闲时间");
		List<KeyValueEntry<String, String>> ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>("0", "从不"));
		ioList.add(new KeyValueEntry<String, String>("1", "1 分钟"));
		ioList.add(new KeyValueEntry<String, String>("5", "5 分钟"));
		ioList.add(new KeyValueEntry<String, String>("10", "10 分钟"));
		ioList.add(new KeyValueEntry<String, String>("15", "15 分钟"));
		ioList.add(new KeyValueEntry<String, String>("30", "30 分钟"));
		ioList.add(new KeyValueEntry<String, String>("60", "60 分钟"));
		ioList.add(new KeyValueEntry<String, String>("120", "120 分钟"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		list.add(p);
		
		// 显示-音量大小
		p = new EquipmentParameter();
		p.setParameterName("volume_size");
		// Keys run from 0 (labelled 静音, mute) to 100 in uneven steps. Each other label is its key
		// with a percent sign.
		p.setParameterDefaultValue("90");
		p.setParameterNameDes("音量");
		ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>("0", "静音"));
		ioList.add(new KeyValueEntry<String, String>("1", "1%"));
		ioList.add(new KeyValueEntry<String, String>("3", "3%"));
		ioList.add(new KeyValueEntry<String, String>("5", "5%"));
		ioList.add(new KeyValueEntry<String, String>("8", "8%"));
		ioList.add(new KeyValueEntry<String, String>("10", "10%"));
		ioList.add(new KeyValueEntry<String, String>("15", "15%"));
		ioList.add(new KeyValueEntry<String, String>("20", "20%"));
		ioList.add(new KeyValueEntry<String, String>("25", "25%"));
		ioList.add(new KeyValueEntry<String, String>("30", "30%"));
		ioList.add(new KeyValueEntry<String, String>("35", "35%"));
		ioList.add(new KeyValueEntry<String, String>("40", "40%"));
		ioList.add(new KeyValueEntry<String, String>("45", "45%"));
		ioList.add(new KeyValueEntry<String, String>("50", "50%"));
		ioList.add(new KeyValueEntry<String, String>("55", "55%"));
		ioList.add(new KeyValueEntry<String, String>("60", "60%"));
		ioList.add(new KeyValueEntry<String, String>("65", "65%"));
		ioList.add(new KeyValueEntry<String, String>("70", "70%"));
		ioList.add(new KeyValueEntry<String, String>("75", "75%"));
		ioList.add(new KeyValueEntry<String, String>("80", "80%"));
		ioList.add(new KeyValueEntry<String, String>("83", "83%"));
		ioList.add(new KeyValueEntry<String, String>("85", "85%"));
		ioList.add(new KeyValueEntry<String, String>("88", "88%"));
		ioList.add(new KeyValueEntry<String, String>("90", "90%"));
		ioList.add(new KeyValueEntry<String, String>("93", "93%"));
		ioList.add(new KeyValueEntry<String, String>("95", "95%"));
		ioList.add(new KeyValueEntry<String, String>("98", "98%"));
		ioList.add(new KeyValueEntry<String, String>("100", "100%"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		list.add(p);

		// 显示-音高
		p = new EquipmentParameter();
		p.setParameterName("voice_pitch");
		// Pitch keys are multipliers from 0.1 to 2.0 in steps of 0.1, and each label is the key
		// times 100, so the default 1.0 shows as 100.
		p.setParameterDefaultValue("1.0");
		p.setParameterNameDes("音高");
		ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>("0.1", "10"));
		ioList.add(new KeyValueEntry<String, String>("0.2", "20"));
		ioList.add(new KeyValueEntry<String, String>("0.3", "30"));
		ioList.add(new KeyValueEntry<String, String>("0.4", "40"));
		ioList.add(new KeyValueEntry<String, String>("0.5", "50"));
		ioList.add(new KeyValueEntry<String, String>("0.6", "60"));
		ioList.add(new KeyValueEntry<String, String>("0.7", "70"));
		ioList.add(new KeyValueEntry<String, String>("0.8", "80"));
		ioList.add(new KeyValueEntry<String, String>("0.9", "90"));
		ioList.add(new KeyValueEntry<String, String>("1.0", "100"));
		ioList.add(new KeyValueEntry<String, String>("1.1", "110"));
		ioList.add(new KeyValueEntry<String, String>("1.2", "120"));
		ioList.add(new KeyValueEntry<String, String>("1.3", "130"));
		ioList.add(new KeyValueEntry<String, String>("1.4", "140"));
		ioList.add(new KeyValueEntry<String, String>("1.5", "150"));
		ioList.add(new KeyValueEntry<String, String>("1.6", "160"));
		ioList.add(new KeyValueEntry<String, String>("1.7", "170"));
		ioList.add(new KeyValueEntry<String, String>("1.8", "180"));
		ioList.add(new KeyValueEntry<String, String>("1.9", "190"));
		ioList.add(new KeyValueEntry<String, String>("2.0", "200"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		list.add(p);

		// 显示-语速
		p = new EquipmentParameter();
		p.setParameterName("speech_rate");
		// Uses the same scale as pitch, so the default 0.9 shows as 90.
		p.setParameterDefaultValue("0.9");
		p.setParameterNameDes("语速");
		ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>("0.1", "10"));
		ioList.add(new KeyValueEntry<String, String>("0.2", "20"));
		ioList.add(new KeyValueEntry<String, String>("0.3", "30"));
		ioList.add(new KeyValueEntry<String, String>("0.4", "40"));
		ioList.add(new KeyValueEntry<String, String>("0.5", "50"));
		ioList.add(new KeyValueEntry<String, String>("0.6", "60"));
		ioList.add(new KeyValueEntry<String, String>("0.7", "70"));
		ioList.add(new KeyValueEntry<String, String>("0.8", "80"));
		ioList.add(new KeyValueEntry<String, String>("0.9", "90"));
		ioList.add(new KeyValueEntry<String, String>("1.0", "100"));
		ioList.add(new KeyValueEntry<String, String>("1.1", "110"));
		ioList.add(new KeyValueEntry<String, String>("1.2", "120"));
		ioList.add(new KeyValueEntry<String, String>("1.3", "130"));
		ioList.add(new KeyValueEntry<String, String>("1.4", "140"));
		ioList.add(new KeyValueEntry<String, String>("1.5", "150"));
		ioList.add(new KeyValueEntry<String, String>("1.6", "160"));
		ioList.add(new KeyValueEntry<String, String>("1.7", "170"));
		ioList.add(new KeyValueEntry<String, String>("1.8", "180"));
		ioList.add(new KeyValueEntry<String, String>("1.9", "190"));
		ioList.add(new KeyValueEntry<String, String>("2.0", "200"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		list.add(p);

		// 显示-首页-背景类型
		p = new EquipmentParameter();
		p.setParameterName("home_page_bg_type");
		p.setParameterNameDes("首页背景");
		// Two choices: key 0 for an image background, key 1 for a video.
		ioList = new ArrayList<KeyValueEntry<String, String>>(2);
		ioList.add(new KeyValueEntry<String, String>("0", "显示图片"));
		ioList.add(new KeyValueEntry<String, String>("1", "显示视频"));
		p.setParameterDefaultValue("0");
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		list.add(p);
		
		// 显示-首页-标题
		p = new EquipmentParameter();
		// Like the colour and size settings that follow, this has no input type or choice list,
		// only a default value.
		p.setParameterName("display_title");
		p.setParameterNameDes("首页标题");
		p.setParameterDefaultValue("车牌识别系统");
		list.add(p);
		
		// 显示-首页-标题-字体大小
		p = new EquipmentParameter();
		p.setParameterName("display_title_font_size");
		p.setParameterNameDes("标题字体大小");
		p.setParameterDefaultValue("45");
		list.add(p);
		
		// 显示-首页-标题-字体颜色
		p = new EquipmentParameter();
		p.setParameterName("display_title_font_color");
		p.setParameterNameDes("标题字体颜色");
		p.setParameterDefaultValue("#FFFFFF");
		list.add(p);
		
		// 显示-首页-脚注1
		p = new EquipmentParameter();
		p.setParameterName("basic_bottom_line1_font_color");
		p.setParameterNameDes("主页脚注1字体颜色");
		p.setParameterDefaultValue("#FFFFFF");
		list.add(p);
		
		// 显示-首页-脚注2
		p = new EquipmentParameter();
		p.setParameterName("basic_bottom_line2_font_color");
		p.setParameterNameDes("主页脚注2字体颜色");
		p.setParameterDefaultValue("#00FFFFFF");
		list.add(p);
		
		// 显示-通行信息
		{
			// 背景样式
			p = new EquipmentParameter();
			// Two choices: key 0 uses background colours, key 1 uses background images. The
			// per-line colour settings below are separate parameters.
			p.setParameterName("pass_bg_style");
			p.setParameterDefaultValue("0");
			p.setParameterNameDes("信息显示样式");
			ioList = new ArrayList<KeyValueEntry<String, String>>(2);
			ioList.add(new KeyValueEntry<String, String>("0", "使用背景颜色样式"));
			ioList.add(new KeyValueEntry<String, String>("1", "使用背景图片样式"));
			p.setInputType(1);
			p.setParameterSelectValues(ioList);
			list.add(p);
			
			p = new EquipmentParameter();
			// Two choices: key 0 scrolls the text, key 1 keeps it fixed.
			p.setParameterName("pass_display_mode");
			p.setParameterDefaultValue("0");
			p.setParameterNameDes("显示模式");
			ioList = new ArrayList<KeyValueEntry<String, String>>(2);
			ioList.add(new KeyValueEntry<String, String>("0", "滚动显示"));
			ioList.add(new KeyValueEntry<String, String>("1", "固定显示"));
			p.setInputType(1);
			p.setParameterSelectValues(ioList);
			list.add(p);
			
			// Each of the three info lines gets its own background colour, font colour and font
			// size, nine parameters in all, named pass_displayN_* with N from 1 to 3.
			p = new EquipmentParameter();
			p.setParameterName("pass_display1_bg_color");
			p.setParameterNameDes("第1行背景颜色");
			p.setParameterDefaultValue("#000000");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_display1_font_color");
			p.setParameterNameDes("第1行字体颜色");
			p.setParameterDefaultValue("#00FA46");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_display1_font_size");
			p.setParameterNameDes("第1行字体大小");
			p.setParameterDefaultValue("200");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_display2_bg_color");
			p.setParameterNameDes("第2行背景颜色");
			p.setParameterDefaultValue("#000000");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_display2_font_color");
			p.setParameterNameDes("第2行字体颜色");
			p.setParameterDefaultValue("#FF0000");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_display2_font_size");
			p.setParameterNameDes("第2行字体大小");
			p.setParameterDefaultValue("180");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_display3_bg_color");
			p.setParameterNameDes("第3行背景颜色");
			p.setParameterDefaultValue("#000000");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_display3_font_color");
			p.setParameterNameDes("第3行字体颜色");
			p.setParameterDefaultValue("#F1FF66");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_display3_font_size");
			p.setParameterNameDes("第3行字体大小");
			p.setParameterDefaultValue("180");
			list.add(p);
			
			// 显示 二维码
			p = new EquipmentParameter();
			// Three choices: 0 off, 1 dynamic code, 2 static code. qrcode_content, next, is
			// labelled as the static code's content.
			p.setParameterName("display_qrcode");
			p.setParameterNameDes("二维码显示");
			ioList = new ArrayList<KeyValueEntry<String, String>>(3);
			ioList.add(new KeyValueEntry<String, String>("0", "关闭"));
			ioList.add(new KeyValueEntry<String, String>("1", "动态二维码"));
			ioList.add(new KeyValueEntry<String, String>("2", "静态二维码"));
			p.setInputType(1);
			p.setParameterSelectValues(ioList);
			p.setParameterDefaultValue("0");
			list.add(p);
			
			// 静态二维码内容
			p = new EquipmentParameter();
			p.setParameterName("qrcode_content");
			p.setParameterNameDes("静态二维码内容");
			p.setParameterDefaultValue("0");
			list.add(p);
			
			// Two text lines below the QR code, each with background colour, font colour and font
			// size, named pass_qrcodeN_*.
			p = new EquipmentParameter();
			p.setParameterName("pass_qrcode1_bg_color");
			p.setParameterNameDes("二维码下方第1行背景色");
			p.setParameterDefaultValue("#000000");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_qrcode1_font_color");
			p.setParameterNameDes("二维码下方第1行字颜色");
			p.setParameterDefaultValue("0xFF0000");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_qrcode1_font_size");
			p.setParameterNameDes("二维码下方第1行字大小");
			p.setParameterDefaultValue("140");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_qrcode2_bg_color");
			p.setParameterNameDes("二维码下方第2行背景色");
			p.setParameterDefaultValue("#000000");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_qrcode2_font_color");
			p.setParameterNameDes("二维码下方第2行字颜色");
			p.setParameterDefaultValue("0x00FA46");
			list.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("pass_qrcode2_font_size");
			p.setParameterNameDes("二维码下方第2行字大小");
			p.setParameterDefaultValue("140");
			list.add(p);
		}
	}

	@Override
	public boolean isSupportMultiChannel() {
		// Reports a single channel only, even though the driver is marked as channel equipment.
		return false;
	}

	/**
	 * Starts a broadcast search with a 6000 ms window on port 5179 and returns the future at once.
	 * That future is completed, with true, only from onFinish.
	 */
	@Override
	public OperationFuture<Boolean> search(final int maxSearchMills,
			final EquipmentSearcher.SearchCallbak callback1) {
		final OperationFutureHandler<Boolean> opF = ServiceUtil
				.getServiceContext().createOperationFuture();
		ParkingDisplayLanBroadcastServiceAction.findParkingDisplayNetworks(
				6000L,
				5179,
				new ParkingDisplayLanBroadcastServiceAction.SearchCallbak() {
					@Override
					public void onFind(ParkingDisplayNetwork netWork) {
						// Each found display becomes an EquipmentInet tagged with DRIVER_NAME and
						// is passed to callback1 if one was given. With a null callback the
						// results are dropped, but the future still completes.
						EquipmentInet inet = new EquipmentInet();
						inet.setDriverName(DRIVER_NAME);
						inet.setMac(netWork.getMacHex());
						inet.setIpV4(netWork.getIpV4());
						inet.setNetMask(netWork.getMask());
						inet.setGateWay(netWork.getGateway());
						inet.setDeviceId(netWork.getDeviceId());
						inet.setDns1(netWork.getDns1());
						inet.setDns2(netWork.getDns2());
						inet.setSupportSetDHCP(netWork.getSupportSetDHCP());
						inet.setSupportSetStaticIP(netWork
								.getSupportSetStaticIP());
						// DNS is reported as settable exactly when static IP setting is: a value
						// equal to Constants.YES_STR gives "1", and anything else gives "0".
						if (Constants.YES_STR.equals(netWork
								.getSupportSetStaticIP())) {
							inet.setSupportSetDns("1");
						} else {
							inet.setSupportSetDns("0");
						}
						inet.setNetMode(netWork.getNetMode());
						// Joins device id, interface name and version with ", ". For example "A",
						// "eth0" and "2" give "A, eth0, 2".
						inet.setDeviceInfo(netWork.getDeviceId() + ", " + netWork.getEthName() + ", " + netWork.getVersion());

						if (callback1 != null) {
							callback1.onFind(inet);
						}
					}

					@Override
					public void onFinish() {
						// The finally block completes the future with true even if the caller's
						// onFinish throws, so anyone waiting on the returned future is released.
						try {
							if (callback1 != null) {
								callback1.onFinish();
							}
						} finally {
							opF.setResult(true);
						}
					}
				});
		return opF;
	}

	/**
	 * Copies the target settings into a ParkingDisplayNetwork and sends it on port 5179 with the
	 * caller's wait time. The integer reply is mapped to a code and message pair on the returned
	 * future, where code 0 means success.
	 */
	@Override
	public OperationFuture<KeyValueEntry<Integer, String>> setEquipmentInetAddress(
			EquipmentInet inet, int waitTimeMills) {

		final OperationFutureHandler<KeyValueEntry<Integer, String>> handler = ServiceUtil
				.getServiceContext().createOperationFuture();

		ParkingDisplayNetwork network = new ParkingDisplayNetwork();
		// Only device id, MAC, mode, DNS, address, mask and gateway are copied. The DHCP, static
		// IP and DNS support flags on inet are not sent.
		network.setDeviceId(inet.getDeviceId());
		network.setMacHex(inet.getMac());
		network.setNetMode(inet.getNetMode());
		network.setDns1(inet.getDns1());
		network.setDns2(inet.getDns2());
		network.setIpV4(inet.getIpV4());
		network.setMask(inet.getNetMask());
		network.setGateway(inet.getGateWay());
		OperationFuture<Integer> f = ParkingDisplayLanBroadcastServiceAction
				.setParkingDisplayNetworks(waitTimeMills,
						5179, network);
		f.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
			public void operationComplete(OperationFuture<Integer> r) {
				// An exception from the send maps to 100009 with 内部错误. This is checked before the
				// result is read.
				if (r.getException() != null) {
					handler.setResult(new KeyValueEntry<Integer, String>(
							100009, "内部错误"));
				} else {
					// Reply mapping, traced case by case: null and 101 give 100008; 1 gives (0,
					// Success); 0 gives (1, 错误); 4 and 6 to 9 give 100001; 102 gives 100009; 100
					// and 2 give 100007.
					Integer r1 = r.getResult();
					// Unboxing happens only after this null check, so the int comparisons below
					// cannot throw.
					if (r1 == null) {
						handler.setResult(new KeyValueEntry<Integer, String>(
								100008, "响应超时"));
					} else if (r1 == 101) {
						// 执行命令超时
						handler.setResult(new KeyValueEntry<Integer, String>(
								100008, "响应超时"));
					} else if (r1 == 1) {
						// 执行命令成功
						handler.setResult(new KeyValueEntry<Integer, String>(
								0, "Success"));
					} else if (r1 == 0) {
						// 执行命令错误
						handler.setResult(new KeyValueEntry<Integer, String>(
								1, "错误"));
					} else if ((r1 >= 6 && r1 < 10)
							|| r1 == 4) {
						// 命令错误-参数错误（6 - 9，4）
						handler.setResult(new KeyValueEntry<Integer, String>(
								100001, "操作失败，参数错误"));
					} else if (r1 == 102) {
						// 命令错误-内部错误
						handler.setResult(new KeyValueEntry<Integer, String>(
								100009, "内部错误"));
					} else if (r1 == 100 || r1 == 2) {
						// Replies 100 and 2 share the network error code 100007.
						handler.setResult(new KeyValueEntry<Integer, String>(
								100007, "网络错误"));
					} else {
						// Any other reply, for example 5 or 3, gives 100010 with the raw value
						// appended, as in "错误代码: 5".
						handler.setResult(new KeyValueEntry<Integer, String>(
								100010, "错误代码: "
										+ r1));
					}
				}
			}

			public void waitCompleteTimeout() {
			}
		});

		return handler;
	}

	/**
	 * Returns this instance because the driver implements EquipmentSearcher itself, so search and
	 * setEquipmentInetAddress are served by the same driver.
	 */
	@Override
	public EquipmentSearcher getEquipmentSearcher() {
		return this;
	}
}
