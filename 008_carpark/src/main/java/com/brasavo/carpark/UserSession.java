/*
 * Holds one CarparkUser together with its duty number, role, permission codes and a map of named
 * attributes. hasPermission decides access from the user's role number first and then from the
 * permission set. The remaining members are plain accessors over the same fields.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkDutyNumber;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkUser;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户会话
 */
public class UserSession {
	private CarparkUser user;
	private CarparkDutyNumber dutyNumber;
	private Set<String> permissions;
	/**
	 * Backed by a ConcurrentHashMap, so a null name or value makes put, get and remove throw
	 * NullPointerException.
	 */
	private final Map<String, Object> attributes;
	private CarparkRole role;
	
	public CarparkUser getUser() {
		return user;
	}

	public UserSession(CarparkUser user) {
		super();
		this.user = user;
		this.attributes = new ConcurrentHashMap<String, Object>();
	}
	
	public Object setAttribute(String name, Object value) {
		return this.attributes.put(name, value);
	}

    public CarparkRole getRole() {
        return this.role;
    }
    public void setRole(CarparkRole role) {
        this.role = role;
    }

	public Object removeAttribute(String name) {
		return this.attributes.remove(name);
	}

	/**
	 * Enumerates the live key set, which is weakly consistent while other threads add or remove
	 * attributes.
	 */
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(this.attributes.keySet());
	}

	/**
	 * Unchecked cast to whatever T the caller expects, so a wrong type fails with
	 * ClassCastException at the caller's assignment rather than here. An unknown name gives null.
	 */
	public <T> T getAttribute(String name){
		return (T)(this.attributes.get(name));
	}

	public CarparkDutyNumber getDutyNumber(){
		return dutyNumber;
	}
	public void setDutyNumber(CarparkDutyNumber dutyNumber){
		this.dutyNumber = dutyNumber;
	}

	public Set<String> getPermissions() {
		return this.permissions;
	}

	public void setPermissions(Set<String> permissions) {
		this.permissions = permissions;
	}

	//判断是否有权限，角色编号为"1"时拥有全部权限
	public boolean hasPermission(String permissionCode) {
		// Checks run in order: a null code or null user is denied before the role number is looked
		// at.
		if(permissionCode == null){
			return false;
		}
		if(user == null){
			return false;
		}
		if("1".equals(user.getRole_no())){
			return true;
		}
		// A user whose role number is not "1" and who has no permission set is denied every code.
		if(this.permissions == null){
			return false;
		}
		if(this.permissions.contains(permissionCode)){
			return true;
		}
		return false;
	}
}
