/*
 * A Swing text field that shows a hint string as its real text, in a grey or configured colour,
 * whenever the content is empty or equals that hint. setTextInfo alone decides between hint mode
 * and input mode. It runs after every setText, after the placeholder or its colour changes, on
 * focus loss and after each typed key. Focus and mouse presses keep the caret at the start while
 * the hint shows, and keyTyped strips the hint so typed characters don't mix with it. While the
 * hint shows, getText returns the hint string itself.
 */
package com.brasavo.carpark.gui.login;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

public class PlaceholderTextField extends JTextField implements FocusListener, MouseListener, KeyListener {
	private static final long serialVersionUID = 4486066525692087029L;

	// placeholder文本
	private String placeholder;

	// placeholder颜色
	private static Color defaultPlaceholderColor = Color.decode("#AAAAAA");
	private Color placeholderColor;

	// 输入文本颜色
	private Color fogroundColor;

	public PlaceholderTextField() {
		super();
		initX();
	}

	public PlaceholderTextField(String text) {
		super(text);
		initX();
	}

	public PlaceholderTextField(int columns) {
		super(columns);
		initX();
	}

	public PlaceholderTextField(String text, int columns) {
		super(text, columns);
		initX();
	}

	public PlaceholderTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		initX();
	}

	/**
	 * The field is its own focus, mouse and key listener, so every constructor calls this after
	 * super.
	 */
	private void initX() {
		addFocusListener(this);
		addMouseListener(this);
		addKeyListener(this);
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
		setTextInfo();
	}

	public Color getPlaceholderColor() {
		return placeholderColor;
	}

	public void setPlaceholderColor(Color placeholderColor) {
		this.placeholderColor = placeholderColor;
		setTextInfo();
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		setTextInfo();
	}

	/**
	 * Empty text or text equal to the hint means hint mode. Calling setText here re-enters this
	 * method through the override, but the second pass finds the hint already in place, skips
	 * setText and stops.
	 */
	private void setTextInfo() {
		String text = getText();
		boolean isPlaceholder = false;
		if (text == null || text.length() == 0) {
			isPlaceholder = true;
		} else if (text.equals(placeholder)) {
			isPlaceholder = true;
		}
		if (isPlaceholder) {
			String value = placeholder;
			if (value == null) {
				value = "";
			}
			if (!value.equals(text)) {
				setText(value);
			}
			Color color = placeholderColor;
			if (color == null) {
				color = defaultPlaceholderColor;
			}
			Color current = getForeground();
			if (current == null || !current.equals(color)) {
				setForeground(color);
			}
			setCaretPosition(0);
		} else {
			Color current = getForeground();
			if (current == null || !current.equals(fogroundColor)) {
				setForeground(fogroundColor);
			}
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		String text = getText();
		if (text != null && text.equals(placeholder)) {
			setCaretPosition(0);
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		setTextInfo();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		String text = getText();
		if (text != null && text.equals(placeholder)) {
			setCaretPosition(0);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
		String currentText = getText();
		String holder = placeholder;
		// With hint "Plate" shown, typing A first removes "Plate" via super.setText, which skips
		// the restyling in the override. The deferred setTextInfo then sees the new text and
		// switches to the input colour.
		if (currentText != null && currentText.length() > 0 && holder != null && holder.length() > 0) {
			if (currentText.indexOf(holder) != -1) {
				currentText = currentText.replace(holder, "");
				super.setText(currentText);
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setTextInfo();
			}
		});
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

}
