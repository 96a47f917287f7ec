/*
 * Registers a POS terminal driver with the equipment framework. The constructor runs init to fill
 * in the driver's identity, and addParameterDefinitionList declares five configuration parameters
 * for each terminal. Starting a terminal first stores a config built from its params on the
 * equipment, then creates an MPayPosAction for that equipment and this driver, registers it with
 * setAction and starts it. Stopping a terminal casts the equipment's stored action back to
 * MPayPosAction and stops it.
 */
package com.evrovex.carparking.fragment.mpaypos;

import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.framework.KeyValueEntry;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MPayPosDriver extends AbstractEquipmentDriver {

	public final static String DRIVER_NAME = "wlyk_mpay_pos_driver";

	public MPayPosDriver() {
		// init is called here, so every field it sets already holds its value once construction
		// ends.
		init();
	}

	@Override
	protected void init() {
		this.name = DRIVER_NAME;
		this.alias = getAlisTypeName("YF-MPAY-POS-V05") + " Driver";
		this.equipmentType = 40;
		this.description = "";
		this.supplier = "WLYK";
		this.version = "1.0.0";
		this.driverType = 0;
		this.pcEquipment = false;
		this.channelEquipment = true;
	}

	@Override
	public String getEquipmentTypeName() {
		return "POS Terminal";
	}

	@Override
	protected void doStartEquipment(Equipment equipment, Map<String, String> params) {
		
		equipment.setEquipmentConfig(createEquipmentConfig(params));
		MPayPosAction action = new MPayPosAction(equipment, this);
		// The action is registered before start is called, so it is already stored on the
		// equipment while it starts.
		this.setAction(equipment, action);
		
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		((MPayPosAction) equipment.getEquipmentAction()).stop();
	}

	
	
	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> pl) {
		EquipmentParameter p = null;
		p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes("IP Address");
		// Marked unique, like posID below, while port and storeID are left non-unique.
		p.setUnique(true);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("port");
		p.setParameterDefaultValue("8080");
		p.setParameterNameDes("TCP port");
		p.setUnique(false);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("storeID");
		p.setParameterDefaultValue("0000");
		p.setParameterNameDes("Store ID");
		p.setParameterValueDes("Fixed 4-digit numbers, typically unique to each parking lot project. It is recommended to be uniformly allocated by MPAY");
		p.setUnique(false);
		pl.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("posID");
		p.setParameterDefaultValue("00");
		p.setParameterNameDes("POS ID");
		p.setParameterValueDes("Fixed 2-digit numbers, the first Pos device in this parking lot is 01, and the second is 02 ..");
		p.setUnique(true);
		pl.add(p);
		
		// The stored value is the key ("1", "2" or "3"), and the text beside each key is its
		// label; the default "1" below picks card-sale.
		List<KeyValueEntry<String, String>> parameterSelectValues = new LinkedList<>();
		parameterSelectValues.add(new KeyValueEntry<>("1","card-sale"));
		parameterSelectValues.add(new KeyValueEntry<>("2","qr-sale"));
		parameterSelectValues.add(new KeyValueEntry<>("3","card&qr-sale"));

		p = new EquipmentParameter();
		p.setParameterName("saleType");
		p.setParameterDefaultValue("1");
		p.setParameterNameDes("Sale (Transaction) Type");
		p.setInputType(1);
		p.setParameterSelectValues(parameterSelectValues);
		p.setUnique(false);
		pl.add(p);
	}

	@Override
	public boolean isSupportMultiChannel() {
		// Returns false, so this driver reports that it does not support multiple channels.
		return false;
	}
}
