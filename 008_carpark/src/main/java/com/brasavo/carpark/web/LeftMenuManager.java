/*
 * Keeps left-menu entries in a concurrent map keyed by menu name and builds nested menu trees from
 * them. gePermissionMenuTree selects the entries whose path is in the permission set and adds each
 * one's ancestors. It then passes that selection to getMenuTree, which links copies of the entries
 * under their parents in level-then-order sequence.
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

public class LeftMenuManager implements Comparator<LeftMenuVo> {
	/**
	 * A later add with an existing name replaces the earlier entry.
	 */
	private Map<String, LeftMenuVo> leftMenuMap = new ConcurrentHashMap<>();

	public void addLeftMenu(LeftMenuVo menu) {
		if (menu != null && menu.getMenuName() != null)
			leftMenuMap.put(menu.getMenuName(), menu);
	}

	public void removeLeftMenu(String menuName) {
		if (menuName != null)
			leftMenuMap.remove(menuName);
	}

	public LeftMenuVo getLeftMenu(String menuName) {
		if (menuName != null)
			return leftMenuMap.get(menuName);
		return null;
	}

	public Enumeration<String> getAllMenuNames() {
		return Collections.enumeration(leftMenuMap.keySet());
	}

	public Map<String, LeftMenuVo> getLefMenuMap() {
		return Collections.unmodifiableMap(leftMenuMap);
	}

	public List<LeftMenuVo> gePermissionMenuTree(Set<String> permissionSet) {
		if (permissionSet == null || permissionSet.isEmpty())
			return Collections.emptyList();
		Map<String, LeftMenuVo> xmap = new HashMap<>();
		for (LeftMenuVo vo : leftMenuMap.values()) {
			// Menus with a null or empty path never match, so they appear only as ancestors of
			// permitted menus.
			if (vo.getPath() != null && vo.getPath().length() > 0
					&& permissionSet.contains(vo.getPath())) {
				xmap.put(vo.getMenuName(), vo);
				// Ancestors are added whether or not their own path is permitted.
				if (vo.getMenu_parent_name() != null
						&& vo.getMenu_parent_name().length() > 0
						&& !xmap.containsKey(vo.getMenu_parent_name()))
					this.addParentMenu(xmap, vo.getMenu_parent_name());
			}
		}
		return this.getMenuTree(xmap);
	}

	private void addParentMenu(Map<String, LeftMenuVo> xmap, String pname) {
		if (pname == null || pname.length() == 0)
			return;
		LeftMenuVo p = leftMenuMap.get(pname);
		// Stopping at a name that is already collected ends the climb early and also halts on a
		// cycle of parents.
		if (p != null && !xmap.containsKey(p.getMenuName())) {
			xmap.put(p.getMenuName(), p);
			this.addParentMenu(xmap, p.getMenu_parent_name());
		}
	}

	public List<LeftMenuVo> getMenuTree(Map<String, LeftMenuVo> menuMap) {
		List<LeftMenuVo> menuTree = new LinkedList<LeftMenuVo>();
		if (menuMap == null || menuMap.isEmpty())
			return menuTree;
		PriorityQueue<LeftMenuVo> queue = new PriorityQueue<LeftMenuVo>(
				menuMap.size(), this);
		for (LeftMenuVo v : menuMap.values()) {
			queue.offer(v);
		}
		LeftMenuVo vo, c, p;
		List<LeftMenuVo> ch;
		Map<String, LeftMenuVo> menuMap0 = new HashMap<>();
		// Polling by level copies a parent before its higher-level children, so its copy is in
		// menuMap0 when they look it up; a child whose parent is absent is dropped.
		while ((vo = queue.poll()) != null) {
			c = vo.clone();
			c.setChildrens(null);
			menuMap0.put(c.getMenuName(), c);
			if (vo.getMenuLevel() == 0) {
				menuTree.add(c);
			} else {
				p = menuMap0.get(c.getMenu_parent_name());
				if (p != null) {
					ch = p.getChildren();
					if (ch == null) {
						ch = new LinkedList<LeftMenuVo>();
						p.setChildrens(ch);
					}
					ch.add(c);
				}
			}

		}

		return menuTree;
	}

	/**
	 * Example: level 0 sorts before level 1; at equal levels, order 2 sorts before order 5.
	 */
	public int compare(LeftMenuVo o1, LeftMenuVo o2) {
		int le = Integer.compare(o1.getMenuLevel(), o2.getMenuLevel());
		if (le == 0) {
			le = Integer.compare(o1.getOrder(), o2.getOrder());
		}
		return le;
	}
}
