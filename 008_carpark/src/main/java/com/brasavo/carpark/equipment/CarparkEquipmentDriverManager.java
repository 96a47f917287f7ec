/*
 * Keeps the registered drivers in a concurrent map keyed by driver name and answers lookups by
 * name, by list of names and by equipment type. Registration ignores drivers with a null name and
 * keeps the first driver registered under any given name.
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

public class CarparkEquipmentDriverManager implements EquipmentDriverManager {
	private ConcurrentHashMap<String, EquipmentDriver> managerMap = new ConcurrentHashMap<>();

	@Override
	public List<EquipmentDriver> getDriversByEquipmentType(int equipmentType) {
		List<EquipmentDriver> list = new LinkedList<>();
		for (EquipmentDriver dirver : managerMap.values()) {
			if (dirver.getEquipmentType() == equipmentType) {
				list.add(dirver);
			}
		}
		return list;
	}

	@Override
	public EquipmentDriver getByDrivrName(String driverName) {
		if (driverName != null) {
			return managerMap.get(driverName);
		}
		return null;
	}

	@Override
	public void registerDriver(EquipmentDriver driver) {
		if (driver != null && driver.getName() != null) {
			// Because of putIfAbsent, a second driver with the same name is silently ignored until
			// the first one is unregistered.
			this.managerMap.putIfAbsent(driver.getName(), driver);
		}
	}

	@Override
	public void unRegisterDriver(EquipmentDriver driver) {
		if (driver != null && driver.getName() != null) {
			this.managerMap.remove(driver.getName());
		}
	}

	@Override
	public Enumeration<EquipmentDriver> getAllDrivers() {
		return Collections.enumeration(this.managerMap.values());
	}

	@Override
	public Map<Integer, String> getAllSurportEquipmentTypeMap() {
		Map<Integer, String> map = new HashMap<>();
		// Builds a map from equipment type to type name, storing a missing name as "". A later
		// non-empty name that differs replaces the stored one, so type 3 seen with "" and then
		// "Gate" gives "Gate". Map iteration order is unspecified, so when two different non-empty
		// names occur, which one survives is not fixed.
		for (EquipmentDriver d : this.managerMap.values()) {
			Integer eqType = d.getEquipmentType();
			final String nameV;
			if (d.getEquipmentDefinition() != null && d.getEquipmentDefinition().getEquipmentTypeName() != null) {
				nameV = d.getEquipmentDefinition().getEquipmentTypeName();
			} else {
				nameV = "";
			}
			String oldv = map.get(eqType);
			if (oldv == null) {
				map.put(eqType, nameV);
				continue;
			} else {
				if (nameV.length() > 0 && !nameV.equals(oldv)) {
					map.put(eqType, nameV);
					continue;
				}
			}
		}
		return map;
	}

	@Override
	public List<EquipmentDriver> getByDrivrNames(String[] driverNames) {
		if (driverNames == null || driverNames.length == 0) {
			return Collections.emptyList();
		}
		// The result follows the order of the given names. Unknown names are skipped, and a
		// repeated name gives a repeated driver.
		List<EquipmentDriver> linkedList = new ArrayList<>(driverNames.length);
		for (String driverName : driverNames) {
			EquipmentDriver d = getByDrivrName(driverName);
			if (d != null) {
				linkedList.add(d);
			}
		}
		return linkedList;
	}

}
