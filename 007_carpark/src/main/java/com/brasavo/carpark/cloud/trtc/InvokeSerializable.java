package com.brasavo.carpark.cloud.trtc;

/**
 * 远程调用可序列化的类
 */
public interface InvokeSerializable {
	
	/**
	 * 序列化本bean
	 */
	public String serialize();
		
	/**
	 * 反序列化
	 * @param value - json 字符串
	 */
	public void deserialize(String value);

}
