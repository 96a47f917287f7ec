/*
 * Keeps a registry of permission ids and display names, grouped by permission type, and answers
 * queries against it. addPermission fills the per-type maps. checkHostLoginPermission keeps the
 * client-type host login entries in line with the current host list. The getters return read-only
 * views or filtered copies. Both map levels are concurrent maps, so entries can be added and read
 * from different threads.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkRolePermission;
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

/**
 * 权限管理清单
 *
 */
public class PermissionManager 
{
	public final static int PERMISSION_CLIENT=0;
	public final static int PERMISSION_WEB_MANAGER=1;
	public static final String  CLIENT_LOGIN_PERPIFX="long_host_client_";
	
	/**
	 * The outer key is the permission type; the inner map goes from id to display name.
	 */
	private ConcurrentHashMap<Integer,Map<String,String>> permissionMap=new ConcurrentHashMap<Integer, Map<String,String>>();
	
	public PermissionManager()
	{
		addPermission("visit_web_manage_index_page", "访问首页内容", PERMISSION_WEB_MANAGER);
	}
	
	public void addPermission(String id,String name,int type)
	{
		Integer permissionType=type;
		Map<String,String> typeMap=permissionMap.get(permissionType);
		if(typeMap==null)
		{
			Map<String,String> newMap=new ConcurrentHashMap<String,String>();
			// putIfAbsent settles a race in which two threads create the map for the same type at
			// once. The thread that loses uses the winner's map, so no entries are lost.
			Map<String,String> existingMap=permissionMap.putIfAbsent(permissionType, newMap);
			if(existingMap!=null)
			{
				typeMap=existingMap;
			}
			else
			{
				typeMap=newMap;
			}
		}
		// An id that already exists keeps its slot but takes the new name.
		typeMap.put(id, name);
	}
	
	public List<KeyValueEntry<String,String>> toPermissionList(Map<String,String> permissionmap)
	{
		if(permissionmap==null || permissionmap.isEmpty())
			return new LinkedList<KeyValueEntry<String,String>>();
		// The empty check above matters because PriorityQueue rejects an initial capacity below 1.
		// Entries come out sorted by display name, with null names treated as empty, and the order
		// among equal names is not fixed.
		PriorityQueue<KeyValueEntry<String,String>> queue=new PriorityQueue<KeyValueEntry<String,String>>(permissionmap.size(),new Comparator<KeyValueEntry<String,String>>(){

			@Override
			public int compare(KeyValueEntry<String, String> o1,
					KeyValueEntry<String, String> o2) {
				String v1=o1.getValue();
				String v2=o2.getValue();
				if(v1==null) v1="";
				if(v2==null) v2="";
				return v1.compareTo(v2);
			}});
		for(Map.Entry<String, String> e:permissionmap.entrySet())
		{
			queue.offer(new KeyValueEntry<String, String>(e.getKey(),e.getValue()));
		}
		List<KeyValueEntry<String,String>> llist=new ArrayList<KeyValueEntry<String,String>>(permissionmap.size());
		KeyValueEntry<String,String> e;
		while((e=queue.poll())!=null)
		{
			llist.add(e);
		}
		return llist;
	}
	
	public Map<String,String> getPermissionMap(int permissionType)
	{
		Map<String,String> typeMap=permissionMap.get(permissionType);
		if(typeMap!=null)
		{
			return Collections.unmodifiableMap(typeMap);
		}
		return Collections.emptyMap();
	}
	
	public void checkHostLoginPermission(Map<String,CarparkHost> hostMaps)
	{
		Map<String,String> allLonginHostMap=new LinkedHashMap<String, String>();
		if(hostMaps!=null && !hostMaps.isEmpty())
		{
			for(CarparkHost h:hostMaps.values())
			{
				// Hosts with the same host number collapse to one key, and the later host's name
				// wins.
				allLonginHostMap.put(CLIENT_LOGIN_PERPIFX+h.getHost_no(),"登录主机【"+h.getHost_name()+"】");
			}
		}
		// Example: the registry has ids for hosts H1 and H2, and hostMaps holds H1 under a new
		// name plus H3. H1 is renamed, H3 is added and H2 is removed. With null or empty hostMaps,
		// every host login id is removed.
		Map<String,String> exitMap=getExitLoginHostPermission();
		for(Map.Entry<String, String> entry:allLonginHostMap.entrySet())
		{
			// Removing each matched key leaves exitMap holding only the ids whose hosts are gone.
			String v1=exitMap.remove(entry.getKey());
			if(v1==null)
			{
				addPermission(entry.getKey(), entry.getValue(), PERMISSION_CLIENT);
			}
			else 
			{
				if(!v1.equals(entry.getValue()))
					addPermission(entry.getKey(), entry.getValue(), PERMISSION_CLIENT);
			}
		}
		if(!exitMap.isEmpty())
		{
			for(String s:exitMap.keySet())
			{
				Map<String,String> typeMap=permissionMap.get(PERMISSION_CLIENT);
				if(typeMap!=null)
				{
					typeMap.remove(s);
				}
			}
		}
	}
	
	private Map<String,String> getExitLoginHostPermission()
	{
		// Returns a copy, so the removals in checkHostLoginPermission do not touch the registry.
		Map<String,String> allLonginHostMap=new LinkedHashMap<String, String>();
		Map<String,String> all=permissionMap.get(PERMISSION_CLIENT);
		if(all!=null)
		{
			for(Map.Entry<String, String> entry:all.entrySet())
			{
				if(entry.getKey().startsWith(CLIENT_LOGIN_PERPIFX))
				{
					allLonginHostMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return allLonginHostMap;
	}
	
	public Set<String> getAllPermison(int type)
	{
		Map<String,String> all=permissionMap.get(type);
		if(all!=null)
		{
			// A read-only view over the live key set, so permissions added later show through.
			return Collections.unmodifiableSet(all.keySet());
		}
		return Collections.emptySet();
	}
	
	public Set<String> getValidPermission(List<CarparkRolePermission> list,int type)
	{
		Set<String> set=new HashSet<String>();
		Map<String,String> all=permissionMap.get(type);
		if(all!=null && list!=null)
		{
			for(CarparkRolePermission p:list)
			{
				if(p.getPermission_no()!=null)
				{
					// Role entries whose id is not registered for this type are dropped. A null
					// list or an unknown type gives an empty set.
					if(all.containsKey(p.getPermission_no()))
					{
						set.add(p.getPermission_no());
					}
				}
			}
		}
		return set;
	}
}
