/*
 * Acts as the driver for one kind of networked camera: it declares the parameters and use modes
 * chosen per device, starts and stops a per-device IceCameraTcpAction, and serves as its own
 * EquipmentSearcher. Discovery and address changes are both sent as named commands through the
 * service context's NativeEthNetwork. Each of those methods turns string-map replies into a future
 * that the caller waits on. The constructor calls init(), so the identity fields are set before
 * any other method runs. ICECameraRoadGateDriver lists DRIVER_NAME among its parent drivers, so
 * this value ties the two drivers together.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentInet;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.equipment.EquipmentSearcher;
import com.brasavo.carpark.internel.NativeEthNetwork;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ICECameraDeriver extends AbstractEquipmentDriver implements EquipmentSearcher{
	/**
	 * Assigned as this driver's name in init() and referenced by ICECameraRoadGateDriver's parent
	 * list, so changing it breaks that link.
	 */
	public static final String DRIVER_NAME="brasavo_ice_ip_camera_driver";
	
	/**
	 * Command names handed to NativeEthNetwork.doRequest, one for discovery and one for setting a
	 * device's address.
	 */
	private static final String CMD_SEARCH_ICE_CAMERA="searchICECamera";
	private static final String CMD_SET_ICECAMERA_INET_ADDRESS="setICECameraInetAddress";
	
	public ICECameraDeriver(){
		init();
	}
	
	@Override
	protected void doStartEquipment(Equipment equipment,
			Map<String, String> config) {
		// doStopEquipment undoes the steps below: it unregisters the same equipment number and
		// casts the equipment's action back to IceCameraTcpAction, so it expects this method to
		// have run first.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		IceCameraTcpAction c=new IceCameraTcpAction(equipment,this);
		ServiceUtil.getServiceContext().getLocalProcessTransport().register(equipment.getEquipmentNo(),c);
		this.setAction(equipment, c);		
		c.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		ServiceUtil.getServiceContext().getLocalProcessTransport().unRegister(equipment.getEquipmentNo());
		((IceCameraTcpAction)equipment.getEquipmentAction()).stop();
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		// Only ip is marked unique. Each select-type entry pairs input type 1 with a list of
		// key/label pairs, and every default given is one of its list's keys; for example,
		// illOpenPole_handtype defaults to key "2".
		EquipmentParameter p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes(L.get("ipAddress"));				
		p.setUnique(true);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("roadGateIO");
		p.setParameterDefaultValue("0");
		p.setParameterNameDes(L.get("gateOpenIoOutput"));			
		List<KeyValueEntry<String,String>> ioList=new ArrayList<KeyValueEntry<String,String>>();
		ioList.add(new KeyValueEntry<String, String>("0", "IO1"));
		ioList.add(new KeyValueEntry<String, String>("1", "IO2"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("inputIO1");
		p.setParameterDefaultValue("0");
		p.setParameterNameDes("IO1 input signal");			
		ioList=new ArrayList<KeyValueEntry<String,String>>();	
		ioList.add(new KeyValueEntry<String, String>("0", L.get("io2InputSignal0")));
		ioList.add(new KeyValueEntry<String, String>("4", "Sense coil signal"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("inputIO2");
		p.setParameterDefaultValue("0");
		p.setParameterNameDes(L.get("io2InputSignal"));			
		ioList=new ArrayList<KeyValueEntry<String,String>>();	
		ioList.add(new KeyValueEntry<String, String>("0", L.get("io2InputSignal0")));
		ioList.add(new KeyValueEntry<String, String>("1", L.get("io2InputSignal1")));
		ioList.add(new KeyValueEntry<String, String>("2", L.get("io2InputSignal2")));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		pl.add(p);
		
		
		p = new EquipmentParameter();
		p.setParameterName("illOpenPole_handtype");
		p.setParameterNameDes(L.get("remoteControlGateOpenSignal"));	
		p.setParameterDefaultValue("2");		
		p.setInputType(1);
		// Capacity 3 matches the three entries added below.
		List<KeyValueEntry<String,String>> parameterSelectValues=new ArrayList<KeyValueEntry<String,String>>(3);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0",L.get("remoteControlGateOpenSignal0")));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1",L.get("remoteControlGateOpenSignal1")));
		parameterSelectValues.add(new KeyValueEntry<String, String>("2",L.get("remoteControlGateOpenSignal2")));
		p.setParameterSelectValues(parameterSelectValues);
		pl.add(p);
		
	
		p = new EquipmentParameter();
		p.setParameterName("character_encoding");
		// Constants.NO_STR is both the default and the first key, so a new device starts on the
		// first listed option.
		p.setParameterDefaultValue(Constants.NO_STR);
		p.setParameterNameDes(L.get("labelCharacterEncoding"));	
		ioList=new ArrayList<KeyValueEntry<String,String>>();
		ioList.add(new KeyValueEntry<String, String>(Constants.NO_STR, L.get("prolicyValue_CurrencyFormatDefault")));
		ioList.add(new KeyValueEntry<String, String>("UTF-8", "UTF-8"));
		ioList.add(new KeyValueEntry<String, String>("GBK", "GBK"));
		ioList.add(new KeyValueEntry<String, String>("GB2312", "GB2312"));
		ioList.add(new KeyValueEntry<String, String>("ISO-8859-1", "ISO-8859-1"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		pl.add(p);	

		p = new EquipmentParameter();
		p.setParameterName("connect_mode");
		p.setParameterDefaultValue(String.valueOf(0));
		p.setParameterNameDes(L.get("cameraConectMode"));		
		ioList=new ArrayList<KeyValueEntry<String,String>>();
		ioList.add(new KeyValueEntry<String, String>(String.valueOf(0), L.get("cameraConectModeDefault")));
		ioList.add(new KeyValueEntry<String, String>(String.valueOf(1), L.get("cameraConectModeSDK")));
		ioList.add(new KeyValueEntry<String, String>(String.valueOf(2), L.get("cameraConectModeTCP")));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		pl.add(p);
	}

	/**
	 * Called from the constructor. parentDriverNames is null here, unlike in the road-gate driver,
	 * and defaultUse=1 matches the first key in getUseMap.
	 */
	protected void init() {
		this.name=DRIVER_NAME;
		this.alias=getAlisTypeName("YF-ARC-HX88") +" "+L.get("plateRegCameraDriverName");
		this.equipmentType=33;
		this.description="";
		this.parentDriverNames=null;
		this.supplier="BRASAVO";
		this.version="1.0.0";
		this.driverType=0;
		this.pcEquipment=false;
		channelEquipment=true;
		defaultUse=1;
	}
	@Override
	public Map<Integer,String> getUseMap(){
		// LinkedHashMap keeps key 1 before key 2, in insertion order.
		Map<Integer,String> m=new LinkedHashMap<Integer,String>();
		m.put(1, L.get("licensePlateRec"));
		m.put(2, L.get("onlyCapture"));
		return m;
	}
	
	@Override
	public String getEquipmentTypeName() {
		return L.get("plateRegCameraName");
	}
	
	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}
	
	@Override
	public EquipmentSearcher getEquipmentSearcher() {
		return this;
	}
	
	@Override
	public OperationFuture<KeyValueEntry<Integer,String>> setEquipmentInetAddress(EquipmentInet inet,int waitTimeMills){
		// Every path completes this future instead of throwing. Code 0 means Success, and code 2
		// covers both user-not-exist and password-error replies. msg values 100001 to 100006 map
		// to 100001, network errors map to 100007 (including a failed send or any exception),
		// timeouts map to 100008, and anything else maps to 100009.
		final OperationFutureHandler<KeyValueEntry<Integer,String>> opF = ServiceUtil.getServiceContext().createOperationFuture();
		try{
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("mac", inet.getMac());
			paramMap.put("ipV4", inet.getIpV4());
			paramMap.put("netMask", inet.getNetMask());
			paramMap.put("gateWay", inet.getGateWay());
			paramMap.put("userName", inet.getUserName());
			paramMap.put("userPwd", inet.getUserPwd());
			// The six inet fields are sent as a flat string map. The reply is judged by its code
			// and, on failure, by its msg.
			boolean sendSuccess=ServiceUtil.getServiceContext().getNativeEthNetwork().doRequest(CMD_SET_ICECAMERA_INET_ADDRESS,waitTimeMills, paramMap, new NativeEthNetwork.ResponseHandler() {
				public void onTimeout(Object request, Object response)throws Exception {
					opF.setResult(new KeyValueEntry<Integer,String>(100008,L.get("errorResponseTimeout")));
				}
				@Override
				public boolean handle(Map<String, String> reponseMap) {
					String code=reponseMap.get("code");
					if(!NativeEthNetwork.CODE_SUCCESS.equals(code)){
						String msg=reponseMap.get("msg");
						// An absent or empty msg becomes "-1", which matches none of the known
						// values and falls to the last branch, giving 100009 with ": -1" appended.
						if(msg==null||msg.length()==0){
							msg="-1";
						}
						if("1".equals(msg)){
							opF.setResult(new KeyValueEntry<Integer,String>(2,L.get("userNotExist")));
						}
						else if("2".equals(msg)){
							opF.setResult(new KeyValueEntry<Integer,String>(2,L.get("passwordError")));
						}
						else if("100001".equals(msg)||"100002".equals(msg)||"100003".equals(msg)
								||"100004".equals(msg)||"100005".equals(msg)||"100006".equals(msg)){
							opF.setResult(new KeyValueEntry<Integer,String>(100001,L.get("webCommonError400")));
						}
						else if("100007".equals(msg)){
							opF.setResult(new KeyValueEntry<Integer,String>(100007,L.get("errorNetworkError")));
						}
						else if("100008".equals(msg)){
							opF.setResult(new KeyValueEntry<Integer,String>(100008,L.get("errorResponseTimeout")));
						}
						else{
							opF.setResult(new KeyValueEntry<Integer,String>(100009,L.get("errorCode")+": "+msg));
						}
					}
					else{							
						opF.setResult(new KeyValueEntry<Integer,String>(0,"Success"));							
					}
					// The handler returns true on every path, after the future has been completed.
					return true;
				}			
			});
			// A false return from doRequest is treated like a network error.
			if(!sendSuccess){
				opF.setResult(new KeyValueEntry<Integer,String>(100007,L.get("errorNetworkError")));
			}
		}catch(Exception ex){
			opF.setResult(new KeyValueEntry<Integer,String>(100007,L.get("errorNetworkError")));
		}
		return opF;
	}
	
	@Override
	public OperationFuture<Boolean> search(int maxSearchMills,final SearchCallbak callback) {		
		// The future always completes with TRUE, whether the search ended normally, timed out,
		// failed, could not be sent or threw. Devices reach the caller only through
		// callback.onFind. Each ending path calls onFinish inside try, with setResult in finally,
		// so the future still completes if onFinish throws. callback may be null.
		final OperationFutureHandler<Boolean> opF = ServiceUtil.getServiceContext().createOperationFuture();
		try{
			boolean vs=ServiceUtil.getServiceContext().getNativeEthNetwork().doRequest(CMD_SEARCH_ICE_CAMERA,maxSearchMills, null, new NativeEthNetwork.ResponseHandler() {
				public void onTimeout(Object request, Object response)throws Exception {						
					try{
						if(callback!=null){
							callback.onFinish();
						}
					}finally{
						opF.setResult(Boolean.TRUE);
					}							
				}
				@Override
				public boolean handle(Map<String, String> reponseMap) {
					String code=reponseMap.get("code");
					// Any non-success code ends the search at once.
					if(!NativeEthNetwork.CODE_SUCCESS.equals(code)){							
						try{
							if(callback!=null){
								callback.onFinish();
							}
						}finally{
							opF.setResult(Boolean.TRUE);
						}
						return true;
					}
					else{
						String msg=reponseMap.get("msg");
						// Each SEARCHING reply may carry one device in data. The handler returns
						// false for these and true on every ending path, and only the ending paths
						// complete the future.
						if("SEARCHING".equals(msg)){
							if(callback!=null){
								String dataJson=reponseMap.get("data");
								if(dataJson!=null&&dataJson.length()>0){
									// Each found device is stamped with this driver's name and
									// fixed capabilities: Constants.YES_STR for static IP, NO_STR
									// for DHCP and DNS, and net mode "0".
									EquipmentInet inet = GsonBuilder.create().fromJson(dataJson,EquipmentInet.class);
									inet.setDriverName(ICECameraDeriver.this.getName());
									inet.setSupportSetDHCP(Constants.NO_STR);
									inet.setSupportSetStaticIP(Constants.YES_STR);
									inet.setSupportSetDns(Constants.NO_STR);	
									inet.setNetMode("0");
									callback.onFind(inet);
								}								
							}
							return false;
						}
						else{
							// A success code with any msg other than SEARCHING marks the end of
							// the search.
							try{
								if(callback!=null){
									callback.onFinish();
								}
							}finally{
								opF.setResult(Boolean.TRUE);
							}								
							return true;
						}
					}
				}			
			});
			// A request that doRequest reports as not sent ends the search the same way a timeout
			// does.
			if(!vs){
				try{
					if(callback!=null){
						callback.onFinish();
					}
				}finally{
					opF.setResult(Boolean.TRUE);
				}
			}
		}catch(Exception ex){
			try{
				if(callback!=null){
					callback.onFinish();
				}
			}finally{
				opF.setResult(Boolean.TRUE);
			}
		}
		return opF;
	}
	
}
