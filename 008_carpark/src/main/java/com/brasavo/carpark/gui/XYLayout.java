/*
 * Positions components absolutely from XYConstraints stored per component in a map, offset by the
 * parent's insets. bounds resolves a component's rectangle by replacing a width or height of 0 or
 * less with its preferred size; both layoutSize and layoutContainer use it, so measuring and
 * placing always agree. Invisible components are skipped both when sizing and when placing. No
 * state is cached between calls.
 */
package com.brasavo.carpark.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Absolute layout: each component stands at the x, y, width and height of its
 * {@link XYConstraints}, inside the parent's insets. A width or height of 0 or less takes
 * the component's preferred width or height. The layout's size is the bottom-right corner
 * reached by its components.
 */
public class XYLayout implements LayoutManager2, Serializable {

	private static final long serialVersionUID = -3361212620893591035L;

	/**
	 * Shared default of (0,0,0,0): a component without constraints sits at the inner top-left at
	 * its preferred size.
	 */
	private static final XYConstraints DEFAULT_CONSTRAINTS = new XYConstraints();

	/**
	 * Keyed by component. A copy of the caller's constraints is stored, so later changes to the
	 * caller's object do not move the component.
	 */
	private final Map<Component, XYConstraints> constraints = new HashMap<Component, XYConstraints>();

	public XYLayout() {
	}

	@Override
	public void addLayoutComponent(Component comp, Object cons) {
		// Map changes are made under the AWT tree lock, the same lock the sizing and layout passes
		// take.
		synchronized (comp.getTreeLock()) {
			if (cons instanceof XYConstraints) {
				XYConstraints c = (XYConstraints) cons;
				constraints.put(comp, new XYConstraints(c.getX(), c.getY(), c.getWidth(), c.getHeight()));
			} else if (cons == null) {
				constraints.put(comp, DEFAULT_CONSTRAINTS);
			} else {
				// Any constraint object other than XYConstraints or null is rejected, so the
				// component is not added to the map.
				throw new IllegalArgumentException("cannot add to layout: constraints must be a XYConstraints");
			}
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, null);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		synchronized (comp.getTreeLock()) {
			constraints.remove(comp);
		}
	}

	private XYConstraints getConstraints(Component comp) {
		XYConstraints c = constraints.get(comp);
		// A component never registered through addLayoutComponent falls back to the default
		// constraints.
		return c == null ? DEFAULT_CONSTRAINTS : c;
	}

	private Rectangle bounds(Component comp) {
		XYConstraints c = getConstraints(comp);
		int w = c.getWidth();
		int h = c.getHeight();
		// Example: constraints (10,20,0,30) with a preferred size of 80x25 give the rectangle
		// 10,20,80,30.
		if (w <= 0 || h <= 0) {
			Dimension d = comp.getPreferredSize();
			if (w <= 0)
				w = d.width;
			if (h <= 0)
				h = d.height;
		}
		return new Rectangle(c.getX(), c.getY(), w, h);
	}

	/**
	 * Size is the furthest right and bottom edge of the visible components plus the insets.
	 * Example: edges at (110,50) and (60,90) with 5 px insets on all sides give 120x100.
	 */
	private Dimension layoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			int w = 0;
			int h = 0;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component comp = parent.getComponent(i);
				if (!comp.isVisible())
					continue;
				Rectangle r = bounds(comp);
				w = Math.max(w, r.x + r.width);
				h = Math.max(h, r.y + r.height);
			}
			Insets insets = parent.getInsets();
			return new Dimension(w + insets.left + insets.right, h + insets.top + insets.bottom);
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		// Minimum equals preferred, so the layout never reports that it can shrink below its
		// components' extent.
		return layoutSize(parent);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component comp = parent.getComponent(i);
				if (!comp.isVisible())
					continue;
				Rectangle r = bounds(comp);
				// Constraint coordinates are relative to the inner area, so the insets are added
				// here and in layoutSize.
				comp.setBounds(insets.left + r.x, insets.top + r.y, r.width, r.height);
			}
		}
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	/**
	 * Nothing is cached, so there is nothing to clear; each size query recomputes from the
	 * components.
	 */
	@Override
	public void invalidateLayout(Container target) {
	}
}
