/*
 * Describes one kind of plate-recognition IP camera to the equipment framework and lets the
 * framework find the camera on the network and change its network settings. The constructor calls
 * init, which fills the inherited name, alias, type and flag fields. On start, the driver turns
 * the saved settings into an equipment config, then builds a ZSCameraAction, binds it and starts
 * it. On stop, it stops that same action. Search and address changes are passed to the shared
 * camera searcher from the service context, with data copied between that searcher's Device
 * objects and the framework's EquipmentInet objects.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Device;
import com.brasavo.carpark.equipment.DeviceSearcher;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentInet;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.equipment.EquipmentSearcher;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The driver acts as its own EquipmentSearcher, which is why getEquipmentSearcher returns this.
 */
public class ZSCameraDeriver extends AbstractEquipmentDriver implements
		EquipmentSearcher {

	/**
	 * init copies this value into the inherited name field.
	 */
	public static final String DRIVER_NAME = "brasavo_zhenshi_ip_camera_driver";
	
	/**
	 * create Instance
	 */
	public ZSCameraDeriver() {
		super();
		// init runs inside the constructor, so every descriptive field is set before the framework
		// can read it.
		init();
	}

	/**
	 * The config is set on the equipment before the action is built and started, so it is already
	 * there when ZSCameraAction gets the equipment.
	 */
	@Override
	protected void doStartEquipment(Equipment equipment,
			Map<String, String> config) {
		// set up Config
		equipment
				.setEquipmentConfig(createEquipmentConfig(config));

		// create Device Action
		ZSCameraAction action = new ZSCameraAction(equipment, this);
		// Binding Device Action
		setAction(equipment, action);

		// Start Device Operation
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		// This cast assumes the action bound in doStartEquipment is still attached. Any other
		// action type throws ClassCastException, and a null action fails on stop.
		ZSCameraAction action = (ZSCameraAction) equipment
				.getEquipmentAction();
		action.stop();
	}

	/**
	 * Adds nine parameter definitions. Each parameter name becomes a key in the config map later
	 * passed to doStartEquipment.
	 */
	@Override
	protected void addParameterDefinitionList(
			List<EquipmentParameter> parameters) {
		EquipmentParameter p = null;

		// IP address
		p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes(L.get("ipAddress"));
		// Only the IP address is marked unique, so two cameras cannot share one address, but they
		// may share a port or login.
		p.setUnique(true);
		parameters.add(p);

		// port
		p = new EquipmentParameter();
		p.setParameterName("port");
		p.setParameterDefaultValue("8131");
		p.setParameterNameDes(L.get("portNumber"));
		p.setUnique(false);
		parameters.add(p);

		// login account
		p = new EquipmentParameter();
		p.setParameterName("login_user");
		p.setParameterDefaultValue("admin");
		p.setParameterNameDes(L.get("loginUser"));
		p.setUnique(false);
		parameters.add(p);

		// login password
		p = new EquipmentParameter();
		p.setParameterName("login_pwd");
		p.setParameterDefaultValue("admin");
		p.setParameterNameDes(L.get("loginPwd"));
		p.setUnique(false);
		parameters.add(p);

		// Which IO is connected to the gate controller
		p = new EquipmentParameter();
		p.setParameterName("roadGateIO");
		p.setParameterDefaultValue("0");
		p.setParameterNameDes(L.get("gateOpenIoOutput"));
		// In each select list, the entry key is the value that is stored and the entry value is
		// the label that is shown. The default "0" therefore selects IO1.
		List<KeyValueEntry<String, String>> ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>("0", "IO1"));
		ioList.add(new KeyValueEntry<String, String>("1", "IO2"));
		// Input type 1 goes with a select list; every parameter that has select values sets it.
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		parameters.add(p);

		// Does the IO1 input accept coil signals
		p = new EquipmentParameter();
		p.setParameterName("inputIO1");
		p.setParameterDefaultValue("0");
		p.setParameterNameDes("IO1 input signal");
		ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>("0", L.get("io2InputSignal0")));
		// The allowed stored values are "0" and "4", not a run from 0 to 1.
		ioList.add(new KeyValueEntry<String, String>("4", "Sense coil signal"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		parameters.add(p);

		// Meaning of the IO2 input signal
		p = new EquipmentParameter();
		p.setParameterName("inputIO2");
		p.setParameterDefaultValue("0");
		p.setParameterNameDes(L.get("io2InputSignal"));
		ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>("0", L
				.get("io2InputSignal0")));
		ioList.add(new KeyValueEntry<String, String>("1", L
				.get("io2InputSignal1")));
		ioList.add(new KeyValueEntry<String, String>("2", L
				.get("io2InputSignal2")));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		parameters.add(p);

		// Remote controlled barrier opening signal
		p = new EquipmentParameter();
		p.setParameterName("illOpenPole_handtype");
		p.setParameterNameDes(L.get("remoteControlGateOpenSignal"));
		p.setParameterDefaultValue("2");
		p.setInputType(1);
		List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>(
				3);
		parameterSelectValues.add(new KeyValueEntry<String, String>("0", L
				.get("remoteControlGateOpenSignal0")));
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", L
				.get("remoteControlGateOpenSignal1")));
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", L
				.get("remoteControlGateOpenSignal2")));
		p.setParameterSelectValues(parameterSelectValues);
		parameters.add(p);

		// Plate recognition camera character encoding
		p = new EquipmentParameter();
		p.setParameterName("character_encoding");
		// The default key, Constants.NO_STR, is shown with the default-format label. Every other
		// key is a charset name given as it is.
		p.setParameterDefaultValue(Constants.NO_STR);
		p.setParameterNameDes(L.get("labelCharacterEncoding"));
		ioList = new ArrayList<KeyValueEntry<String, String>>();
		ioList.add(new KeyValueEntry<String, String>(Constants.NO_STR, L
				.get("prolicyValue_CurrencyFormatDefault")));
		ioList.add(new KeyValueEntry<String, String>("UTF-8", "UTF-8"));
		ioList.add(new KeyValueEntry<String, String>("GBK", "GBK"));
		ioList.add(new KeyValueEntry<String, String>("GB2312", "GB2312"));
		ioList.add(new KeyValueEntry<String, String>("ISO-8859-1",
				"ISO-8859-1"));
		p.setInputType(1);
		p.setParameterSelectValues(ioList);
		p.setUnique(false);
		parameters.add(p);
	}


	/**
	 * Fills the descriptive fields inherited from AbstractEquipmentDriver. It is protected so a
	 * subclass can replace these values.
	 */
	protected void init() {
		name = DRIVER_NAME;
		alias = getAlisTypeName("YF-ARC-ZS77") + " " + L.get("plateRegCameraDriverName");
		equipmentType = 33;
		description = "";
		parentDriverNames = null;
		supplier = "BRASAVO";
		version = "1.0.0";
		driverType = 0;
		pcEquipment = false;
		// The driver is marked as channel equipment, but isSupportMultiChannel returns false, so
		// each device gives one channel.
		channelEquipment = true;
		defaultUse = 1;
	}

	@Override
	public Map<Integer, String> getUseMap() {
		// LinkedHashMap keeps the order the uses were added: 1 (plate recognition, which is also
		// defaultUse) comes first and 2 second.
		Map<Integer, String> m = new LinkedHashMap<Integer, String>();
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

	/**
	 * Returns at once with a future. The future is completed with TRUE only when the shared
	 * searcher reports that it has finished.
	 */
	@Override
	public OperationFuture<Boolean> search(int maxSearchMills,
			final EquipmentSearcher.SearchCallbak callback) {
		final OperationFutureHandler<Boolean> opF = ServiceUtil
				.getServiceContext().createOperationFuture();

		// The shared searcher always runs for 6000 ms. Its results are turned into framework types
		// by the anonymous callback below.
		ServiceUtil.getServiceContext().getZSLprCameraSearcher()
				.search(6000, new DeviceSearcher.SearchCallbak() {

			@Override
			public void onFinish(String searchId) {

				// The finally block completes the future even if the caller's onFinish throws, so
				// anyone waiting on it is never left blocked.
				try {
					if (callback != null) {
						callback.onFinish();
					}
				} finally {
					opF.setResult(Boolean.TRUE);
				}
			}

			@Override
			public void onFind(String searchId, Device device) {
				// With no callback, found devices are dropped, but the future still completes in
				// onFinish.
				if (callback == null) {
					return;
				}
				EquipmentInet inet = new EquipmentInet();
				inet.setDriverName(ZSCameraDeriver.this.getName());
				// Each found camera is reported as allowing a static IP and not allowing DHCP or
				// DNS changes.
				inet.setSupportSetDHCP(Constants.NO_STR);
				inet.setSupportSetStaticIP(Constants.YES_STR);
				inet.setSupportSetDns(Constants.NO_STR);
				inet.setNetMode("0");
				inet.setMac(device.getMac());
				inet.setIpV4(device.getIpV4());
				inet.setNetMask(device.getNetMask());
				inet.setGateWay(device.getGateWay());
				inet.setDeviceInfo(device.getDeviceInfo());
				inet.setDeviceId(device.getDeviceId());

				inet.setDns1(device.getDns1());
				inet.setDns2(device.getDns2());

				// If the device reports a null or empty MAC, its device id is used in its place,
				// so each entry still has a non-empty identifier.
				if (inet.getMac() == null || inet.getMac().length() == 0) {
					inet.setMac(device.getDeviceId());
				}

				callback.onFind(inet);
			}
		});

		return opF;
	}

	/**
	 * Does the reverse of onFind: copies the EquipmentInet fields, including login credentials,
	 * into a Device. It sets type 2 and manufacturer "ZS", then returns the searcher's future as
	 * it is.
	 */
	@Override
	public OperationFuture<KeyValueEntry<Integer, String>> setEquipmentInetAddress(
			EquipmentInet inet, int waitTimeMills) {
		Device device = new Device();
		device.setDeviceId(inet.getDeviceId());
		device.setDeviceInfo(inet.getDeviceInfo());
		device.setDeviceType(2);
		device.setDns1(inet.getDns1());
		device.setDns2(inet.getDns2());
		device.setGateWay(inet.getGateWay());
		device.setIpV4(inet.getIpV4());
		device.setMac(inet.getMac());
		device.setManufacturer("ZS");
		device.setNetMask(inet.getNetMask());
		device.setUserName(inet.getUserName());
		device.setUserPwd(inet.getUserPwd());
		return ServiceUtil.getServiceContext().getZSLprCameraSearcher()
				.setEquipmentInetAddress(device, waitTimeMills);
	}

	@Override
	public EquipmentSearcher getEquipmentSearcher() {
		return this;
	}

}
