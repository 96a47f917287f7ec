/*
 * Holds the descriptive fields of one piece of equipment, along with its driver, its action and
 * its configuration. It adds a lazily created attribute map for free-form extras. When the
 * configuration is replaced, it compares the old and new values key by key and tells registered
 * listeners which keys changed. It reports the equipment's IP by reading the "ip" key of the
 * current configuration. Its connection state comes from the attached action, and is DISCONNECTED
 * when there is no action or the action gives no state.
 */
package com.brasavo.carpark.equipment;

import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @description 默认的设备实现,实现了设备相关的大部分方法
 */
public class DefaultEquipment implements Equipment {

    /**
     * 设备编号
     */
    private String equipmentNo;
    
    /**
     * 母设备编号
     */
    private String parentEquipmentNo;

    /**
     * 设备名称
     */
    private String name;

    /**
     * 生产商信息
     */
    private String manufacturer;

    /**
     * 设备描述信息
     */
    private String description;

    /**
     * 设备类型
     */
    private int type;

    /**
     * Use code, exposed through getUse/setUse. It is 0 until set.
     */
    private int use;

    /**
     * 设备型号
     */
    private String model;

    /**
     * 设备序列号
     */
    private String serialNo;
    
    /**
     * 关联的通道编号列表
     */
    private List<String> channelNos;

    /**
     * Equipment持有的属性Map
     */
    private Map<String, Object> atrributes;

    /**
     * 驱动
     */
    private EquipmentDriver equipmentDriver;

    /**
     * Equipment配置信息
     */
    private EquipmentConfig equipmentConfig;

    /**
     * equipment行为
     */
    private EquipmentAction equipmentAction;

    /**
     * CopyOnWriteArray能够保证添加、删除和遍历元素是线程安全的,非常适合于用作监听器集合进行事件通知的列表
     */
    private CopyOnWriteArraySet<EquipmentConfigChanngedListener> equipmentConfigChanngedListeners;
    
    /**
     * Configuration key that getIp reads.
     */
    private final static String ipconfigKey = "ip";

    /**
     * 获取设备标识
     *
     * @return 设备标识
     */
    public String getEquipmentNo() {
        return equipmentNo;
    }

    public void setEquipmentNo(String equipmentNo) {
        this.equipmentNo = equipmentNo;
    }

    /**
     * 获取设备名称
     *
     * @return 设备名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取设备生产商信息
     *
     * @return 设备生产商信息
     */
    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * 获取设备描述
     *
     * @return 设备描述
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

	@Override
	public int getUse() {
		return use;
	}

	@Override
	public void setUse(int use) {
		this.use = use;
	}

    /**
     * 获取设备型号
     *
     * @return 设备型号
     */
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Creates the attribute map on first write, with a double-checked lock on this object so that
     * two concurrent first writers share one map. Only setAttribute calls it, so reads never
     * allocate.
     */
    private Map<String, Object> getAtrributesMap() {
        if (this.atrributes == null) {
            synchronized (this) {
                if (this.atrributes == null) {
                    atrributes = new ConcurrentHashMap<String, Object>();
                }
            }
        }
        return this.atrributes;
    }

    /**
     * 设置属性信息
     *
     * @param name 属性名称
     * @param value 属性值
     */
    public void setAttribute(String name, Object value) {
        // Null names and null values are silently ignored. This follows from ConcurrentHashMap,
        // which rejects null keys and null values.
        if (name != null && value != null) {
            getAtrributesMap().put(name, value);
        }
    }

    /**
     * 获取属性信息
     *
     * @param name 属性名称
     * @return 属性值
     */
    public Object getAttribute(String name) {
        // Reads the field once into a local, so the null check and the lookup see the same map.
        // Before any attribute has been set, this returns null without creating the map.
        Map<String, Object> attributeMap = atrributes;
        if (name != null && attributeMap != null) {
            return attributeMap.get(name);
        }
        return null;
    }

    /**
     * 删除属性信息
     *
     * @param name 属性名称
     * @return 属性值
     */
    public Object removeAttribute(String name) {
        Map<String, Object> attributeMap = atrributes;
        if (name != null && attributeMap != null) {
            return attributeMap.remove(name);
        }
        return null;
    }

    /**
     * 获取所维护的所有属性名的枚举
     *
     * @return 所维护的所有属性名的枚举
     */
    public Enumeration<String> getAttributeNames() {
        // With no map yet, it returns an empty enumeration. Otherwise it enumerates the live key
        // set, which reflects concurrent puts and removes without throwing
        // ConcurrentModificationException.
        Map<String, Object> attributeMap = atrributes;
        Collection<String> cl = null;
        if (attributeMap == null) {
            cl = new ArrayList<String>(0);
        } else {
            cl = attributeMap.keySet();
        }
        return Collections.enumeration(cl);
    }

    /**
     * 获取设备序列号
     *
     * @return 设备序列号
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * 获取设备的驱动程序
     *
     * @return 设备的驱动程序
     */
    public EquipmentDriver getDriver() {
        return this.equipmentDriver;
    }

    public void setEquipmentDriver(EquipmentDriver equipmentDriver) {
        this.equipmentDriver = equipmentDriver;
    }

    /**
     * 获取设备配置信息
     *
     * @return 设备配置信息
     */
    public EquipmentConfig getEquipmentConfig() {
        return equipmentConfig;
    }

    /**
     * 设置设备配置信息
     *
     * @param equipmentConfig 设备配置信息
     */
    public void setEquipmentConfig(EquipmentConfig equipmentConfig) {
        // The new config is stored before any comparison is made. Listeners are called only when
        // both the old and new configs are non-null, so setting the first config or clearing it
        // notifies no one.
        EquipmentConfig old = this.equipmentConfig;
        this.equipmentConfig = equipmentConfig;
        if (equipmentConfig == null || old == null) {
            return;
        }

        // Takes a local copy of the listener set, so that lazy creation in
        // addEquipmentConfigChanngedListener cannot swap it mid-check.
        CopyOnWriteArraySet<EquipmentConfigChanngedListener> es = this.equipmentConfigChanngedListeners;
        if (es == null || es.isEmpty()) {
            return;
        }

        Map<String, KeyValueEntry<String, String>> changedProperties = null;
        // Only keys listed by the new config are compared. A key that exists only in the old
        // config is never reported as changed.
        Enumeration<String> els = equipmentConfig.getConfigKeys();
        if (els != null) {
            while (els.hasMoreElements()) {
                String name = els.nextElement();
                String oldValue = old.getConfigValue(name);
                String newValue = equipmentConfig.getConfigValue(name);
                // A missing value and an empty value both become "", so a change from null to ""
                // is not reported.
                if (oldValue == null) {
                    oldValue = "";
                }
                if (newValue == null) {
                    newValue = "";
                }
                // For example, if "port" was "8000" and is now "8001", the map gets the entry port
                // -> (old "8000", new "8001"). The LinkedHashMap keeps the order in which the keys
                // were enumerated.
                if (!oldValue.equals(newValue)) {
                    if (changedProperties == null) {
                        changedProperties = new LinkedHashMap<String, KeyValueEntry<String, String>>();
                    }
                    changedProperties.put(name, new KeyValueEntry<String, String>(oldValue, newValue));
                }
            }
        }

        // Every listener receives the same map instance, and only when at least one key differs.
        if (changedProperties != null && !changedProperties.isEmpty()) {
            //配置信息发生了变化，通知相关的监听器
            for (EquipmentConfigChanngedListener l : es) {
                l.onConfigPropertyChange(changedProperties);
            }
        }
    }

    /**
     * 获取设备行为
     *
     * @return 设备行为
     */
    @SuppressWarnings("unchecked")
	public <T extends EquipmentAction> T getEquipmentAction() {
        // Unchecked cast to whatever type the caller asks for. A wrong target type fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) equipmentAction;
    }

    public void setEquipmentAction(EquipmentAction equipmentAction) {
        this.equipmentAction = equipmentAction;
    }

    /**
     * 获取母设备的no
     * @return 母设备编号
     */
    public String getParentEquipmentNo() {
        return parentEquipmentNo;
    }

    public void setParentEquipmentNo(String parentEquipmentNo) {
        this.parentEquipmentNo = parentEquipmentNo;
    }

    /**
     * 为当前设备添加配置变更监听器
     *
     * @param l 设备配置变更监听器
     */
    public void addEquipmentConfigChanngedListener(EquipmentConfigChanngedListener l) {
        // Null listeners are ignored. The set is created lazily with the same double-checked
        // pattern as the attribute map. Being a set, it means adding the same listener twice
        // leaves a single entry.
        if (l != null) {
            if (this.equipmentConfigChanngedListeners == null) {
                synchronized (this) {
                    if (this.equipmentConfigChanngedListeners == null) {
                        this.equipmentConfigChanngedListeners = new CopyOnWriteArraySet<EquipmentConfigChanngedListener>();
                    }
                }
            }

            this.equipmentConfigChanngedListeners.add(l);
        }
    }

    /**
     * 移除当前设备配置变更监听器
     *
     * @param l 设备配置变更监听器
     */
    public void removeEquipmentConfigChanngedListener(EquipmentConfigChanngedListener l) {
        if (this.equipmentConfigChanngedListeners != null && l != null) {
            this.equipmentConfigChanngedListeners.remove(l);
        }
    }
    
	/**
	 * 获取该设备下所关联的通道编号列表
	 * @return 所关联的通道编号列表
	 */
    @Override
	public List<String> getChannelNos() {
		return channelNos;
	}

    /**
     * 设置该设备下所关联的通道编号列表
     * @param channelNos 所关联的通道编号列表
     */
	@Override
	public void setChannelNos(List<String> channelNos) {
		this.channelNos = channelNos;
	}

	/**
	 * Returns null when no config is set or when the config has no "ip" value.
	 */
	@Override
	public String getIp() {
		EquipmentConfig config = getEquipmentConfig();
		if(config!=null){
			return config.getConfigValue(ipconfigKey);
		}
		return null;
	}

	/**
	 * Treats both a missing action and a null state from the action as DISCONNECTED, so callers
	 * never receive null.
	 */
	@Override
	public EquipmentState getEquipmentState() {
		EquipmentAction action = getEquipmentAction();
		if(action==null){
			return EquipmentState.DISCONNECTED;
		}
		EquipmentState s = action.getEquipmentState();
		if(s==null){
			s = EquipmentState.DISCONNECTED;
		}
		return s;
	}

}
