/*
 * Contract for one right-hand confirmation panel: the dialog builds it through init, switches it
 * with doSelect and disSelected, and passes it removal, Enter, scan-code and refresh callbacks.
 */
package com.brasavo.carpark.gui.login;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

/**
 * 
 * 具体的交互面板
 *
 */
public interface MainPassConfirmPanel {

	public Component getLayerComponent();
	
	public void disSelected();
	
	public void doSelect();
	
	public void init( Dimension bodySize, MainPassConfirmDialog mainDialog, MainConfirmEvent event, Color bgColor );
	
	/**
	 * 当前对象被移除时回调
	 */
	public void onRemove();
	
	/**
	 * 当用户收到了回车时触发
	 */
	public void onPressEnter();
	
	/**
	 * 当产生了一个扫描码时，被触发
	 */
	public void onScanCodeFound( String scanCode );

	void refreshPanel();
}
