/*
 * Swing border that draws a rounded outline with a given color, corner arc and thickness. It
 * reports zero insets, so it paints over the component's edge rather than reserving space.
 */
package com.brasavo.carpark.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

public class RoundBorder implements Border {

	private Color color;
	private int roundSize;
	private int borderSize = 1;

	public RoundBorder(Color color, int roundSize) {
		this.color = color;
		this.roundSize = roundSize;
	}

	public RoundBorder(Color color, int roundSize, int borderSize) {
		this(color, roundSize);
		// Thickness below 1 is raised to 1, so at least one outline is drawn.
		if (borderSize < 1) {
			borderSize = 1;
		}
		this.borderSize = borderSize;
	}

	public RoundBorder() {
		this(Color.BLACK, 6);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(0, 0, 0, 0);
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		if (g instanceof Graphics2D) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		}
		Color old = g.getColor();
		g.setColor(color);
		// x1,y1 left and top
		int x1 = 0;
		int y1 = 0;
		// Each pass draws one pixel further in with a smaller arc; borderSize 3 and roundSize 6
		// give outlines at offsets 0, 1 and 2 with arcs 6, 5 and 4.
		for(int i = 0; i < borderSize; i++) {
			g.drawRoundRect(x1 + i, y1 + i, c.getWidth() - 2*i - 1, c.getHeight() - 2*i - 1, roundSize - i, roundSize - i);
		}
		// Restores the caller's color so later painting is unaffected.
		g.setColor(old);
	}
}
