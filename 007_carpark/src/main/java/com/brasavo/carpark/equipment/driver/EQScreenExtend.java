/*
 * Lets each deployment customise what driver-generated screens show: how many items, which
 * key/value entries, and how extra space-type names map to codes and display text.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.framework.KeyValueEntry;

import java.util.List;
import java.util.Map;

/**
 * 针对不同驱动生成的显示内容有所不同，此处允许使用者进行二次定制
 */
public interface EQScreenExtend {

	public int getMaxDisplayCount();

	public List<KeyValueEntry<String, String>> getDisplayKeyValueEntry();

	public Integer getExtendSpaceTypeNoCode(String spaceTypeName);

	public Map<Integer, String> getExtendSpaceTypeNoCodeValue(List<EQScreenAction.DisplaySpaceConfig> displaySpaceConfigs, Map<String, Integer> typeNoCodes, EQScreenAction action);
}
