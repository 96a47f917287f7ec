/*
 * Registers a driver for a barrier worked through output IOs; it runs under the parent board
 * driver listed in init. Starting a piece of equipment stores its config, whose open_output_io and
 * close_output_io keys IOBordGateAction reads at command time, and then attaches a new action.
 * Stopping the equipment and defining parameters do nothing.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.language.L;

import java.util.List;
import java.util.Map;

/**
 * @Description: 根据IO输出控制的道闸（YF-ARC-D06）。<br>
 * 例如:<br>
 * open_output_io=1 close_output_io=2：1号输出IO用于控制开启，2号输出IO用于控制关闭。
 */
public class IOBordGateDriver extends AbstractEquipmentDriver {
	
    public static final String DRIVER_NAME="brasavo_io_bord_roadgate_driver";

    public IOBordGateDriver(){
        init();
    }
	
	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> config) {
		// The config goes on the equipment first so the action's IO index lookups can find it.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		IOBordGateAction action = new IOBordGateAction(equipment, this);
		setAction(equipment, action);
	}

	@Override
	public void doStopEquipment(Equipment equipment) {
		
	}

	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> list) {
		
	}

	/**
	 * The constructor calls this, so name, alias, type 9 and the parent driver name are set as
	 * soon as the driver exists.
	 */
	protected void init() {
		this.name=DRIVER_NAME;
        this.alias=getAlisTypeName("YF-ARC-D06")+" "+L.get("barrierDriverName1");
        this.equipmentType=9;
        this.description="";
        this.parentDriverNames=new String[] {"wlyk_dnct_n12_board_driver"};
        this.supplier="BRASAVO";
        this.version="1.0.0";
        this.driverType=0;
        this.pcEquipment=false;
        this.channelEquipment=true;
	}

	@Override
	public  String getEquipmentTypeName(){
		return L.get("deviceTypeNameBarrier");
	}
}
