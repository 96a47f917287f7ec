/*
 * Describes the remaining-space screen driver to the equipment framework and creates a
 * VSDScreenAction for each started equipment. init sets equipment type 10, the type that
 * VSDScreenAction's read handler looks up. addParameterDefinitionList builds the configuration
 * form, and its parameter names (ip, netPort, display_count, display_position_N_type and
 * _numformat) are the keys the action reads. doStartEquipment applies the submitted config before
 * creating and starting the action, so the action sees its settings when it binds and sends.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.equipment.AbstractEquipmentDriver;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VSDScreenDriver extends AbstractEquipmentDriver {
	
	public static final String DRIVER_NAME = "brasavo_vsd_net_screen_driver";
	
	public VSDScreenDriver(){
		init();
	}
	
	protected void init() {
		this.name = DRIVER_NAME;
		this.alias = this.getAlisTypeName("YF-ARC-VSD1") + " "+L.get("remainParkingSpaceDriver");
		this.parentDriverNames = null;
		this.equipmentType = 10; 
		this.defaultUse = 2;
		this.description = "";
		this.supplier = "BRASAVO";
		this.version = "1.0.0";
		this.pcEquipment = false;
		this.channelEquipment = true;
	}
	
	public Map<Integer, String> getUseMap(){
		Map<Integer, String> useMap = new LinkedHashMap<Integer, String>();
		useMap.put(2, L.get("labelRemainingParkingSpaceScreen"));
		return useMap;
	}
	

	@Override
	public boolean isSupportMultiChannel() {
		return false;
	}
	
	@Override
	public String getEquipmentTypeName() {
		return L.get("laneDisplayName");//车道显示
	}

	@Override
	protected void doStartEquipment(Equipment equipment,
			Map<String, String> config) {
		// Must come before the action is created, because its sends read ip, netPort and the
		// display settings from this config.
		equipment.setEquipmentConfig(createEquipmentConfig(config));
		
		final VSDScreenAction action = new VSDScreenAction(equipment, this);
		setAction(equipment, action);
		// Binds or reuses the shared UDP listener that the screen's replies arrive on.
		action.start();
	}

	@Override
	protected void doStopEquipment(Equipment equipment) {
		((VSDScreenAction)equipment.getEquipmentAction()).stop();
	}


	@Override
	protected void addParameterDefinitionList(List<EquipmentParameter> parameters) {
		EquipmentParameter p = new EquipmentParameter();
		p.setParameterName("ip");
		p.setParameterNameDes(L.get("ipAddress"));//IP地址
		p.setUnique(true);
		parameters.add(p);
		
		p = new EquipmentParameter();
		p.setParameterName("netPort");
		p.setParameterNameDes(L.get("portNumber"));//端口号
		// The same 6666 that the action falls back to when netPort is missing or out of range.
		p.setParameterDefaultValue("6666");
		parameters.add(p);
		
		
		p = new EquipmentParameter();
		p.setParameterName("display_count");
		p.setParameterNameDes(L.get("partitionDisplayQuantity"));//分区显示数量
		p.setParameterDefaultValue("1");
		// Offers 1..8 here, while the action itself accepts display_count values up to 20.
		p.setInputType(1);
		final List<KeyValueEntry<String, String>> parameterSelectValues = new ArrayList<KeyValueEntry<String, String>>();
		
		parameterSelectValues.add(new KeyValueEntry<String, String>("1", "1"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("2", "2"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("3", "3"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("4", "4"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("5", "5"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("6", "6"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("7", "7"));
		parameterSelectValues.add(new KeyValueEntry<String, String>("8", "8"));
		p.setParameterSelectValues(parameterSelectValues);
		parameters.add(p);
		
		// One option list shared by every position parameter: the overall total, then each area,
		// plus an "excluding nested" variant for each area that has children.
		List<KeyValueEntry<String, String>> parameterSelectValues1 = new LinkedList<KeyValueEntry<String, String>>();
		parameterSelectValues1.add(new KeyValueEntry<String, String>("r-a_0", L.get("labelTotalRemainSpaces")));//所有车位总计剩余
		
		Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		if(areaMap!=null){
			for(CarparkArea area: areaMap.values()){
				if(area.getChildren()==null || area.getChildren().isEmpty()){
					parameterSelectValues1.add(new KeyValueEntry<String, String>("r-a_"+area.getArea_no(), area.getArea_name()));
				}else{
					parameterSelectValues1.add(new KeyValueEntry<String, String>("r-a_"+area.getArea_no(), area.getArea_name()));
					parameterSelectValues1.add(new KeyValueEntry<String, String>("r-as_"+area.getArea_no(), area.getArea_name()+"("+L.get("labelExcludingNestedArea")+")"));// (不含嵌套区域)
				}
			}
		}
		
		// Adds options per space type and area, with the "-s_" variant only for areas with
		// children; for example, 3 childless areas and 2 space types add 6 options.
		Map<String,String> spaceTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getSpaceTypeMap();
		if(spaceTypeMap!=null && !spaceTypeMap.isEmpty()){
			for(Map.Entry<String, String> spaceType: spaceTypeMap.entrySet()){
				if(areaMap!=null && !areaMap.isEmpty()){
					for(CarparkArea area: areaMap.values()){
						if(area.getChildren()==null || area.getChildren().isEmpty()){
							parameterSelectValues1.add(new KeyValueEntry<String, String>("r-a_"+area.getArea_no()+"-d_"+spaceType.getKey(), area.getArea_name()+spaceType.getValue()));
						}else{
							parameterSelectValues1.add(new KeyValueEntry<String, String>("r-a_"+area.getArea_no()+"-d_"+spaceType.getKey(), area.getArea_name()+spaceType.getValue()));
							parameterSelectValues1.add(new KeyValueEntry<String, String>("r-a_"+area.getArea_no()+"-s_"+spaceType.getKey(), area.getArea_name()+spaceType.getValue()+"("+L.get("labelExcludingNestedArea")+")"));//(不含嵌套区域)
						}
					}
				}
			}
		}
		
		// The bound is the size of the display_count option list, so positions 1..8 each get a
		// type parameter and a numformat parameter, named as displaySpace reads them.
		for (int i = 1; i <= parameterSelectValues.size(); i++) {
			p = new EquipmentParameter();
			p.setParameterName("display_position_"+i+"_type");
			p.setParameterNameDes(L.get("labelTipLineDisplayParkingSpacesType", String.valueOf(i)));//Tip.第%s行显示车位类型
			p.setParameterDefaultValue("2");
			p.setInputType(1);
			p.setParameterSelectValues(parameterSelectValues1);
			p.setUse(2);
			parameters.add(p);
			
			p = new EquipmentParameter();
			p.setParameterName("display_position_"+i+"_numformat");
			p.setParameterNameDes(L.get("labelTipLineDisplayNumberLimit", String.valueOf(i)));//第%s行显示数字限制
			p.setParameterDefaultValue("1");
			p.setUse(2);
			parameters.add(p);
		}
		
	}
}
