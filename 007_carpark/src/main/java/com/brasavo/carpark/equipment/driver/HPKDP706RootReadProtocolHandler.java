/*
 * Final read step for display-board traffic: it passes the decoded application packet to the
 * display action whose address equals the frame's source address. It searches equipment of type 10
 * for an H2NetDisplayAction, delivers to the first match only, and does nothing when none matches.
 * Writing is a pass-through.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.ProtocolContext;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Collection;

/**
 * 显示屏根协议读处理器，将应用层协议包交给来源地址对应的显示屏设备处理.
 * 此时已经完成协议分包和粘包, ProtocolContext.getMessage返回应用层协议包
 */
public class HPKDP706RootReadProtocolHandler extends AbstractProtocolHandler {

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		SocketAddress sourceAddress = (SocketAddress) ctx
				.getAttribute("receive.source.address");

		if (sourceAddress == null) {
			throw new IOException("source address is NULL!");
		}
		
		// The source address must already be the plain address stored by the frame-level handler,
		// or equals against the action's address fails.
		Collection<Equipment> eqls = ServiceUtil.getServiceContext()
				.getEquipmentManager()
				.getByEquipmentType(10);

		if (eqls != null && !eqls.isEmpty()) {
			for (Equipment eq : eqls) {
				Object obj = eq.getEquipmentAction();

				if (obj != null && obj instanceof H2NetDisplayAction) {
					H2NetDisplayAction action = (H2NetDisplayAction) obj;

					SocketAddress address = action.getInetSocketAddress();

					if (address != null && address.equals(sourceAddress)) {
						AppProtocolPacket receivePacket = (AppProtocolPacket)ctx.getMessage();
						action.handleAppProtocolPacket(receivePacket);
						break;
					}
				}
			}
		}
		
		// Returns false whether or not a display matched.
		return false;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		//不需要实现
		return true;
	}

}
