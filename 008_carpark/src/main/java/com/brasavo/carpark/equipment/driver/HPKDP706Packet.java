package com.brasavo.carpark.equipment.driver;

import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.SimpleAttributeHolder;

/**
 * One application packet of the display protocol that HPKDP706ProtocolHandler frames: its
 * service ID (0~63), sub command and content, a slice of a byte array. Attributes such as
 * send.need.ack go to the handler chain with it.
 */
public class HPKDP706Packet extends SimpleAttributeHolder implements AppProtocolPacket {

	/**
	 * 服务ID
	 */
	private byte serviceType;
	/**
	 * 该服务下的子命令
	 */
	private byte commandType;
	private byte[] data;
	private int dataOffset;
	private int dataLength;

	public byte getServiceType() {
		return serviceType;
	}

	public void setServiceType(byte serviceType) {
		this.serviceType = serviceType;
	}

	public byte getCommandType() {
		return commandType;
	}

	public void setCommandType(byte commandType) {
		this.commandType = commandType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getDataOffset() {
		return dataOffset;
	}

	public void setDataOffset(int dataOffset) {
		this.dataOffset = dataOffset;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}
}
