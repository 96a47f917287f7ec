/*
 * Sets and reports whether a device is held always open, with a separate box-value setter.
 */
package com.brasavo.carpark.equipment.action;

/**
 * 始终开启 <br>
 */
public interface AlwaysOpenAction {
	
    /*是否常开*/
    void setAlwaysOpen(boolean isAlwaysOpen);
    
    void setAlwaysOpenBoxValue(boolean isAlwaysOpen);
    
    boolean isAlwaysOpen();

}
