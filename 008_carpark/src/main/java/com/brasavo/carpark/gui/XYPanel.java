/*
 * A JPanel laid out by XYLayout that reports changes to its own bounds to listeners, from inside
 * paint. When the panel is resizable or firstRepaint is set and listeners exist, each paint
 * compares the current x, y, width and height with the last reported values. On a difference it
 * calls onChange on every listener, passing the new and old constraints. Listeners are kept in a
 * lazily created ConcurrentLinkedQueue, so they can be added or removed while a paint is iterating
 * over them.
 */
package com.brasavo.carpark.gui;

import java.awt.Graphics;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JPanel;

public class XYPanel extends JPanel {

	public XYPanel() {
		super(new XYLayout(), true);
	}

	/**
	 * When true, every change of bounds is reported; otherwise only the first-paint report is
	 * made.
	 */
	private boolean resizable;

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public boolean isResizable() {
		return resizable;
	}

	/**
	 * When true, the first paint does not fill oldConstraints with the current bounds, so the
	 * first comparison is against XYConstraints' initial state.
	 */
	private boolean firstRepaint;

	public void setFirstRepaint(boolean repaint) {
		this.firstRepaint = repaint;
	}

	public interface XywhChangeListener {
		/**
		 * 界面大小发生变化时触发
		 * 
		 * @param panel
		 * @param current
		 *            当前
		 * @param old
		 *            原来
		 */
		public void onChange(XYPanel panel, XYConstraints current,
				XYConstraints old);
	}

	private static final long serialVersionUID = -4078220189041103197L;

	private Collection<XywhChangeListener> xywhChangeListeners;

	protected XYConstraints xyConstraints = new XYConstraints();

	protected XYConstraints oldConstraints;

	/**
	 * 得到拉伸时的移动监听器
	 * 
	 * @return
	 */
	public Iterator<XywhChangeListener> getXywhChangeListeners() {
		// Returns null until the first listener is added.
		if (xywhChangeListeners == null)
			return null;

		return xywhChangeListeners.iterator();
	}

	public void addXywhChangeListener(XywhChangeListener l) {
		if (l == null)
			return;
		// The queue is created under the panel's lock, so concurrent first additions share one
		// queue.
		if (xywhChangeListeners == null)
			synchronized (this) {
				if (xywhChangeListeners == null) {
					xywhChangeListeners = new ConcurrentLinkedQueue<XywhChangeListener>();
				}
			}
		xywhChangeListeners.add(l);
	}

	public void removeXywhChangeListener(XywhChangeListener l) {
		if (xywhChangeListeners == null)
			return;
		if (l == null)
			return;
		xywhChangeListeners.remove(l);
	}

	public void paint(Graphics g) {
		if ((resizable || firstRepaint) && xywhChangeListeners != null
				&& !xywhChangeListeners.isEmpty()) {
			Iterator<XywhChangeListener> ls = getXywhChangeListeners();
			int gwidth = getWidth();
			int gheight = getHeight();
			// A zero-sized panel reports nothing but still clears firstRepaint below, so a first
			// paint at size zero loses the first-time report.
			if (gwidth > 0 && gheight > 0) {
				xyConstraints.set(getX(), getY(), gwidth,
						gheight);

				if (oldConstraints == null) {
					oldConstraints = new XYConstraints();
					// When this is not a first repaint, old and current are the same, so this
					// paint only records a baseline and reports nothing.
					if (!firstRepaint) {
						// 如果不是第一次触发事件
						oldConstraints.set(xyConstraints.getX(),
								xyConstraints.getY(), xyConstraints.getWidth(),
								xyConstraints.getHeight());
					}
				}
				if (!xyConstraints.equals(oldConstraints)) {
					boolean changed = false;
					if (ls != null) {
						while (ls.hasNext()) {
							XywhChangeListener l = ls.next();
							// Listeners receive the panel's own two constraint objects, which are
							// overwritten right after this loop and on later paints; a listener
							// should copy any values it wants to keep.
							l.onChange(this, xyConstraints, oldConstraints);
							if(!changed) changed = true;
						}
					}
					oldConstraints.set(xyConstraints.getX(),
							xyConstraints.getY(), xyConstraints.getWidth(),
							xyConstraints.getHeight());

					// After the first-time report on a non-resizable panel, drawing is skipped for
					// this pass and the panel is laid out and repainted after the listeners have
					// run. On the next paint firstRepaint is false, so no further reports are
					// made.
					if (changed && !resizable && firstRepaint) {
						//只在第一次设置大小时需要设置
						firstRepaint = false;
						revalidate();
						repaint();
						return;
					}
				}
			}
			// Reached when nothing changed, when the size is zero, or when the panel is resizable.
			// Clearing the flag means a non-resizable panel reports at most once.
			firstRepaint = false;
		}
		super.paint(g);
	}
}
