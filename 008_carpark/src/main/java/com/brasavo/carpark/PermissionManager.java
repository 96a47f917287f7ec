/*
 * Keeps a registry of permission ids and display names, grouped by permission type in nested
 * concurrent maps. addPermission fills it, and it is read back as unmodifiable views, name-sorted
 * lists or filtered id sets. checkHostLoginPermission reconciles the client-type entries whose ids
 * carry the host-login prefix against the given hosts: it adds new or renamed entries and deletes
 * stale ones. It compares against a snapshot of the current prefixed entries taken by
 * getExitLoginHostPermission.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkRolePermission;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.KeyValueEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionManager {
	/**
	 * AL准入权限
	 */
	public final static int PERMISSION_CLIENT = 0;
	/**
	 * Web管理权限
	 */
	public final static int PERMISSION_WEB_MANAGER = 1;
	/**
	 * Prefix joined with a host_no to form a per-host login permission id; reconciliation only
	 * touches ids that start with it.
	 */
	public final static String CLIENT_LOGIN_PERPIFX = "long_host_client_";

	/**
	 * Permission type maps to (permission id maps to display name).
	 */
	private ConcurrentHashMap<Integer, Map<String, String>> permissionMap = new ConcurrentHashMap<Integer, Map<String, String>>();

	public void addPermission(String id, String name, int type) {
		Integer permissionType = type;
		Map<String, String> m;
		m = permissionMap.get(permissionType);
		if (m == null) {
			// putIfAbsent lets concurrent first adders for a type agree on one inner map, so no
			// entry is lost to a map that gets replaced.
			Map<String, String> m1 = new ConcurrentHashMap<String, String>();
			Map<String, String> m2 = permissionMap.putIfAbsent(permissionType,
					m1);
			if (m2 != null) {
				m = m2;
			} else {
				m = m1;
			}
		}
		// A repeated id overwrites the stored name.
		m.put(id, name);
	}

	public List<KeyValueEntry<String, String>> toPermissionList(
			Map<String, String> permissionmap) {

		if (permissionmap == null || permissionmap.isEmpty()) {
			// Null or empty input yields a new empty mutable list.
			return new LinkedList<KeyValueEntry<String, String>>();
		}
		// Orders entries by display name with null treated as "". For {a=Zeta, b=null, c=Alpha}
		// the result is b, c, a. Ties come out in no guaranteed order.
		final PriorityQueue<KeyValueEntry<String, String>> en = new PriorityQueue<KeyValueEntry<String, String>>(
				permissionmap.size(),
				new Comparator<KeyValueEntry<String, String>>() {

					@Override
					public int compare(
							KeyValueEntry<String, String> o1,
							KeyValueEntry<String, String> o2) {
						String v1 = o1.getValue();
						String v2 = o2.getValue();
						if (v1 == null) {
							v1 = "";
						}
						if (v2 == null) {
							v2 = "";
						}
						return v1.compareTo(v2);
					}
				});

		for (Map.Entry<String, String> e : permissionmap.entrySet()) {
			en.offer(new KeyValueEntry<String, String>(e.getKey(), e.getValue()));
		}
		KeyValueEntry<String, String> e;
		List<KeyValueEntry<String, String>> llist = new ArrayList<KeyValueEntry<String, String>>(
				permissionmap.size());
		while ((e = en.poll()) != null) {
			llist.add(e);
		}

		return llist;
	}

	public Map<String, String> getPermissionMap(int permissionType) {
		Map<String, String> m;
		m = permissionMap.get(permissionType);
		if (m != null) {
			// A read-only live view, so later addPermission calls show through it.
			return Collections.unmodifiableMap(m);
		}
		return Collections.emptyMap();
	}

	public void checkHostLoginPermission(Map<String, CarparkHost> hostMaps) {
		Map<String, String> allLonginHostMap = new LinkedHashMap<String, String>();
		// With null or empty hosts, nothing is desired, so every prefixed client entry is removed
		// below.
		if (hostMaps != null && !hostMaps.isEmpty()) {

			for (CarparkHost h : hostMaps.values()) {

				allLonginHostMap.put(CLIENT_LOGIN_PERPIFX + h.getHost_no(),
						"(" + L.get("loginHostPermission", h.getHost_name())
								+ ")");
			}

		}
		Map<String, String> exitMap = getExitLoginHostPermission();

		for (Map.Entry<String, String> ens : allLonginHostMap.entrySet()) {
			// Removing from the snapshot as each host matches leaves only stale prefixed ids in
			// exitMap afterwards.
			String v1 = exitMap.remove(ens.getKey());
			if (v1 == null) {
				addPermission(ens.getKey(), ens.getValue(), PERMISSION_CLIENT);
			} else if (!v1.equals(ens.getValue())) {
				addPermission(ens.getKey(), ens.getValue(), PERMISSION_CLIENT);
			}
		}

		if (!exitMap.isEmpty()) {

			for (String s : exitMap.keySet()) {
				Map<String, String> m1 = this.permissionMap
						.get(PERMISSION_CLIENT);
				if (m1 != null) {
					m1.remove(s);
				}

			}
		}
	}

	private Map<String, String> getExitLoginHostPermission() {
		// A fresh copy, so the removals in checkHostLoginPermission do not touch the registry.
		Map<String, String> allLonginHostMap = new LinkedHashMap<String, String>();
		Map<String, String> all = permissionMap.get(PERMISSION_CLIENT);
		if (all != null) {
			for (Map.Entry<String, String> entry : all.entrySet()) {

				if (entry.getKey().startsWith(CLIENT_LOGIN_PERPIFX)) {
					allLonginHostMap.put(entry.getKey(), entry.getValue());
				}
			}
			return allLonginHostMap;
		}
		return allLonginHostMap;
	}

	public Set<String> getAllPermison(int type) {

		Map<String, String> all = permissionMap.get(type);
		if (all != null) {
			return Collections.unmodifiableSet(all.keySet());
		}
		return Collections.emptySet();

	}

	/**
	 * Keeps only permission numbers from the role list that are registered for the type; null
	 * numbers are skipped, duplicates collapse, and unknown numbers are dropped.
	 */
	public Set<String> getValidPermission(List<CarparkRolePermission> list,
			int type) {
		Set<String> set = new HashSet<String>();
		Map<String, String> all = permissionMap.get(type);
		if (all == null || list == null) {
			return set;
		}
		for (CarparkRolePermission p : list) {
			if (p.getPermission_no() != null
					&& all.containsKey(p.getPermission_no())) {
				set.add(p.getPermission_no());
			}

		}
		return set;
	}

}
