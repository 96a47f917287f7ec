/*
 * Text field that shows a gray hint while it is unfocused and empty. The real text is kept in text
 * and the real color in foreground, and the focus listener swaps between them and the hint.
 * Showing the hint goes through setText0 and setForeground0, so neither stored value is
 * overwritten. getText reports an empty string while the hint is shown.
 */
package com.brasavo.carpark.gui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class PlaceholderTextField extends JTextField {

	private static final long serialVersionUID = -3728477313143032258L;

	/**
	 * 输入框的文字
	 */
	private String text;
	/**
	 * 真实的输入框的输入字体颜色
	 */
	private Color foreground;
	/**
	 * 显示在输入框中的提示颜色
	 */
	private Color placeholderForeround;
	/**
	 * 显示在输入框中的提示文字
	 */
	private String placeholderText;

	/**
	 * Default hint color; setPlaceholderForeround also falls back to it on null.
	 */
	private final static Color DEFAULTGRAYCOLOR = Color.decode("#999999");
	// 153, 153, 153

	public PlaceholderTextField() {
		this(null, null, 0);
	}

	public PlaceholderTextField(String text) {
		this(null, text, 0);
	}

	public PlaceholderTextField(int columns) {
		this(null, null, columns);
	}

	public PlaceholderTextField(String text, int columns) {
		this(null, text, columns);
	}

	/**
	 * The other constructors delegate here. No hint appears until placeholderText is set or focus
	 * is lost.
	 */
	public PlaceholderTextField(Document doc, String initialText, int columns) {
		super(doc, initialText, columns);
		this.setForeground(Color.BLACK);
		placeholderForeround = DEFAULTGRAYCOLOR;
		this.text = initialText;
		this.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Focus brings back the stored real text in place of the hint.
				PlaceholderTextField.this.setText0(text);
				PlaceholderTextField.this.setForeground0(foreground);
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Whatever was typed is stored first; an empty result switches to the hint in hint
				// color, anything else is shown in the real color.
				PlaceholderTextField.this.text = PlaceholderTextField.this.getText0();
				if (PlaceholderTextField.this.text == null || PlaceholderTextField.this.text.length() == 0) {
					PlaceholderTextField.this.setText0(placeholderText);
					PlaceholderTextField.this.setForeground0(placeholderForeround);
				} else {
					PlaceholderTextField.this.setText0(text);
					PlaceholderTextField.this.setForeground0(foreground);
				}
			}
		});
	}

	/**
	 * These helpers call the superclass directly and skip the overrides, so hint text and hint
	 * color are never recorded as text or foreground.
	 */
	private String getText0() {
		return super.getText();
	}

	private void setText0(String t) {
		super.setText(t);
	}

	private void setForeground0(Color fg) {
		super.setForeground(fg);
	}

	@Override
	public String getText() {
		String x = this.getText0();
		if (this.placeholderText == null || this.placeholderText.length() == 0) {
			return x;
		} else {
			// Only hint text drawn in the hint color reads as empty; typed text equal to the hint
			// is drawn in the real color after focus loss, so it is returned as is.
			if (placeholderText.equals(x)) {
				if (this.placeholderForeround.equals(this.getForeground()))
					return "";
				return x;
			} else {
				return x;
			}
		}
	}
	
	@Override
	public void setText(String t) {
		// Keeping text in step lets the next focus change restore this value.
		this.text = t;
		super.setText(t);
	}

	@Override
	public void setForeground(Color fg) {
		if (fg == null)
			fg = Color.BLACK;
		this.foreground = fg;
		super.setForeground(fg);
	}

	public Color getPlaceholderForeround() {
		return placeholderForeround;
	}

	public void setPlaceholderForeround(Color placeholderForeround) {
		if (placeholderForeround == null)
			placeholderForeround = DEFAULTGRAYCOLOR;
		this.placeholderForeround = placeholderForeround;
		// Recolors the hint at once when it is on screen, meaning the field lacks focus and holds
		// no real text.
		if (!isFocusOwner() && (text == null || text.length() == 0)) {
			setForeground0(placeholderForeround);
			setText0(placeholderText);
		}
	}

	public String getPlaceholderText() {
		return placeholderText;
	}

	public void setPlaceholderText(String placeholderText) {
		this.placeholderText = placeholderText;
		if (!isFocusOwner() && (text == null || text.length() == 0)) {
			setText0(placeholderText);
			setForeground0(placeholderForeround);
		}
	}

}
