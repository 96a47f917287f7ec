/*
 * Keeps left-menu items in a concurrent map keyed by name, so adding a duplicate name replaces the
 * earlier item. gePermissionMenuTree picks the items whose path is permitted, pulls in their
 * ancestors by parent name, and passes the result to getMenuTree. getMenuTree sorts by level and
 * then order, using this class as the comparator, and builds a forest of copies rooted at level 0.
 */
package com.brasavo.carpark.web;

import com.brasavo.carpark.vo.LeftMenuVo;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 左边系统菜单管理器
 *
 */
public class LeftMenuManager implements Comparator<LeftMenuVo>{

	private Map<String, LeftMenuVo> leftMenuMap = new ConcurrentHashMap<>();
	
	public LeftMenuManager() {
		super();
	}



	public void addLeftMenu(LeftMenuVo munu){
		if(munu == null || munu.getName() == null)
			return;
		
		leftMenuMap.put(munu.getName(), munu);
	}
	
	public void removeLeftMenu(String menuName){
		if(menuName == null){
			return;
		}
		
		leftMenuMap.remove(menuName);
	}
	
	public LeftMenuVo getLeftMenu(String menuName){
		if(menuName != null)
			return leftMenuMap.get(menuName);
		return null;
	}
	
	public Enumeration<String> getAllMenuNames(){
		
		
		return Collections.enumeration(leftMenuMap.keySet());
	}
	
	public Map<String, LeftMenuVo> getLefMenuMap(){
		return Collections.unmodifiableMap(leftMenuMap);
	}
	
	/**
	 * 获取树形菜单
	 */
	public List<LeftMenuVo> gePermissionMenuTree(Set<String> permissionSet){
		if(permissionSet == null || permissionSet.isEmpty())
			return Collections.emptyList();
		
		Map<String, LeftMenuVo> xmap = new HashMap<>();
		// Items without a path are never picked directly; they enter only as ancestors.
		for(LeftMenuVo vo:leftMenuMap.values()){
			if(vo.getPath() == null || vo.getPath().length() <= 0)
				continue;
			if(!permissionSet.contains(vo.getPath()))
				continue;
			xmap.put(vo.getName(), vo);
			if(vo.getParent_name() !=null && vo.getParent_name().length() > 0
					&& !xmap.containsKey(vo.getParent_name())){
				addParentMenu(xmap,vo.getParent_name());
			}
			
		}
		
		return getMenuTree(xmap);
	}
	
	/**
	 * Climbs the parent chain recursively. It stops at an unknown name or one already collected,
	 * which also ends a loop of parent names.
	 */
	private void addParentMenu(Map<String, LeftMenuVo> xmap, String pname){
		if(pname == null || pname.length() == 0)
			return;
		LeftMenuVo p = leftMenuMap.get(pname);
		if(p != null && !xmap.containsKey(p.getName())){
			xmap.put(p.getName(), p);
			addParentMenu(xmap, p.getParent_name());
		}
	}
	
	public List<LeftMenuVo> getMenuTree(Map<String, LeftMenuVo> menuMap){
		
		List<LeftMenuVo> menuTree = new LinkedList<>();
		if(menuMap == null || menuMap.isEmpty())
			return menuTree;
		PriorityQueue<LeftMenuVo> queue = new PriorityQueue<>(menuMap.size(), this);
		for(LeftMenuVo v:menuMap.values()){
			queue.offer(v);
		}
		
		Map<String, LeftMenuVo> resultMap = new HashMap<>();
		LeftMenuVo vo = null;
		// Level-first polling lets a level-1 item find its level-0 parent in resultMap. An item
		// whose parent is absent or not yet polled is left out of the tree.
		while((vo = queue.poll())!= null){
			// Children lists are built on the copies with cleared children, not on the stored
			// items.
			LeftMenuVo c = vo.clone();
			c.setChildrens(null);
			resultMap.put(c.getName(), c);
			if(vo.getMenuLevel() == 0){
				menuTree.add(c);
			}else{
				LeftMenuVo p = resultMap.get(c.getParent_name());
				if(p != null){
					List<LeftMenuVo> ch = p.getChildren();					
					if(ch == null){
						ch = new LinkedList<>();
						p.setChildrens(ch);
					}
					ch.add(c);
				}
			}
		}
		
		return menuTree;
	}



	@Override
	public int compare(LeftMenuVo o1, LeftMenuVo o2) {
		// Sorts by lower level first, then by lower order. For example, (0,2) comes before (1,11),
		// which comes before (1,12).
		int result =  Integer.compare(o1.getMenuLevel(), o2.getMenuLevel());
		if(result == 0){
			result = Integer.compare(o1.getOrder(), o2.getOrder());
		}
		return result;
	}
}
