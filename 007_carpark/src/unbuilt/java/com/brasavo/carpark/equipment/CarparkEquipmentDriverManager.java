/*
 * Keeps the registered equipment drivers in a concurrent map keyed by driver name. It answers
 * lookups by name and by equipment type, and builds a type-to-label summary. Registration and
 * removal work only by name, and drivers with a null name are ignored.
 */
package com.brasavo.carpark.equipment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备驱动管理器实现
 */
public class CarparkEquipmentDriverManager implements EquipmentDriverManager {
	
	private ConcurrentHashMap<String,EquipmentDriver> managerMap = new ConcurrentHashMap<String,EquipmentDriver>();

	@Override
	public void registerDriver(EquipmentDriver drier) {
		if (drier !=null && drier.getName()!=null) {
			// The first registration of a name wins; a later driver with the same name is silently
			// dropped.
			managerMap.putIfAbsent(drier.getName(), drier);
		}
	}

	@Override
	public void unRegisterDriver(EquipmentDriver drier) {
		
		if (drier !=null && drier.getName()!=null) {
			// Removes whatever driver holds this name, even if it is a different instance.
			managerMap.remove(drier.getName());
		}
	}

	@Override
	public Enumeration<EquipmentDriver> getAllDrivers() {
		
		return Collections.enumeration(managerMap.values());
	}

	@Override
	public List<EquipmentDriver> getDriversByEquipmentType(
			int equipmentType) {
		
		List<EquipmentDriver> list = new LinkedList<EquipmentDriver>();
		
		for (EquipmentDriver dirver : managerMap.values()) {
			if (dirver.getEquipmentType() == equipmentType) {
				list.add(dirver);
			}
		}
		
		return list;
	}

	@Override
	public EquipmentDriver getByDrivrName(String driverName) {
		if (driverName!=null) {
			return managerMap.get(driverName);
		}else{
			return null;
		}
	}

	@Override
	public Map<Integer,String> getAllSurportEquipmentTypeMap() {
	    // Builds one label per equipment type across all drivers; a null type becomes a null key.
	    Map<Integer,String> map = new HashMap<Integer, String>();
	    
	    for (EquipmentDriver d : managerMap.values()) {
            
            String nameV;
            
            Integer eqType = d.getEquipmentType();
            
            // Type 33 gets the fixed label below whatever its definition says. Other types use the
            // definition's type name, or an empty string when none is present.
            if (eqType!=null && eqType.intValue() == 33) {
                
                nameV = "相机(车牌识别/环境监控)";
                
            } else if(d.getEquipmentDefinition() != null && d.getEquipmentDefinition().getEquipmentTypeName()!=null) {
                
                nameV = d.getEquipmentDefinition().getEquipmentTypeName();
            } else {
                nameV = "";
            }
            
            String oldv = map.get(eqType);
            
            if (oldv==null) {
                
                map.put(eqType, nameV);
                
            } else if(nameV.length()>0 && !nameV.equals(oldv)) {
                
                map.put(eqType, nameV);
                
            }
        }
	    
	    return map;
	}

	@Override
	public List<EquipmentDriver> getByDrivrNames(String[] driverNames) {
	    if (driverNames == null || driverNames.length==0) {
            return Collections.emptyList();
        }
	    
	    List<EquipmentDriver> linkedList = new ArrayList<EquipmentDriver>(driverNames.length);
        // Keeps the input order, skips null or unknown names, and repeats a driver if its name is
        // repeated.
        for (String s : driverNames) {
            EquipmentDriver d = getByDrivrName(s);
            if (d!=null) {
                linkedList.add(d);
            }
        }
	    
	    return linkedList;
	}

	

}
