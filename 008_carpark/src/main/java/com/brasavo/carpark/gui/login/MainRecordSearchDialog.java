/*
 * Shows one non-modal record-search dialog at a time, whose body is a tabbed pane of six search
 * tabs that are set up lazily. showDialog brings a visible dialog to the front or builds a new
 * one. The base constructor calls init, which adds every tab but flags each one as not yet
 * initialised. When the window opens, windowOpened measures the tab content area and initialises
 * the first tab. Each later switch deselects the old tab, then initialises (first time only) and
 * selects the new one, and dispose notifies only the tabs that were initialised.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.KeyValueEntry;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MainRecordSearchDialog extends MainSearchDialog implements ChangeListener, WindowListener {
	
	private static final long serialVersionUID = -8795244938685120001L;
	
	private static MainRecordSearchDialog instance;
	
	/**
	 * Builds a new dialog and sets its localized title only when no instance is showing; a hidden
	 * or closed instance is simply replaced.
	 */
	public static void showDialog(CarparkMainFrame frame) {
		if(instance != null && instance.isVisible()) {
			instance.toFront();
			return;
		}
		instance = new MainRecordSearchDialog(frame);
		instance.setTitleInfo(L.get("buttonRecordQuery"));
		instance.setVisible(true);
	}
	
	public static boolean isDShowing() {
		MainRecordSearchDialog d = instance;
		if (d != null && d.isVisible()) {
			return true;
		}
		return false;
	}

	public static MainRecordSearchDialog getInstance() {
		return instance;
	}
	
	/**
	 * Disposes only a visible instance, and clears the static reference so the next showDialog
	 * starts afresh.
	 */
	public static void colseIfShow() {
		if(instance != null && instance.isVisible()) {
			instance.dispose();
			instance = null;
		}
	}
	
	@Override
	public void dispose() {
		try {
			for(KeyValueEntry<MainTabPane, Boolean> t : tabList) {
				if(t.getValue()) {
					t.getKey().onWidnowDispose();
				}
			}
		} finally {
			super.dispose();
		}
	}

	@Override
	protected void doPressCloseButton() {
		super.doPressCloseButton();
		// Clears the static reference after the base dispose, so isDShowing and getInstance stop
		// reporting this dialog.
		instance = null;
	}
	
	protected MainRecordSearchDialog(CarparkMainFrame frame) {
		super(frame);
	}
	private JTabbedPane tabPane;
	
	/**
	 * Filled by init, which runs inside the superclass constructor; an initializer on this field
	 * would run afterwards and wipe the list.
	 */
	private List<KeyValueEntry<MainTabPane, Boolean>> tabList;
	
	/**
	 * Index of the tab currently shown, kept so stateChanged knows which tab to deselect and
	 * onPressEnter which tab to notify.
	 */
	private int selectedIndex = 0;

	private Dimension mainSize;
	
	@Override
	protected void init(JPanel bodyPanel, Dimension bodySize, Dimension mainSize) {
		this.mainSize = mainSize;
		bodyPanel.setLayout(new XYLayout());
		
		tabList = new ArrayList<>();
		
		/**存在数据查询*/
		tabList.add(new KeyValueEntry<MainTabPane,Boolean>(new PresenceRecordSearchTabPane(), Boolean.FALSE));
		/**进场记录*/
		tabList.add(new KeyValueEntry<MainTabPane,Boolean>(new EnterRecordSearchTabPane(), Boolean.FALSE));
		/**出场记录*/
		tabList.add(new KeyValueEntry<MainTabPane,Boolean>(new ExitRecordSearchTabPane(), Boolean.FALSE));
		/**特殊放行*/
		tabList.add(new KeyValueEntry<MainTabPane,Boolean>(new SecialPassRecordSearchTabPane(), Boolean.FALSE));
		/**非法通行*/
		tabList.add(new KeyValueEntry<MainTabPane,Boolean>(new IllegalPassSearchTabPane(), Boolean.FALSE));
		/**收费记录*/
		tabList.add(new KeyValueEntry<MainTabPane,Boolean>(new ChargeRecordSearchTabPane(), Boolean.FALSE));
		
		// Scales a 13 px design font from a 768-high screen; at a height of 1080,
		// round(1080*13/768) = round(18.28) = 18.
		int fontSize = (int) Math.round(mainSize.getHeight() * 13 / 768);
		Font font = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, fontSize);
		
		// Same scaling for a 15 px top gap; 1080 gives 21, and the tab pane then fills the body
		// height below it.
		int marginTop = (int) Math.round(mainSize.getHeight() * 15 / 768);

		int x = 0;
		int y  = marginTop;
		int w = bodySize.width;
		int h = bodySize.height - y;
		
		tabPane = new JTabbedPane();
		tabPane.setFont(font);
		tabPane.setCursor(new Cursor(Cursor.HAND_CURSOR));
		tabPane.setBackground(bodyPanel.getBackground());
		for(KeyValueEntry<MainTabPane, Boolean> en : tabList) {
			en.getKey().getTabComponent().setBackground(bodyPanel.getBackground());
			en.getKey().getTabComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			tabPane.addTab(en.getKey().getTabName(), en.getKey().getTabIcon(), en.getKey().getTabComponent());
		}
		// Selecting before adding the listener keeps this initial selection from firing
		// stateChanged.
		tabPane.setSelectedIndex(selectedIndex);
		tabPane.addChangeListener(this);
		bodyPanel.add(tabPane, new XYConstraints(x, y, w, h));
		
		addWindowListener(this);
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		Object source = e.getSource();
		if(source == tabPane) {
			int index = tabPane.getSelectedIndex();
			// Ignores change events that leave the selection where it was.
			if(selectedIndex == index) return;
			
			int tabCount = tabList.size();
			// Deselects the old tab only if it was ever initialised, since an uninitialised tab
			// has nothing to tear down.
			if(selectedIndex >= 0 && selectedIndex < tabCount) {
				KeyValueEntry<MainTabPane, Boolean> en = tabList.get(selectedIndex);
				if(en.getValue()) {
					en.getKey().doDiselct();
				}
			}
			
			selectedIndex = index;
			
			doSelectTab();
		}
	}
	
	/**
	 * On a tab's first selection, sets its flag, calls init with the measured content size, then
	 * validates and refreshes its UI; every selection ends with doSelect.
	 */
	private void doSelectTab() {
		if(selectedIndex >= 0 && selectedIndex < tabList.size()) {
			KeyValueEntry<MainTabPane, Boolean> en = tabList.get(selectedIndex);
			// tabs are initialised lazily on first selection
			if(!en.getValue()) {
				en.setValue(Boolean.TRUE);
				en.getKey().init(contentSize, mainSize);
				en.getKey().getTabComponent().validate();
				if(en.getKey().getTabComponent() instanceof JComponent) {
					((JComponent) en.getKey().getTabComponent()).updateUI();
				}
			}
			en.getKey().doSelect();
		}
	}

	/**
	 * Size of the selected tab's area, read once the window is shown and laid out; it stays null
	 * until windowOpened fills it.
	 */
	private Dimension contentSize;
	
	@Override
	public void windowOpened(WindowEvent e) {
		// The null check limits measuring, and initialising the first tab, to the first open.
		if(contentSize == null) {
			int w = tabPane.getSelectedComponent().getWidth();
			int h = tabPane.getSelectedComponent().getHeight();
			contentSize = new Dimension(w, h);
			doSelectTab();
		}	
	}

	@Override
	public void windowClosing(WindowEvent e) {
		
	}

	@Override
	public void windowClosed(WindowEvent e) {
		
	}

	@Override
	public void windowIconified(WindowEvent e) {
		
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		
	}

	@Override
	public void windowActivated(WindowEvent e) {
		
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		
	}
	
	@Override
	protected void onPressEnter() {
		// Forwards Enter only to the selected tab, and only if it has been initialised.
		KeyValueEntry<MainTabPane, Boolean> entry = tabList.get(selectedIndex);
		if(entry.getValue()) {
			entry.getKey().onPressEnter();
		}
	}
	
}
