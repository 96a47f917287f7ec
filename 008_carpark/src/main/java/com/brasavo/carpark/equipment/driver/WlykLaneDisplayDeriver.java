/*
 * Defines a driver for an LCD lane display that the equipment framework can list, configure,
 * start, stop, discover on the LAN and readdress. The constructor fills the inherited metadata
 * fields. The framework then gets this driver's parameter form from addParameterDefinitionList.
 * Starting converts the config map, attaches a WlykLaneDisplayAction to the equipment and starts
 * it; stopping reads that action back and stops it. The search and readdress methods wrap the
 * callbacks and futures of ParkingDisplayLanBroadcastServiceAction in OperationFutures: found
 * networks become EquipmentInet records, and device result codes become code/message pairs.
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
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.vo.ParkingDisplayNetwork;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 车道显示器驱动
 */
public class WlykLaneDisplayDeriver extends AbstractEquipmentDriver implements EquipmentSearcher {

	/**
	 * This name is set as the driver name in init and also stamped on every EquipmentInet that
	 * search reports, which links found devices back to this driver; changing it changes both.
	 */
	public static final String DRIVER_NAME = "wlyk_lcd_net_screen_driver";
	
	public WlykLaneDisplayDeriver() {
		// init runs from the constructor, so all metadata fields are set before any other method
		// is called; a subclass overriding init runs its version here too.
		this.init();
	}
	
	protected void init() {
		this.name = DRIVER_NAME;
		// The alias joins the result of getAlisTypeName, a literal "(LCD) " and the localized
		// driver name.
		this.alias = getAlisTypeName("YF-ARC-C05") + "(LCD) "+L.get("laneDisplayDriverName");
		this.parentDriverNames = null;
		// Equipment type 10, no parent drivers, and channelEquipment true with pcEquipment false.
		this.equipmentType = 10;
		this.defaultUse = 1;
		this.description = "";
		this.supplier = "WLYK";
		this.version = "1.0.0";
		this.pcEquipment = false;
		this.channelEquipment = true;
	}
	
	@Override
	public String getEquipmentTypeName() {
		// Returns the localized type name only, without the alias prefix.
		return L.get("laneDisplayName");
	}
	
	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		// The converted config is stored on the equipment before the action is built and started,
		// so it is already in place when the action, which is handed the equipment, starts.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		WlykLaneDisplayAction action = new WlykLaneDisplayAction(equipment, this);
		// doStopEquipment later reads the action back with getEquipmentAction and casts it, so the
		// action stored here must stay a WlykLaneDisplayAction.
		setAction(equipment, action);
		action.start();
	}
	
	@Override
	protected void doStopEquipment(Equipment equipment) {
		// Assumes doStartEquipment ran for this equipment; with no action attached the cast yields
		// null and the stop call throws.
		WlykLaneDisplayAction action = (WlykLaneDisplayAction) equipment.getEquipmentAction();
		action.stop();
	}
	
	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> parameterList) {
		
		// The ip parameter is the only one marked unique and the only one with no default value.
		EquipmentParameter parameter = new EquipmentParameter();
		parameter.setParameterName("ip");
		parameter.setParameterNameDes(L.get("ipAddress"));
		parameter.setUnique(true);
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("lock_screen_time");
		// Keys are idle times in minutes as strings, with "0" shown as never; the default "0"
		// matches that first entry.
		parameter.setParameterDefaultValue("0");
		parameter.setParameterNameDes(L.get("labelLockScreenIdleTime"));
		List<KeyValueEntry<String, String>> list = new ArrayList<>();
		list.add(new KeyValueEntry<String, String>("0", L.get("labelNever")));
		list.add(new KeyValueEntry<String, String>("1", "1 " + L.get("minute")));
		list.add(new KeyValueEntry<String, String>("5", "5 " + L.get("minutes")));
		list.add(new KeyValueEntry<String, String>("10", "10 " + L.get("minutes")));
		list.add(new KeyValueEntry<String, String>("15", "15 " + L.get("minutes")));
		list.add(new KeyValueEntry<String, String>("30", "30 " + L.get("minutes")));
		list.add(new KeyValueEntry<String, String>("60", "60 " + L.get("minutes")));
		list.add(new KeyValueEntry<String, String>("120", "120 " + L.get("minutes")));
		// Each parameter given input type 1 also carries a select list; the color, size and title
		// parameters get only a default.
		parameter.setInputType(1);
		parameter.setParameterSelectValues(list);
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("volume_size");
		// Keys are volume percentages from 0 (mute) to 100 in uneven steps; the default "90"
		// matches an entry.
		parameter.setParameterDefaultValue("90");
		parameter.setParameterNameDes(L.get("labelVolume"));
		list = new ArrayList<>();
		list.add(new KeyValueEntry<String, String>("0", L.get("labelMute")));
		list.add(new KeyValueEntry<String, String>("1", "1%"));
		list.add(new KeyValueEntry<String, String>("3", "3%"));
		list.add(new KeyValueEntry<String, String>("5", "5%"));
		list.add(new KeyValueEntry<String, String>("8", "8%"));
		list.add(new KeyValueEntry<String, String>("10", "10%"));
		list.add(new KeyValueEntry<String, String>("15", "15%"));
		list.add(new KeyValueEntry<String, String>("20", "20%"));
		list.add(new KeyValueEntry<String, String>("25", "25%"));
		list.add(new KeyValueEntry<String, String>("30", "30%"));
		list.add(new KeyValueEntry<String, String>("35", "35%"));
		list.add(new KeyValueEntry<String, String>("40", "40%"));
		list.add(new KeyValueEntry<String, String>("45", "45%"));
		list.add(new KeyValueEntry<String, String>("50", "50%"));
		list.add(new KeyValueEntry<String, String>("55", "55%"));
		list.add(new KeyValueEntry<String, String>("60", "60%"));
		list.add(new KeyValueEntry<String, String>("65", "65%"));
		list.add(new KeyValueEntry<String, String>("70", "70%"));
		list.add(new KeyValueEntry<String, String>("75", "75%"));
		list.add(new KeyValueEntry<String, String>("80", "80%"));
		list.add(new KeyValueEntry<String, String>("83", "83%"));
		list.add(new KeyValueEntry<String, String>("85", "85%"));
		list.add(new KeyValueEntry<String, String>("88", "88%"));
		list.add(new KeyValueEntry<String, String>("90", "90%"));
		list.add(new KeyValueEntry<String, String>("93", "93%"));
		list.add(new KeyValueEntry<String, String>("95", "95%"));
		list.add(new KeyValueEntry<String, String>("98", "98%"));
		list.add(new KeyValueEntry<String, String>("100", "100%"));
		parameter.setInputType(1);
		parameter.setParameterSelectValues(list);
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("voice_pitch");
		// Keys are multipliers from 0.1 to 2.0 while the labels show them times 100, e.g. key
		// "1.5" is labelled "150"; the default "1.0" is the "100" entry.
		parameter.setParameterDefaultValue("1.0");
		parameter.setParameterNameDes(L.get("labelPitch"));
		list = new ArrayList<>();
		list.add(new KeyValueEntry<String, String>("0.1", "10"));
		list.add(new KeyValueEntry<String, String>("0.2", "20"));
		list.add(new KeyValueEntry<String, String>("0.3", "30"));
		list.add(new KeyValueEntry<String, String>("0.4", "40"));
		list.add(new KeyValueEntry<String, String>("0.5", "50"));
		list.add(new KeyValueEntry<String, String>("0.6", "60"));
		list.add(new KeyValueEntry<String, String>("0.7", "70"));
		list.add(new KeyValueEntry<String, String>("0.8", "80"));
		list.add(new KeyValueEntry<String, String>("0.9", "90"));
		list.add(new KeyValueEntry<String, String>("1.0", "100"));
		list.add(new KeyValueEntry<String, String>("1.1", "110"));
		list.add(new KeyValueEntry<String, String>("1.2", "120"));
		list.add(new KeyValueEntry<String, String>("1.3", "130"));
		list.add(new KeyValueEntry<String, String>("1.4", "140"));
		list.add(new KeyValueEntry<String, String>("1.5", "150"));
		list.add(new KeyValueEntry<String, String>("1.6", "160"));
		list.add(new KeyValueEntry<String, String>("1.7", "170"));
		list.add(new KeyValueEntry<String, String>("1.8", "180"));
		list.add(new KeyValueEntry<String, String>("1.9", "190"));
		list.add(new KeyValueEntry<String, String>("2.0", "200"));
		parameter.setInputType(1);
		parameter.setParameterSelectValues(list);
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("speech_rate");
		// Same value table as voice_pitch: key "0.5" is labelled "50", and the default "1.0" is
		// labelled "100".
		parameter.setParameterDefaultValue("1.0");
		parameter.setParameterNameDes(L.get("labelSpeechRate"));
		list = new ArrayList<>();
		list.add(new KeyValueEntry<String, String>("0.1", "10"));
		list.add(new KeyValueEntry<String, String>("0.2", "20"));
		list.add(new KeyValueEntry<String, String>("0.3", "30"));
		list.add(new KeyValueEntry<String, String>("0.4", "40"));
		list.add(new KeyValueEntry<String, String>("0.5", "50"));
		list.add(new KeyValueEntry<String, String>("0.6", "60"));
		list.add(new KeyValueEntry<String, String>("0.7", "70"));
		list.add(new KeyValueEntry<String, String>("0.8", "80"));
		list.add(new KeyValueEntry<String, String>("0.9", "90"));
		list.add(new KeyValueEntry<String, String>("1.0", "100"));
		list.add(new KeyValueEntry<String, String>("1.1", "110"));
		list.add(new KeyValueEntry<String, String>("1.2", "120"));
		list.add(new KeyValueEntry<String, String>("1.3", "130"));
		list.add(new KeyValueEntry<String, String>("1.4", "140"));
		list.add(new KeyValueEntry<String, String>("1.5", "150"));
		list.add(new KeyValueEntry<String, String>("1.6", "160"));
		list.add(new KeyValueEntry<String, String>("1.7", "170"));
		list.add(new KeyValueEntry<String, String>("1.8", "180"));
		list.add(new KeyValueEntry<String, String>("1.9", "190"));
		list.add(new KeyValueEntry<String, String>("2.0", "200"));
		parameter.setInputType(1);
		parameter.setParameterSelectValues(list);
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("home_page_bg_type");
		// The description and both option labels here are literal English rather than L.get
		// lookups.
		parameter.setParameterNameDes("Home background");
		list = new ArrayList<>(2);
		list.add(new KeyValueEntry<String, String>("0", "image"));
		list.add(new KeyValueEntry<String, String>("1", "video"));
		parameter.setParameterDefaultValue("0");
		parameter.setInputType(1);
		parameter.setParameterSelectValues(list);
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("display_title");
		parameter.setParameterNameDes(L.get("labelHomepageTitle"));
		// The default title is literal English text.
		parameter.setParameterDefaultValue("License plate recognition system");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("display_title_font_size");
		parameter.setParameterNameDes(L.get("labelFontSize", L.get("labelTitle")));
		// Font sizes are stored as plain numeric strings and colors as "#RRGGBB" hex strings.
		parameter.setParameterDefaultValue("45");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("display_title_font_color");
		parameter.setParameterNameDes(L.get("labelFontColor", L.get("labelTitle")));
		parameter.setParameterDefaultValue("#FFFFFF");
		parameterList.add(parameter);
		
		
		//底部内容
		parameter = new EquipmentParameter();
		// Only font colors are defined for the two footnote lines, numbered by the "(1)" and "(2)"
		// suffixes.
		parameter.setParameterName("basic_bottom_line1_font_color");
		parameter.setParameterNameDes(L.get("labelFontColor", L.get("labelHomepageFootnote")) + "(1)");
		parameter.setParameterDefaultValue("#FFFFFF");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("basic_bottom_line2_font_color");
		parameter.setParameterNameDes(L.get("labelFontColor", L.get("labelHomepageFootnote")) + "(2)");
		parameter.setParameterDefaultValue("#FFFFFF");
		parameterList.add(parameter);
		
		/**添加车辆进出场显示 */
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_bg_style");
		// Style "0" uses a background color and "1" a background picture.
		parameter.setParameterDefaultValue("0");
		parameter.setParameterNameDes(L.get("infoDisplayStyle"));
		list = new ArrayList<>(2);
		list.add(new KeyValueEntry<String, String>("0", L.get("useBgColorStyle")));
		list.add(new KeyValueEntry<String, String>("1", L.get("useBgPictureStyle")));
		parameter.setInputType(1);
		parameter.setParameterSelectValues(list);
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_display_mode");
		// The default "1" selects the fixed display entry, not scrolling.
		parameter.setParameterDefaultValue("1");
		parameter.setParameterNameDes(L.get("infoDisplayMode"));
		list = new ArrayList<>(2);
		list.add(new KeyValueEntry<String, String>("0", L.get("itemScrollDisplay")));
		list.add(new KeyValueEntry<String, String>("1", L.get("itemFixedDisplay")));
		parameter.setInputType(1);
		parameter.setParameterSelectValues(list);
		parameterList.add(parameter);
		
		
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_display1_bg_color");
		parameter.setParameterNameDes(L.get("labelBGColor", L.get("labelLineX", "1")));
		parameter.setParameterDefaultValue("#000000");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_display1_font_color");
		parameter.setParameterNameDes(L.get("labelFontColor", L.get("labelLineX", "1")));
		parameter.setParameterDefaultValue("#00FA46");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_display1_font_size");
		parameter.setParameterNameDes(L.get("labelFontSize", L.get("labelLineX", "1")));
		parameter.setParameterDefaultValue("110");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_display2_bg_color");
		parameter.setParameterNameDes(L.get("labelBGColor", L.get("labelLineX", "2")));
		parameter.setParameterDefaultValue("#000000");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_display2_font_color");
		parameter.setParameterNameDes(L.get("labelFontColor", L.get("labelLineX", "2")));
		parameter.setParameterDefaultValue("#FF0000");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_display2_font_size");
		parameter.setParameterNameDes(L.get("labelFontSize", L.get("labelLineX", "2")));
		parameter.setParameterDefaultValue("120");
		parameterList.add(parameter);
		
		
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_display3_bg_color");
		parameter.setParameterNameDes(L.get("labelBGColor", L.get("labelLineX", "3")));
		parameter.setParameterDefaultValue("#000000");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_display3_font_color");
		parameter.setParameterNameDes(L.get("labelFontColor", L.get("labelLineX", "3")));
		parameter.setParameterDefaultValue("#F1FF66");
		parameterList.add(parameter);
		
		parameter = new EquipmentParameter();
		parameter.setParameterName("pass_display3_font_size");
		parameter.setParameterNameDes(L.get("labelFontSize", L.get("labelLineX", "3")));
		parameter.setParameterDefaultValue("100");
		parameterList.add(parameter);
	}
	
	@Override
	public boolean isSupportMultiChannel() {
		return true;
	}
	
	@Override
	public EquipmentSearcher getEquipmentSearcher() {
		// The driver is its own searcher, so callers reach search and setEquipmentInetAddress
		// below through this instance.
		return this;
	}
	
	@Override
	public OperationFuture<Boolean> search(int maxSearchMills, final SearchCallbak callback) {
		// This future completes only from onFinish and only with true; each device found is
		// reported through the callback, not the future.
		final OperationFutureHandler<Boolean> opF = ServiceUtil.getServiceContext().createOperationFuture();
		// The fixed 5179 here is also passed in setEquipmentInetAddress, so the two must stay in
		// step.
		ParkingDisplayLanBroadcastServiceAction.findParkingDisplayNetworks(6000, 5179, new ParkingDisplayLanBroadcastServiceAction.SearchCallbak() {

			@Override
			public void onFind(ParkingDisplayNetwork network) {
				// A new EquipmentInet is built for each network reported, tagged with this
				// driver's name.
				EquipmentInet equipmentInet = new EquipmentInet();
				equipmentInet.setDriverName(DRIVER_NAME);
				equipmentInet.setMac(network.getMacHex());
				equipmentInet.setIpV4(network.getIpV4());
				equipmentInet.setNetMask(network.getMask());
				equipmentInet.setGateWay(network.getGateway());
				equipmentInet.setDeviceId(network.getDeviceId());
				equipmentInet.setDns1(network.getDns1());
				equipmentInet.setDns2(network.getDns2());
				equipmentInet.setSupportSetDHCP(network.getSupportSetDHCP());
				equipmentInet.setSupportSetStaticIP(network.getSupportSetStaticIP());
				// DNS support mirrors static-IP support: "1" only when getSupportSetStaticIP
				// equals Constants.YES_STR, otherwise "0".
				if(Constants.YES_STR.equals(network.getSupportSetStaticIP())) {
					equipmentInet.setSupportSetDns("1");
				}else {
					equipmentInet.setSupportSetDns("0");
				}
				equipmentInet.setNetMode(network.getNetMode());
				// Produces "deviceId, ethName, version", e.g. 7, eth0 and 1.2 give "7, eth0, 1.2";
				// a null part appears as the text null.
				equipmentInet.setDeviceInfo(new StringBuilder(String.valueOf(network.getDeviceId())).append(", ").append(network.getEthName())
						.append(", ").append(network.getVersion()).toString());
				// A null callback is allowed; results are then dropped, but the future still
				// completes.
				if(callback != null) {
					callback.onFind(equipmentInet);
				}
			}
			
			@Override
			public void onFinish() {
				// The finally block completes opF even if callback.onFinish throws; without it,
				// anyone waiting on the future would never get a result.
				try {
					if(callback != null) {
						callback.onFinish();
					}
				} finally {
					opF.setResult(true);
				}
			}
		});
		
		return opF;
	}
	
	@Override
	public OperationFuture<KeyValueEntry<Integer, String>> setEquipmentInetAddress(EquipmentInet equipmentInet, int waitTimeMills) {
		// The handler always receives a KeyValueEntry of result code and message; a failed or
		// unknown reply still arrives as a value.
		final OperationFutureHandler<KeyValueEntry<Integer, String>> handler = ServiceUtil.getServiceContext().createOperationFuture();
		// Only the address fields are copied to the network record; the support flags and
		// deviceInfo of the EquipmentInet are not sent.
		ParkingDisplayNetwork network = new ParkingDisplayNetwork();
		network.setDeviceId(equipmentInet.getDeviceId());
		network.setMacHex(equipmentInet.getMac());
		network.setNetMode(equipmentInet.getNetMode());
		network.setDns1(equipmentInet.getDns1());
		network.setDns2(equipmentInet.getDns2());
		network.setIpV4(equipmentInet.getIpV4());
		network.setMask(equipmentInet.getNetMask());
		network.setGateway(equipmentInet.getGateWay());
		// The caller's wait time is passed through, along with the same 5179 used by search.
		OperationFuture<Integer> result = ParkingDisplayLanBroadcastServiceAction.setParkingDisplayNetworks(waitTimeMills, 5179, network);
		result.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
			
			// Left empty; the handler gets its value only in operationComplete.
			public void waitCompleteTimeout() {
			}
			
			public void operationComplete(OperationFuture<Integer> future) {
				if (future.getException() != null) {
					// A failed future maps to 100009, the same code as device result 102.
					handler.setResult(new KeyValueEntry<Integer, String>(100009, L.get("internalError")));
				} else {
					Integer result = future.getResult();
					// The null check must come first, because the comparisons below unbox result
					// and would throw on null.
					if(result == null) {
						handler.setResult(new KeyValueEntry<Integer, String>(100008, L.get("errorResponseTimeout")));
					}else if(result == 101) {
						handler.setResult(new KeyValueEntry<Integer, String>(100008, L.get("errorResponseTimeout")));
					}else if(result == 1){
						handler.setResult(new KeyValueEntry<Integer, String>(0, "Success"));
					}else if(result == 0){
						handler.setResult(new KeyValueEntry<Integer, String>(1, L.get("error")));
					}else if((result >= 6 && result < 10) || result == 4) {
						handler.setResult(new KeyValueEntry<Integer, String>(100001, L.get("webCommonError400")));
					}else if(result == 102) {
						handler.setResult(new KeyValueEntry<Integer, String>(100009, L.get("internalError")));
					}else if(result == 100 || result == 2) {
						handler.setResult(new KeyValueEntry<Integer, String>(100007, L.get("errorNetworkError")));
					}else {
						// Any other code is passed back in the message, e.g. 3 gives code 100010
						// with the localized errorCode text, ": " and 3.
						handler.setResult(new KeyValueEntry<Integer, String>(100010, new StringBuilder(String.valueOf(L.get("errorCode"))).append(": ").append(result).toString()));
					}
				}
			}
		});
		
		// Returned at once; the handler is completed later from the listener above.
		return handler;
	}

}
