package com.brasavo.carpark.gui.login;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

/**
 * One of the stacked panels of the main window's centre (pass monitor, camera monitor,
 * equipment state …). The main window makes it with its no-argument constructor, calls
 * {@link #init(Dimension, CarparkMainFrame)}, and brings its component to the front when its top
 * button is selected.
 */
public interface CarparkMainLayerPanel {

	/**
	 * @param size
	 *            面板大小
	 * @param frame
	 *            主界面
	 */
	void init(Dimension size, CarparkMainFrame frame);

	/**
	 * 取消选中
	 */
	void disSelected();

	/**
	 * 选中并显示
	 */
	void doSelect();

	/**
	 * 主界面关闭
	 */
	void onMainWindowDispose();

	/**
	 * @return 放入主界面的组件
	 */
	Component getLayerComponent();

	/**
	 * 面板内的按钮被点击
	 * 
	 * @param cmd
	 *            按钮命令, may be null
	 */
	void onClick(String cmd, MouseEvent event);
}
