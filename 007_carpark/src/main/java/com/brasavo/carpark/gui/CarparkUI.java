package com.brasavo.carpark.gui;

/**
 * 泊车GUI界面
 * 
 * 
 */
public interface CarparkUI {
	
}
