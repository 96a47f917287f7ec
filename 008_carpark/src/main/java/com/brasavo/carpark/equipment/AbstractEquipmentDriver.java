/*
 * Base driver that also serves as its own equipment definition: subclasses fill the protected
 * descriptive fields in init and supply the start, stop and parameter-definition hooks.
 * createEquipment makes a DefaultEquipment bound to this driver. startEquipment and stopEquipment
 * wrap the subclass hooks and register or unregister the equipment with the shared equipment
 * manager. createEquipmentConfig merges the supplied configuration with defaults taken from the
 * parameter definitions. The nested DefaultEquipmentConfig answers each lookup from the supplied
 * values first and falls back to those defaults.
 */
package com.brasavo.carpark.equipment;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractEquipmentDriver implements EquipmentDriver, EquipmentDefinition {
	protected String name;
	protected String alias;
	protected String supplier;
	protected String version;
	protected String description;
	protected int equipmentType;
	protected int driverType = 0;
	protected String[] parentDriverNames;
	protected boolean pcEquipment;
	protected boolean channelEquipment;
	protected int defaultUse = 1;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}
	@Override
	public void setAlias(String alias) {
		// A null or empty alias is ignored, so the previous alias stays in place.
		if (alias!=null && alias.length()>0) {
			this.alias = alias;
		}
	}

	@Override
	public String getSupplier() {
		return supplier;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void startEquipment(Equipment equipment, Map<String, String> config) {
		// Registration happens only after doStartEquipment returns; if the hook throws, the
		// equipment is not registered.
		doStartEquipment(equipment, config);
		ServiceUtil.getServiceContext().getEquipmentManager().registerEquipment(equipment);
	}

	@Override
	public void stopEquipment(Equipment equipment) {
		// The equipment is unregistered only after doStopEquipment returns normally.
		doStopEquipment(equipment);
		ServiceUtil.getServiceContext().getEquipmentManager().unRegisterEquipment(equipment);
	}

	@Override
	public EquipmentConfig createEquipmentConfig(Map<String, String> config) {
		EquipmentDefinition definition = getEquipmentDefinition();
		Map<String, String> defaultParamMap = null;
		if (definition != null) {
			List<EquipmentParameter> list = definition.getParameterDefinition();
			if (list != null && !list.isEmpty()) {
				// Maps each parameter name to its default value; if two definitions share a name,
				// the later one wins. With no definitions the map stays null and the config has
				// nothing to fall back on.
				defaultParamMap = new HashMap<>();
				for (EquipmentParameter p : list) {
					defaultParamMap.put(p.getParameterName(), p.getParameterDefaultValue());
				}
			}
		}
		return new DefaultEquipmentConfig(config, defaultParamMap);
	}

	protected abstract void doStartEquipment(Equipment equipment, Map<String, String> config);

	protected abstract void doStopEquipment(Equipment equipment);

	/**
	 * Sets the driver's name, type and flags; each driver calls it from its constructor.
	 */
	protected abstract void init();

	@Override
	public Equipment createEquipment(String equipmentNo) {
		DefaultEquipment df = new DefaultEquipment();
		df.setEquipmentNo(equipmentNo);
		df.setEquipmentDriver(this);
		df.setType(this.getEquipmentType());
		return df;
	}

	@Override
	public int getUseInputType() {
		return 0;
	}

	/**
	 * Assumes the equipment came from createEquipment; any other Equipment class fails the cast
	 * with ClassCastException.
	 */
	protected void setAction(Equipment e, EquipmentAction action) {
		((DefaultEquipment) e).setEquipmentAction(action);
	}

	@Override
	public EquipmentDefinition getEquipmentDefinition() {
		return this;
	}

	@Override
	public List<EquipmentParameter> getParameterDefinition() {
		// Built fresh on every call, unlike the support models below, which are collected on the
		// first call and then cached.
		List<EquipmentParameter> list = new LinkedList<>();
		addParameterDefinitionList(list);
		return list;
	}

	private List<KeyValueEntry<String,String>> supportModelsList;
	@Override
	public List<KeyValueEntry<String, String>> getSupportModels() {
		if (supportModelsList==null) {
			List<KeyValueEntry<String, String>> list = new LinkedList<>();
			addSupportModelsList(list);
			this.supportModelsList = list;
		}
		return this.supportModelsList;
	}

	@Override
	public int getEquipmentType() {
		return equipmentType;
	}

	@Override
	public int getDriverType() {
		return driverType;
	}

	@Override
	public String[] getParentDriverNames() {
		return parentDriverNames;
	}

	@Override
	public boolean isChannelEquipment() {
		return channelEquipment;
	}

	@Override
	public boolean isPcEquipment() {
		return pcEquipment;
	}

	protected abstract void addParameterDefinitionList(List<EquipmentParameter> list);

	protected void addSupportModelsList(List<KeyValueEntry<String, String>> list) {
	}

	private static class DefaultEquipmentConfig implements EquipmentConfig {
		private Map<String, String> configMap;
		private Map<String, String> defaultParamMap;

		private DefaultEquipmentConfig(Map<String, String> config, Map<String, String> defaultParamMap) {
			// A null or empty config leaves configMap null. A non-empty one is copied, so later
			// changes to the caller's map are not seen.
			if (config != null && !config.isEmpty()) {
				this.configMap = new LinkedHashMap<>(config);
			}
			this.defaultParamMap = defaultParamMap;
		}

		@Override
		public String getConfigValue(String configKey) {
			if (configKey == null) {
				return null;
			}
			String v = null;
			if (this.configMap != null) {
				v = configMap.get(configKey);
			}
			// An empty supplied value counts as missing: with config {k=""} and default {k="5"}
			// this returns "5".
			if ((v == null || v.length() == 0) && defaultParamMap != null) {
				v = defaultParamMap.get(configKey);
			}
			return v;
		}

		@Override
		public Enumeration<String> getConfigKeys() {
			// Lists only the parameter names from the definitions, not keys that appear only in
			// the supplied config.
			if (this.defaultParamMap != null) {
				return Collections.enumeration(this.defaultParamMap.keySet());
			}
			return Collections.enumeration(new ArrayList<String>(0));
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("config=");
			// Shows only the supplied values, not the defaults.
			builder.append(this.configMap);
			return builder.toString();
		}

		@Override
		public Integer getConfigIntValue(String configKey) {
			if (configKey == null) {
				return null;
			}
			Integer r = null;
			if (this.configMap != null) {
				String v = configMap.get(configKey);
				if (v != null && v.length() > 0) {
					// An unparsable value is swallowed and leaves r null, so the default is tried
					// next: a supplied "abc" with a default of "30" yields 30.
					try {
						r = Integer.valueOf(v);
					} catch (Exception e) {
					}
				}
			}
			if (r == null && defaultParamMap != null) {
				String v = defaultParamMap.get(configKey);
				if (v != null && v.length() > 0) {
					try {
						r = Integer.valueOf(v);
					} catch (Exception e) {
					}
				}
			}
			return r;
		}

		@Override
		public Long getConfigLongValue(String configKey) {
			if (configKey == null) {
				return null;
			}
			Long r = null;
			if (this.configMap != null) {
				String v = configMap.get(configKey);
				if (v != null && v.length() > 0) {
					try {
						r = Long.valueOf(v);
					} catch (Exception e) {
					}
				}
			}
			// Uses the same two-step fallback as getConfigIntValue, parsing with Long.valueOf.
			if (r == null && defaultParamMap != null) {
				String v = defaultParamMap.get(configKey);
				if (v != null && v.length() > 0) {
					try {
						r = Long.valueOf(v);
					} catch (Exception e) {
					}
				}
			}
			return r;
		}

	}
	@Override
	public boolean isSupportMultiChannel() {
		return true;
	}
	@Override
	public Map<Integer, String> getUseMap() {
		return null;
	}
	@Override
	public boolean isSupportParentDriveName(String driveName) {
		// Matching against the names from getParentDriverNames is exact and case-sensitive. A null
		// or empty name never matches.
		if (driveName==null || driveName.length()==0) {
			return false;
		}
		String[] names = getParentDriverNames();
		if (names == null || names.length==0) {
			return false;
		}
		for(String parentName : names) {
			if (driveName.equals(parentName)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public int getDefaultUse() {
		return this.defaultUse;
	}
	
	/**
	 * Looks up the property name + ".alias" in the service config, so "camera" reads
	 * "camera.alias". The name comes back unchanged when it is empty, when the context or its
	 * config is absent, or when the property is unset.
	 */
	protected String getAlisTypeName(String name){
		if (name==null || name.length()==0) {
			return name;
		}
		if (ServiceUtil.getServiceContext()==null || ServiceUtil.getServiceContext().getConfig()==null) {
			return name;
		}
		return ServiceUtil.getServiceContext().getConfig().getProperty(name + ".alias", name);
	}
	@Override
	public EquipmentSearcher getEquipmentSearcher() {
		return null;
	}
}
