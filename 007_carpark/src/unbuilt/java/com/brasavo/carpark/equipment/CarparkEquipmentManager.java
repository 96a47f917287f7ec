/*
 * Holds registered equipment in two indexes, one by equipment number and one by type. It answers
 * queries by number, type, action class, channel and configuration values. Registration and
 * removal lock the manager so both indexes change together, while queries read the concurrent maps
 * without locking and may see a change part-way through. Most list queries return an empty list
 * when nothing matches, but getByEquipmentType and the findByConfig methods return null instead.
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

/**
 * 停车系统设备管理
 */
public class CarparkEquipmentManager implements EquipmentManager {

    /**
     * Maps each type to the equipment of that type. A type's queue is created on the first
     * registration and removed when its last equipment is unregistered.
     */
    private Map<Integer, Collection<Equipment>> typeMap = new ConcurrentHashMap<Integer, Collection<Equipment>>();
    
    private Map<String,Equipment> idsMap = new ConcurrentHashMap<String,Equipment>();
    
	@Override
	public Equipment getByEquipmentNo(String eqNo) {
		if (eqNo==null) {
			return null;
		}else{
			return idsMap.get(eqNo);
		}
	}

	@Override
	public Collection<Equipment> getByEquipmentType(int equipmentType) {
		Collection<Equipment> list = typeMap.get(equipmentType);
		if (list!=null) {
			// A read-only live view of the queue, or null once no equipment of that type is
			// registered.
			return Collections.unmodifiableCollection(list);
		}else{
			return null;
		}
	}
	

	@Override
	public List<Equipment> getByEquipmentsTypes(int... equipmentTypes) {
		List<Equipment> list = null;
		
		if (equipmentTypes!=null && equipmentTypes.length>0) {
			// Results follow argument order, and a type passed twice contributes its equipment
			// twice.
			for (int type : equipmentTypes) {
				Collection<Equipment> l = typeMap.get(type);
				
				if (l!=null && !l.isEmpty()) {
					if (list==null) {
						list = new LinkedList<Equipment>();
					}
					list.addAll(l);
				}
			}
		}
		
		return list==null ? Collections.<Equipment>emptyList() : list;
	}

	@Override
	public List<Equipment> getEquipmentsByActionClass(Class<?> actionClass) {
		if(actionClass==null){
			return Collections.emptyList();
		}
		
		List<Equipment> list = null;
		
		for (Equipment eq : idsMap.values()) {
			
			// isAssignableFrom matches the class itself and any subclass or implementation.
			// Passing an interface or base action class therefore finds all equipment whose action
			// derives from it.
			if (eq.getEquipmentAction()!=null && actionClass.isAssignableFrom(eq.getEquipmentAction().getClass())) {
				if (list==null) {
					list = new LinkedList<Equipment>();
				}
				list.add(eq);
			}
		}
		
		return list==null ? Collections.<Equipment>emptyList() : list;
	}

	@Override
	public List<Equipment> getEquipmentsByActionClasses(Class<?>... actionClasses) {
		List<Equipment> list = null;
		
		if (actionClasses!=null && actionClasses.length>0) {
			for (Equipment eq : idsMap.values()) {
				
				if (eq.getEquipmentAction()!=null) {
				    
					for (Class<?> actionClass : actionClasses) {
						
						if(actionClass==null){
							continue;
						}

						if (actionClass.isAssignableFrom(eq.getEquipmentAction().getClass())) {
							
							if (list==null) {
								list = new LinkedList<Equipment>();
							}
							
							list.add(eq);
							// Stopping at the first matching class means each equipment appears at
							// most once.
							break;
						}
					}
				}
			}
		}
		
		return list==null ? Collections.<Equipment>emptyList() : list;
	}

	@Override
	public List<Equipment> getEquipmentsByActionClasses(String channelNo,
			Class<?>... actionClasses) {
		List<Equipment> list = null;
		
		if (actionClasses!=null && actionClasses.length>0 && channelNo!=null && channelNo.length()>0) {
			for (Equipment eq : idsMap.values()) {
				
				if (eq.getEquipmentAction()==null) {
					continue;
				}
				
				for (Class<?> actionClass : actionClasses) {
					
					if(actionClass==null || !actionClass.isAssignableFrom(eq.getEquipmentAction().getClass())){
						continue;
					}
					
					List<String> chs = eq.getChannelNos();
					
					// Equipment qualifies only when its action matches one of the classes and its
					// channel list contains the channel. A null or empty channel yields an empty
					// list.
					if (chs!=null && chs.contains(channelNo)) {
						
						if (list==null) {
							list = new LinkedList<Equipment>();
						}
						
						list.add(eq);
						
						break;
					}
				}
			}
		}
		
		return list==null ? Collections.<Equipment>emptyList() : list;
	}

	@Override
	public void registerEquipment(Equipment equipment) {
	    
		if (equipment !=null) {
		    
		    synchronized (this) {
		        
		        // ConcurrentHashMap rejects null keys, so the equipment number and type must be
		        // non-null. A second equipment with an already registered number is ignored,
		        // leaving the first in place.
		        if (idsMap.get(equipment.getEquipmentNo()) == null) {
	                
		            idsMap.put(equipment.getEquipmentNo(), equipment);
		            
		            Collection<Equipment> l = typeMap.get(equipment.getType());
		            
		            if (l == null) {
		                l = new ConcurrentLinkedQueue<Equipment>();
		                
		                typeMap.put(equipment.getType(), l);
		            }
		            
		            l.add(equipment);
		        }
            }
		}
	}

	@Override
	public void unRegisterEquipment(Equipment equipment) {
		
		if (equipment !=null) {
			
			synchronized (this) {
			    
	            Collection<Equipment> cl = typeMap.get(equipment.getType());
	            if (cl!=null) {
	                
	                Iterator<Equipment> it = cl.iterator();
	                
	                while(it.hasNext()){
	                    Equipment e1 = it.next();
	                    
	                    // Matches by identity or by equal number, so a different object carrying
	                    // the same number removes the registered one.
	                    if (equipment==e1 || e1.getEquipmentNo().equals(equipment.getEquipmentNo())) {
	                        it.remove();
	                        break;
	                    }
	                }
	            }
	            
	            if (cl!=null && cl.isEmpty()) {
	                
	                typeMap.remove(equipment.getType());
	            }
	            
	            idsMap.remove(equipment.getEquipmentNo());
            }
		}
	}

	@Override
	public Enumeration<Equipment> getAllEquipments() {
		return Collections.enumeration(idsMap.values());
	}

    @Override
    public List<Equipment> findByConfig(KeyValueEntry<String, String>[] configs) {
        
        return findByConfig(configs, idsMap.values());
    }

    @Override
    public List<Equipment> findByConfig(KeyValueEntry<String, String>[] configs, int equipmentType) {
        
        return findByConfig(configs, typeMap.get(equipmentType));
    }
    
    protected List<Equipment> findByConfig(KeyValueEntry<String, String>[] configs, Collection<Equipment> cls){
        
        // Null is returned for no criteria, an unknown type, or no match.
        if(configs==null || configs.length==0)return null;
        
        List<Equipment> list = null;
        
        if (cls == null) {
            return null;
        }
        
        for (Equipment e : cls) {
            
            EquipmentConfig config = e.getEquipmentConfig();
            if (config == null) {
                continue;
            }
            
            int sameCount = 0;
            
            for (KeyValueEntry<String, String> c : configs) {
                String configV = config.getConfigValue(c.getKey());
                if (configV==null || configV.length()==0) {
                    break;
                }else if(configV.equals(c.getValue()) ){
                    sameCount++;
                }
            }
            
            if (sameCount == configs.length) {
                if (list==null) {
                    list = new LinkedList<Equipment>();
                }
                
                list.add(e);
            }
        }
        
        return list;
    }
}
