package com.brasavo.carpark.gui;

import java.io.Serializable;

/**
 * Place of a component in an {@link XYLayout}: its x, y, width and height in the parent.
 * A width or height of 0 or less stands for the component's preferred size.
 */
public class XYConstraints implements Cloneable, Serializable {

	private static final long serialVersionUID = 2170226420469592713L;

	private int x;
	private int y;
	private int width;
	private int height;

	public XYConstraints() {
		this(0, 0, 0, 0);
	}

	public XYConstraints(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public int hashCode() {
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof XYConstraints))
			return false;
		XYConstraints o = (XYConstraints) obj;
		return x == o.x && y == o.y && width == o.width && height == o.height;
	}

	@Override
	public Object clone() {
		return new XYConstraints(x, y, width, height);
	}

	@Override
	public String toString() {
		return "XYConstraints[" + x + "," + y + "," + width + "," + height + "]";
	}
}
