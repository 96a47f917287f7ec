/*
 * Maps one native serial-port configuration record for JNA: ten int settings, a one-byte screen
 * mode and seven reserved bytes. The FieldOrder annotation fixes their order in native memory, so
 * it has to match the native struct. ICE_UART_PARAM holds two of these records in a fixed array.
 * equals1 compares two records field by field, and toString prints every field for logging.
 */
package com.brasavo.camera.drive.ice.sdk;

import com.sun.jna.Structure;

import java.util.Arrays;

/**
 * 串口参数配置
 * 配置参数：若支持该参数才需要配置下，不支持不配，默认即可
 * @param uartEn 是否启用串口
 * @param uartWorkMode 串口可对接的功能模式. ice_uart_work_mode_e
 * @param baudRate 波特率 b115200_e b19200_e b9600_e
 * @param dataBits 数据位
 * @param parity 校验位
 * @param stopBits 停止位
 * @param flowControl 流控制
 * @param LEDControlCardType LED控制卡类型
 * @param LEDBusinessType 业务类型
 * @param u32UartProcOneReSendCnt 串口指令下发重传次数
 * @param screen_mode 屏幕模式
 * @param as32Reserved 留用的
 */
@Structure.FieldOrder({"uartEn", "uartWorkMode", "baudRate", "dataBits", "parity", "stopBits", "flowControl", "LEDControlCardType", "LEDBusinessType", "u32UartProcOneReSendCnt", "screen_mode", "as32Reserved"})
public class ice_uart extends Structure {
	public int uartEn;
	public int uartWorkMode;
	public int baudRate;
	public int dataBits;
	public int parity;
	public int stopBits;
	public int flowControl;
	public int LEDControlCardType;
	public int LEDBusinessType;
	public int u32UartProcOneReSendCnt;
	// A single byte. Together with the 7-byte reserved array it fills 8 bytes after the ten 4-byte
	// ints, so the declared fields add up to 40 + 1 + 7 = 48 bytes before any alignment JNA
	// applies.
	public byte screen_mode;
	/** C type : char[7] */
	public byte[] as32Reserved = new byte[7];
	// The layout comes from the class annotation, not from initFieldOrder, which is an empty hook
	// here.
	public ice_uart() {
		super();
		initFieldOrder();
	}
	
	protected void initFieldOrder() {
	}
	// Compares all twelve fields, the byte array by content. Returns false for null and at the
	// first mismatch. It is a separately named method, so it does not override Object.equals and
	// is not what == or hash-based collections use.
	public boolean equals1(ice_uart ice_uart1){
    	if(ice_uart1==null) {
    		return false;
    	}
    	if(this.LEDBusinessType!=ice_uart1.LEDBusinessType) {
    		return false;
    	}
    	if(this.LEDControlCardType!=ice_uart1.LEDControlCardType) {
    		return false;
    	}
    	// Reserved bytes are compared too, so two records with the same settings but different
    	// reserved content count as unequal.
    	if(!Arrays.equals(this.as32Reserved, ice_uart1.as32Reserved)) {
    		return false;
    	}
    	if(this.baudRate!=ice_uart1.baudRate) {
    		return false;
    	}
    	if(this.dataBits!=ice_uart1.dataBits) {
    		return false;
    	}
    	if(this.flowControl!=ice_uart1.flowControl) {
    		return false;
    	}
    	if(this.parity!=ice_uart1.parity) {
    		return false;
    	}
    	if(this.screen_mode!=ice_uart1.screen_mode) {
    		return false;
    	}
    	if(this.stopBits!=ice_uart1.stopBits) {
    		return false;
    	}
    	if(this.u32UartProcOneReSendCnt!=ice_uart1.u32UartProcOneReSendCnt) {
    		return false;
    	}
    	if(this.uartEn!=ice_uart1.uartEn) {
    		return false;
    	}
    	if(this.uartWorkMode!=ice_uart1.uartWorkMode) {
    		return false;
    	}
    	return true;
    }
	// Prints the fields in declaration order, with the reserved bytes as a bracketed list, e.g.
	// "ice_uart [uartEn=1, ..., screen_mode=0, as32Reserved=[0, 0, 0, 0, 0, 0, 0]]".
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ice_uart [uartEn=");
		builder.append(uartEn);
		builder.append(", uartWorkMode=");
		builder.append(uartWorkMode);
		builder.append(", baudRate=");
		builder.append(baudRate);
		builder.append(", dataBits=");
		builder.append(dataBits);
		builder.append(", parity=");
		builder.append(parity);
		builder.append(", stopBits=");
		builder.append(stopBits);
		builder.append(", flowControl=");
		builder.append(flowControl);
		builder.append(", LEDControlCardType=");
		builder.append(LEDControlCardType);
		builder.append(", LEDBusinessType=");
		builder.append(LEDBusinessType);
		builder.append(", u32UartProcOneReSendCnt=");
		builder.append(u32UartProcOneReSendCnt);
		builder.append(", screen_mode=");
		builder.append(screen_mode);
		builder.append(", as32Reserved=");
		builder.append(Arrays.toString(as32Reserved));
		builder.append("]");
		return builder.toString();
	}
	/**
	 * class by reference object
	 *
	 */
	public static class ByReference extends ice_uart implements Structure.ByReference {
		
	}
	
	/**
	 * class by value object
	 *
	 */
	public static class ByValue extends ice_uart implements Structure.ByValue {
		
	}
}
