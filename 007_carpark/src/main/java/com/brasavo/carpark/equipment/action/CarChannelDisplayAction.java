/*
 * Declares what a lane display screen offers beyond parking-space display: its line count, text
 * and QR code output, traffic-light support and screen orientation. Each output call returns an
 * OperationFuture<Integer> instead of a plain result.
 */
package com.brasavo.carpark.equipment.action;

import com.brasavo.framework.OperationFuture;

/**
 * 车道屏<br>
 * 车道屏可以显示车位信息，显示状态信息
 */
public interface CarChannelDisplayAction extends ParkingSpaceDisplayAction {

	/**
	 * 屏幕显示行数
	 * @return
	 */
	int getDisplayCount();

	OperationFuture<Integer> display(int line, String[] texts);

	OperationFuture<Integer> display(int line, int type, String text);

    OperationFuture<Integer> displayQrCode(int type, String qrCode, String content);
    
    boolean isSupportTrafficLights();
    
    OperationFuture<Integer> lightGreen(int line);
    
    /*二维码显示的类型：1：活码，2：静态码(显示二维码上的字)  3：动态支付码(只显示二维码，下面的字显示在普通屏); 4自定义二维码 */
    int getDisplayQrCodeType();
    
    String getDisplayStaticQrCodeContent();
    
    boolean isVerticalScreen();
}
