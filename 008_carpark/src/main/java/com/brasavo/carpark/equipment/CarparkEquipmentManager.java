/*
 * Registry of live equipment, indexed twice: by equipment number in idsMap and by type in typeMap,
 * whose per-type queues hold the same objects. Registration and removal lock the manager so both
 * indexes change together. Lookups read the concurrent maps without locking. The search methods
 * filter equipment by configuration values, by type, by action class or by channel.
 */
package com.brasavo.carpark.equipment;

import com.brasavo.framework.KeyValueEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CarparkEquipmentManager implements EquipmentManager {

	/**
	 * Maps each type to the equipment of that type; a type's entry exists only while it holds at
	 * least one equipment.
	 */
	private Map<Integer, Collection<Equipment>> typeMap = new ConcurrentHashMap<>();
	private Map<String, Equipment> idsMap = new ConcurrentHashMap<>();

	@Override
	public Equipment getByEquipmentNo(String eqNo) {
		if (eqNo == null) {
			return null;
		}
		return idsMap.get(eqNo);
	}

	@Override
	public Collection<Equipment> getByEquipmentType(int equipmentType) {
		Collection<Equipment> list = typeMap.get(equipmentType);
		if (list != null) {
			// Returns a read-only live view of the queue. For a type with nothing registered it
			// returns null, not an empty collection.
			return Collections.unmodifiableCollection(list);
		}
		return null;
	}

	@Override
	public void registerEquipment(Equipment equipment) {
		if (equipment != null) {
			synchronized(this){
				// A second equipment with an already registered number is ignored. The number must
				// not be null, since ConcurrentHashMap rejects null keys.
				if (this.idsMap.get(equipment.getEquipmentNo()) == null) {
					this.idsMap.put(equipment.getEquipmentNo(), equipment);
					Collection<Equipment> l = this.typeMap.get(equipment.getType());
					if (l == null) {
						l = new ConcurrentLinkedQueue<>();
						this.typeMap.put(equipment.getType(), l);
					}
					l.add(equipment);
				}
			}
		}
	}

	@Override
	public void unRegisterEquipment(Equipment equipment) {
		if (equipment != null) {
			synchronized(this){
				Collection<Equipment> cl = this.typeMap.get(equipment.getType());
				if (cl != null) {
					Iterator<Equipment> it = cl.iterator();
					while(it.hasNext()){
						Equipment e1 = it.next();
						// Matches by identity or by equal equipment number, and removes only the
						// first match.
						if(equipment == e1 || e1.getEquipmentNo().equals(equipment.getEquipmentNo())){
							it.remove();
							break;
						}
					}
				}
				if (cl != null && cl.isEmpty()) {
					// Dropping an emptied queue keeps getByEquipmentType returning null for types
					// that have no equipment.
					this.typeMap.remove(equipment.getType());
				}
				this.idsMap.remove(equipment.getEquipmentNo());
			}
		}
	}

	@Override
	public Enumeration<Equipment> getAllEquipments() {
		return Collections.enumeration(this.idsMap.values());
	}

	@Override
	public List<Equipment> findByConfig(KeyValueEntry<String, String>[] configs) {
		return findByConfig(configs, this.idsMap.values());
	}

	@Override
	public List<Equipment> findByConfig(KeyValueEntry<String, String>[] configs, int equipmentType) {
		// A type with no registered equipment passes a null collection, which makes the search
		// return null.
		return findByConfig(configs, this.typeMap.get(equipmentType));
	}

	protected List<Equipment> findByConfig(KeyValueEntry<String, String>[] configs, Collection<Equipment> cls) {
		// Returns null, not an empty list, when there are no criteria, no collection or no match.
		if (configs == null || configs.length == 0) {
			return null;
		}
		if (cls == null) {
			return null;
		}
		List<Equipment> list = null;
		for (Equipment e : cls) {
			EquipmentConfig config = e.getEquipmentConfig();
			if (config == null) {
				continue;
			}
			int sameCount = 0;
			for (KeyValueEntry<String, String> c : configs) {
				// getConfigValue falls back to parameter defaults, so a default value can satisfy
				// a criterion.
				String configV = config.getConfigValue(c.getKey());
				if (configV == null || configV.length() == 0) {
					// A missing value ends the loop early and leaves sameCount below
					// configs.length, so the equipment is rejected. With criteria k1=a and k2=b,
					// an equipment that has k1=a and no k2 counts 1 of 2.
					break;
				}
				if (configV.equals(c.getValue())) {
					sameCount++;
				}
			}
			if (sameCount == configs.length) {
				if (list == null) {
					list = new LinkedList<>();
				}
				list.add(e);
			}
		}
		return list;
	}

	@Override
	public List<Equipment> getByEquipmentsTypes(int... equipmentTypes) {
		List<Equipment> list = null;
		if (equipmentTypes != null && equipmentTypes.length > 0) {
			// Repeating a type in the arguments adds that type's equipment again.
			for (int type : equipmentTypes) {
				Collection<Equipment> l = this.typeMap.get(type);
				if (l != null && !l.isEmpty()) {
					if (list == null) {
						list = new LinkedList<>();
					}
					list.addAll(l);
				}
			}
		}
		return list == null ? Collections.emptyList() : list;
	}

	@Override
	public List<Equipment> getEquipmentsByActionClass(Class<?> actionClass) {
		if (actionClass == null) {
			return Collections.emptyList();
		}
		List<Equipment> list = null;
		for (Equipment eq : this.idsMap.values()) {
			if (eq.getEquipmentAction() != null && actionClass.isAssignableFrom(eq.getEquipmentAction().getClass())) {
				if (list == null) {
					list = new LinkedList<>();
				}
				list.add(eq);
			}
		}
		return list == null ? Collections.emptyList() : list;
	}

	@Override
	public List<Equipment> getEquipmentsByActionClasses(Class<?>... actionClasses) {
		List<Equipment> list = null;
		if (actionClasses != null && actionClasses.length > 0) {
			for (Equipment eq : this.idsMap.values()) {
				if (eq.getEquipmentAction() != null) {
					for (Class<?> actionClass : actionClasses) {
						if (actionClass == null) {
							continue;
						}
						if (actionClass.isAssignableFrom(eq.getEquipmentAction().getClass())) {
							if (list == null) {
								list = new LinkedList<>();
							}
							list.add(eq);
							// The break ensures each equipment is added at most once, even if it
							// matches several classes.
							break;
						}
					}
				}
			}
		}
		return list == null ? Collections.emptyList() : list;
	}

	@Override
	public List<Equipment> getEquipmentsByActionClasses(String channelNo, Class<?>... actionClasses) {
		List<Equipment> list = null;
		if (actionClasses != null && actionClasses.length > 0 && channelNo != null && channelNo.length() > 0) {
			for (Equipment eq : this.idsMap.values()) {
				if (eq.getEquipmentAction() != null) {
					for (Class<?> actionClass : actionClasses) {
						if (actionClass == null) {
							continue;
						}
						if (actionClass.isAssignableFrom(eq.getEquipmentAction().getClass())) {
							List<String> chs = eq.getChannelNos();
							// Equipment that matches the class but does not list the channel is
							// skipped; both conditions must hold.
							if (chs == null || !chs.contains(channelNo)) {
								continue;
							}
							if (list == null) {
								list = new LinkedList<>();
							}
							list.add(eq);
							break;
						}
					}
				}
			}
		}
		return list == null ? Collections.emptyList() : list;
	}
}
