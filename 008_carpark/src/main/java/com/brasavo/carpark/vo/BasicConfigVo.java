/*
 * Holds one car park together with its hosts, roles and users so they can be passed around as a
 * single configuration object. The fields are protected, so subclasses such as the deployment
 * record read and write them directly.
 */
package com.brasavo.carpark.vo;

import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkUser;

import java.util.List;

public class BasicConfigVo {
	protected List<CarparkHost> hostList;
	protected Carpark carpark;
	protected List<CarparkRole> roleList;
	protected List<CarparkUser> userList;

	public List<CarparkHost> getHostList() {
		return hostList;
	}

	/**
	 * The setters store the list reference they are given, so later changes the caller makes to
	 * that list show through the getters.
	 */
	public void setHostList(List<CarparkHost> hostList) {
		this.hostList = hostList;
	}

	public Carpark getCarpark() {
		return carpark;
	}

	public void setCarpark(Carpark carpark) {
		this.carpark = carpark;
	}

	public List<CarparkRole> getRoleList() {
		return roleList;
	}

	public void setRoleList(List<CarparkRole> roleList) {
		this.roleList = roleList;
	}

	public List<CarparkUser> getUserList() {
		return userList;
	}

	public void setUserList(List<CarparkUser> userList) {
		this.userList = userList;
	}

	

}
