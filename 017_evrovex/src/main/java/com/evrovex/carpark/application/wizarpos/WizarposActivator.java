/*
 * Plugs the POS terminal driver into the service: before data is loaded it registers a new
 * WizarPosDriver with the equipment driver manager, and start and stop do nothing.
 */
package com.evrovex.carpark.application.wizarpos;

import com.evrovex.carparking.fragment.wizarPos.WizarPosDriver;
import com.brasavo.carpark.ServiceStartActivator;
import com.brasavo.carpark.service.ServiceContext;

/**
 * POS设备驱动注册等操作
 *
 */
public class WizarposActivator implements ServiceStartActivator {

    public void onLoadDataBefore(ServiceContext context) {
        context.getEquipmentDriverManager().registerDriver(new WizarPosDriver());
    }

    public void onStart(ServiceContext context) {
    }

    public void onStop(ServiceContext context) {
    }

}
