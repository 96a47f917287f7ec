/*
 * Builds a borderless JWindow holding a date spinner and a button row, and places it under a
 * component so that it stays inside the root area. The SimpleDateFormat built from the pattern is
 * used in both directions: setDateTime parses text into the spinner, and getDateTime formats the
 * spinner's value for every callback. A caller seeds the value with setDateTime and then calls
 * showPicker. Both buttons hide the window before they call back. rootSize is static, so every
 * picker shares one bounding area.
 */
package com.brasavo.carpark.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JWindow;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.brasavo.carpark.language.L;

/**
 * Popup that picks a date and time in a given format under a text field. Each change is told
 * to {@link DateTimePickerCallback#onPicking(String)}, the confirm button hands the text to
 * {@link DateTimePickerCallback#doPick(String)} and closes the popup, and the clear button
 * (when asked for) calls {@link DateTimePickerCallback#onPickClear()}.
 */
public class DateTimePicker {

	public interface DateTimePickerCallback {
		/**
		 * 选择过程中时间发生变化
		 * 
		 * @param dateTime
		 */
		public void onPicking(String dateTime);

		/**
		 * 清除选择
		 */
		public void onPickClear();

		/**
		 * 确定选择
		 * 
		 * @param dateTime
		 */
		public void doPick(String dateTime);
	}

	public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Static and shared by every picker; it stays null until getRootSize or setRootSize runs.
	 */
	private static Dimension rootSize;

	/**
	 * Falls back to the screen size; the popup is kept inside this area.
	 */
	public static Dimension getRootSize() {
		if (rootSize == null) {
			rootSize = Toolkit.getDefaultToolkit().getScreenSize();
		}
		return rootSize;
	}

	/**
	 * Passing null makes the next getRootSize fall back to the screen size again.
	 */
	public static void setRootSize(Dimension dimension) {
		rootSize = dimension;
	}

	/**
	 * A picker in the format yyyy-MM-dd HH:mm:ss.
	 */
	public static DateTimePicker createDateTimePicker(DateTimePickerCallback callback, boolean clearable) {
		return createDateTimePicker(null, DEFAULT_FORMAT, callback, clearable);
	}

	/**
	 * @param owner
	 *            窗口,可为null
	 * @param format
	 *            日期格式,为null时使用yyyy-MM-dd HH:mm:ss
	 * @param callback
	 * @param clearable
	 *            是否显示清除按钮
	 */
	public static DateTimePicker createDateTimePicker(Window owner, String format, DateTimePickerCallback callback,
			boolean clearable) {
		return new DateTimePicker(owner, format == null ? DEFAULT_FORMAT : format, callback, clearable);
	}

	private final SimpleDateFormat format;
	private final DateTimePickerCallback callback;
	private final JWindow window;
	private final JSpinner spinner;

	private DateTimePicker(Window owner, String pattern, DateTimePickerCallback callback, boolean clearable) {
		this.format = new SimpleDateFormat(pattern);
		this.callback = callback;
		this.window = new JWindow(owner);
		// Starts at the current time with no minimum or maximum; Calendar.SECOND is the model's
		// default step field.
		this.spinner = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.SECOND));
		// The editor uses the same pattern as the format field, so the text shown and the text
		// passed to callbacks match.
		this.spinner.setEditor(new JSpinner.DateEditor(spinner, pattern));
		this.spinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The callback may be null; when present, each spinner change reports the newly
				// formatted text.
				if (DateTimePicker.this.callback != null)
					DateTimePicker.this.callback.onPicking(getDateTime());
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (clearable) {
			JButton clear = new JButton(L.get("clear"));
			clear.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Hides first, so onPickClear runs with the popup already closed.
					hidePanel();
					if (DateTimePicker.this.callback != null)
						DateTimePicker.this.callback.onPickClear();
				}
			});
			buttons.add(clear);
		}
		JButton ok = new JButton(L.get("confirm"));
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The text is taken before hiding and before doPick, so doPick gets the value
				// shown when the button was clicked.
				String dateTime = getDateTime();
				hidePanel();
				if (DateTimePicker.this.callback != null)
					DateTimePicker.this.callback.doPick(dateTime);
			}
		});
		buttons.add(ok);

		JPanel content = new JPanel(new BorderLayout());
		content.add(spinner, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		window.setContentPane(content);
		// pack gives the window its size now, so showPicker can use getWidth and getHeight even
		// before the first show.
		window.pack();
	}

	public DateFormat getFormat() {
		return format;
	}

	private String getDateTime() {
		return format.format((Date) spinner.getValue());
	}

	/**
	 * 设置当前时间,文本无法解析时使用当前时间
	 * 
	 * @param dateTime
	 */
	public void setDateTime(String dateTime) {
		Date date = null;
		if (dateTime != null && dateTime.length() > 0) {
			try {
				// Any parse failure, like empty or null text, falls back to the current time on
				// the line below; for example "abc" shows now.
				date = format.parse(dateTime);
			} catch (Exception e) {
				date = null;
			}
		}
		spinner.setValue(date == null ? new Date() : date);
	}

	/**
	 * 在组件下方显示
	 * 
	 * @param component
	 */
	public void showPicker(Component component) {
		// getLocationOnScreen needs the component to be showing on screen, otherwise AWT throws
		// IllegalComponentStateException.
		Point p = component.getLocationOnScreen();
		int x = p.x;
		int y = p.y + component.getHeight();
		Dimension maxSize = getRootSize();
		// Right and bottom edges are tested with a 5 px margin. Example: x 1800, window width 200,
		// root width 1920 gives tw 2005, so x moves left by 85 to 1715.
		int tw = x + window.getWidth() + 5;
		int th = y + window.getHeight() + 5;
		if (tw > maxSize.width) {
			x = x - (tw - maxSize.width);
		}
		if (th > maxSize.height) {
			// When the bottom would overflow, the popup flips to sit above the component instead,
			// with its bottom at the component's top.
			y = p.y - window.getHeight();
		}
		window.setLocation(x, y);
		window.setVisible(true);
	}

	public boolean isShow() {
		return window.isVisible();
	}

	public void hidePanel() {
		window.setVisible(false);
	}
}
