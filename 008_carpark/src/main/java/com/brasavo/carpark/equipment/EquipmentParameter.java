/*
 * Describes one configurable parameter of a piece of equipment. This includes its name and
 * descriptions, its default value, its selectable key/value options, whether the value must be
 * unique, and whether it is typed freely or picked from the options. It also records an optional
 * parent parameter key, a use code and an associated equipment type. clone gives callers an
 * independent copy of the scalar fields, which they can adjust without touching the shared
 * definition.
 */
package com.brasavo.carpark.equipment;

import com.brasavo.framework.KeyValueEntry;

import java.util.List;

/**
 * @description     设备的参数项描述信息
 */
public class EquipmentParameter implements Cloneable {
    
    /**
     * 文本输入类型
     */
	public static final int SELECT_TYPE_TEXT = 0;
	
	/**
	 * 选择类型
	 */
	public static final int SELECT_TYPE_SELECT = 1;
	
	 /**
     * 参数项的名称
     */
    private String parameterName;

    /**
     * 参数项名称的描述
     */
    private String parameterNameDes;

    /**
     * 参数选项值
     */
    private List<KeyValueEntry<String, String>> parameterSelectValues;

    /**
     * 参数值的描述信息
     */
    private String parameterValueDes;

    /**
     * 默认配置的值
     */
    private String parameterDefaultValue;

    /**
     * 此属性的值是否必须保持唯一
     */
    private boolean unique;
    
    /**
     * 输入的类型，0表示自由输入，1表示手动选择
     */
    private int inputType;
    
    /**
     * 当前参数项的父参数项对应的命名参数key，没有父参数项则为null
     */
    private String parentParameterKey;
    
    /**
     * Starts at -1, so a parameter that never had a use assigned can be told apart from use 0.
     */
    private int use = -1;
    
    /**
     * 当前参数关联的设备类型，如果没有则为null
     */
    private Integer associatedEquipmentType;

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterNameDes() {
        return parameterNameDes;
    }

    public void setParameterNameDes(String parameterNameDes) {
        this.parameterNameDes = parameterNameDes;
    }

    public String getParameterValueDes() {
        return parameterValueDes;
    }

    public void setParameterValueDes(String parameterValueDes) {
        this.parameterValueDes = parameterValueDes;
    }

    public String getParameterDefaultValue() {
        return parameterDefaultValue;
    }

    public void setParameterDefaultValue(String parameterDefaultValue) {
        this.parameterDefaultValue = parameterDefaultValue;
    }
    
    public Integer getAssociatedEquipmentType() {
		return associatedEquipmentType;
	}
    
    public void setAssociatedEquipmentType(Integer associatedEquipmentType) {
    	this.associatedEquipmentType = associatedEquipmentType;
	}

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public List<KeyValueEntry<String, String>> getParameterSelectValues() {
        return parameterSelectValues;
    }

    public void setParameterSelectValues(List<KeyValueEntry<String, String>> parameterSelectValues) {
        this.parameterSelectValues = parameterSelectValues;
    }

	/**
	 * The value is 0 for SELECT_TYPE_TEXT (free input) or 1 for SELECT_TYPE_SELECT (choose from
	 * parameterSelectValues).
	 */
	public int getInputType() {
		return inputType;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public int getUse() {
		return use;
	}

	public void setUse(int use) {
		this.use = use;
	}

	public String getParentParameterKey() {
		return parentParameterKey;
	}

	public void setParentParameterKey(String parentParameterKey) {
		this.parentParameterKey = parentParameterKey;
	}
	/**
	 * Shallow copy from Object.clone. The clone gets its own primitive and String fields, but
	 * shares the parameterSelectValues list and its entries with the original.
	 */
	@Override
	public EquipmentParameter clone(){
		try {
			return (EquipmentParameter)super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen in practice, because the class implements Cloneable. The checked
			// exception is wrapped only to satisfy the compiler.
			throw new RuntimeException(e);
		}
	}
}
