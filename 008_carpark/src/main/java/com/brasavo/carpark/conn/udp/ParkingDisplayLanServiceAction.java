/*
 * Handles scan-code notices sent by lane display devices over UDP and turns each one into an
 * asynchronous ScanCodeFoundEvent for the lanes of the device that sent it. Only the
 * "onScanCodeFound" op is processed. Any request that reaches that method is acknowledged with
 * SUCCESS and the current time in milliseconds.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.driver.WlykLaneDisplayAction;
import com.brasavo.carpark.event.app.ScanCodeFoundEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;

public class ParkingDisplayLanServiceAction implements ServiceAction {

	public static final String ACTION_NAME = "/ParkingDisplayLanServiceAction";

	@Override
	public void service(Receiver receiver) throws Exception {
		String op = receiver.getHeaderValue("op");
		if ("onScanCodeFound".equals(op)) {
			onScanCodeFound(receiver);
		}
	}

	private void onScanCodeFound(Receiver receiver) throws Exception {
		String scanCode = receiver.getHeaderValue("scanCode");

		if (scanCode != null && !scanCode.isEmpty()) {
			
			SocketAddress socektAddress = receiver.getRemoteAddress();
			if(socektAddress instanceof InetSocketAddress) {
				// A discard mark is logged and the event is not raised.
				Object override = ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject("DISCARD_PAY_CODE:"+scanCode);
				if(override!=null) {
					LogUtil.getLog().info(socektAddress+"-> "+scanCode+", This scan code has been marked for short-term discard");
				}else {
					LogUtil.getLog().info(socektAddress+"-> "+scanCode);
				}
				
				// Only equipment of type 10 driven by WlykLaneDisplayAction, with a non-empty IP
				// and reporting itself as working, is considered.
				Collection<Equipment> equeipments = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(10);
				if(equeipments!=null&&override==null) {
					for(Equipment eq:equeipments) {
						EquipmentAction action = eq.getEquipmentAction();
						if(action instanceof WlykLaneDisplayAction) {
							String ip = eq.getIp();
							int port = 5100;
							if(ip!=null&&!ip.isEmpty()&&action.isWorkingProperly()) {
								try {
									InetSocketAddress address = new InetSocketAddress(ip, port);
									// InetSocketAddress equality compares address and port, so the
									// notice must come from the device's IP and port 5100. An IP
									// that cannot be used simply skips that device.
									if(address.equals(socektAddress)) {
										List<String> channelNos = eq.getChannelNos();
										if(channelNos!=null&&!channelNos.isEmpty()) {
											ScanCodeFoundEvent event = new ScanCodeFoundEvent(scanCode, channelNos);
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(event);
										}
									}
								}catch (Exception e) {
									//do nothing
								}
								
							}
						}
					}
				}
			}
		}

		// This reply is sent even when the scan code is empty, discarded or matched to no device.
		ResponseSender response = receiver.createResponse();
		response.setHeader("respCode", "SUCCESS");
		response.setHeader("respMsg", "SUCCESS");
		response.setHeader("tMills", String.valueOf(System.currentTimeMillis()));
		response.doResponse(null, null);

	}

}
