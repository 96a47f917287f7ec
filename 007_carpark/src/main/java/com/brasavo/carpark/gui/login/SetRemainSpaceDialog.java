/*
 * Shows a dialog where the operator picks a carpark area, sees its current remaining and total
 * spaces, and submits a new remaining count. The showDialog method keeps a single static instance:
 * it brings a visible one to the front, otherwise builds a new one through createDialog, and
 * dispose clears the reference. init0 lays out every control at sizes scaled from rootSize, fills
 * the area list from the config cache's area map, and calls setValueTxt to show the first area's
 * counts. Pressing OK validates on the event thread and disables the controls, then doMpdify runs
 * the adjustment on the worker pool and posts back to the event thread to re-enable them and
 * report the outcome.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.UserSession;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.ParingSpaceVo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**修改余位数量框*/
public class SetRemainSpaceDialog extends MacDialog implements ActionListener{
	private static final long serialVersionUID = 17549881308466552L;
	private Dimension rootSize;
	private static SetRemainSpaceDialog instance;
	private JComboBox<ComboBoxEntry<String>> areaSelect;
	private JLabel currentSpaceLabel;
	private JTextField setLabel;
	private JLabel msgLabel;
	private JButton cancelButton;
	private JButton okButton;
	private Color infoColor = Color.BLUE;
	private Color errColor = Color.RED;
	
	public static SetRemainSpaceDialog showDialog(Component parentComponent, Dimension rootSize, Dimension dialogSize) {
		if(instance != null && instance.isVisible()) {
			instance.toFront();
		}else {
			instance = createDialog(parentComponent, rootSize, dialogSize);
			instance.setVisible(true);
		}
		return instance;
	}
	public static void closeIfShow() {
		if(instance != null && instance.isVisible()) {
			instance.dispose();
		}
	}
	public static SetRemainSpaceDialog createDialog(Component parentComponent, Dimension rootSize, Dimension dialogSize) {
		if(rootSize == null) {
			rootSize = SwingUtil.getScreenSize();
		}
		SetRemainSpaceDialog instance;
		if(parentComponent == null) {
			instance = new SetRemainSpaceDialog();
		}else {
			Window window = SwingUtil.getWindowForComponent(parentComponent);//组件所在窗口
			if(window instanceof Frame) {
				instance = new SetRemainSpaceDialog((Frame)window, false);
			}else if(window instanceof Dialog){
				instance = new SetRemainSpaceDialog((Dialog)window, false);
			}else if(window instanceof Window){
				instance = new SetRemainSpaceDialog((Window)window, false);
			}else {
				instance = new SetRemainSpaceDialog();
			}
		}
		if(dialogSize == null) {
			// The size scales from the root height only, against a 768-pixel base: height 768
			// gives 400x260, and height 1080 gives 563x366 (562.5 and 365.625 rounded).
			int width = (int) Math.round((rootSize.getHeight() * 400)/768);
			int height = (int) Math.round((rootSize.getHeight() * 260)/768);
			dialogSize = new Dimension(width, height);
		}
		// This must come before init, because init0 and getTitileBarHeight read rootSize to size
		// fonts and rows.
		instance.rootSize = rootSize;
		instance.init(dialogSize, parentComponent);
		instance.setTitleInfo("设置场区剩余车位");
		return instance;
	}
	public SetRemainSpaceDialog() {
		super();
	}
	public SetRemainSpaceDialog(Frame owner, boolean modal) {
		super(owner, null, modal);
	}
	public SetRemainSpaceDialog(Window owner, boolean modal) {
		super(owner, null, modal);
	}
	public SetRemainSpaceDialog(Dialog owner, boolean modal) {
		super(owner, null, modal);
	}
	@Override
	public int getTitileBarHeight() {
		// The title bar is 30/900 of the root height, so height 1080 gives 36 pixels.
		return (int) Math.round((rootSize.getHeight() * 30)/900);
	}
	@Override
	public void dispose() {
		super.dispose();
		// The static reference is cleared only when it points at this dialog, so disposing a
		// dialog made directly by createDialog leaves a different tracked instance alone.
		if(instance == this) {
			instance = null;
		}
	}
	/**
	 * Clears the input and message, then refreshes the current-space label for the selected area;
	 * with no selection it shows "0 / 0".
	 */
	private void setValueTxt() {
		setLabel.setText("");
		ComboBoxEntry<?> cb =  (ComboBoxEntry<?>)areaSelect.getSelectedItem();
		String areaNo = cb == null ? null : (String)cb.getKey();
		if(areaNo != null) {
			// The remaining-space record is looked up under the area number with the "r-as_"
			// prefix; actionPerformed uses the same key.
			ParingSpaceVo av = ParkingSpace.getInstance().getRemainSpaceInfo("r-as_"+areaNo);
			//设置当前余位
			currentSpaceLabel.setText(av.getRemain() + " / " + av.getTotal());
		}else {
			currentSpaceLabel.setText("0 / 0");
		}
		msgLabel.setText("");
	}
	@Override
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
		body.setLayout(new XYLayout());
		//获取字体大小
		int font13Size = (int) Math.round((rootSize.getHeight() * 13)/768);
		Font font13 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font13Size);
		//获取字体大小
		int font14Size = (int) Math.round((rootSize.getHeight() * 14)/768);
		Font font14 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.BOLD, font14Size);
		int font12Size = (int) Math.round((rootSize.getHeight() * 12)/768);
		Font font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font12Size);
		int marg = (int) Math.round((rootSize.getHeight() * 3)/768);
		//场区下拉框
		Vector<ComboBoxEntry<String>> items = new Vector<>();
		// The combo order follows the iteration order of the cache's area map.
		Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		for(CarparkArea area : areaMap.values()) {
			items.add(new ComboBoxEntry<String>(area.getArea_no(), area.getArea_name()));
		}
		areaSelect = new JComboBox<ComboBoxEntry<String>>(items);
		// Preselecting the first area lets the setValueTxt call at the end of init0 show its
		// counts. This happens before the listener is attached, so no action event fires during
		// construction.
		if(!items.isEmpty()) {
			areaSelect.setSelectedIndex(0);
		}
		areaSelect.setFont(font13);
		areaSelect.setBackground(Color.WHITE);
		// This command routes selection changes to setValueTxt in actionPerformed.
		areaSelect.setActionCommand("areaselect");
		areaSelect.addActionListener(this);
		//值文本
		currentSpaceLabel = new JLabel();
		currentSpaceLabel.setFont(font14);
		setLabel = new JTextField();
		setLabel.setFont(font13);
		setLabel.setMargin(new Insets(0, marg, 0, marg));
		msgLabel = new JLabel();
		msgLabel.setFont(font12);
		//左边
		int margTop = (int) Math.round((rootSize.getHeight() * 30)/768);
		JLabel bl1 = new JLabel("停车场区：");
		bl1.setHorizontalAlignment(SwingConstants.RIGHT );
		bl1.setFont(font13);
		JLabel bl2 = new JLabel("当前余位/总数：");
		bl2.setHorizontalAlignment(SwingConstants.RIGHT );
		bl2.setFont(font13);
		JLabel bl3 = new JLabel("余位修改为：");
		bl3.setHorizontalAlignment(SwingConstants.RIGHT );
		bl3.setFont(font13);
		// The label column width is the widest label plus two full-width characters of padding.
		int textWidth = SwingUtil.getStringFontSize("你你" + bl2.getText(), font13).width;//左侧标签宽度
		int marginRL = (int) Math.round((rootSize.getHeight() * 20)/768);
		int margint = (int) Math.round((rootSize.getHeight() * 10)/768);
		int gh = (int) Math.round((rootSize.getHeight() * 28)/768);
		// margTop doubles as the right margin here. At height 768 that makes the value column the
		// panel width minus 50 minus the label column.
		int x = marginRL, y = margTop, w = textWidth, h = gh, pw = panelSize.width - marginRL - margTop - textWidth;
		body.add(bl1, new XYConstraints(x, y, w, h));
		x += w;
		w = pw;
		body.add(areaSelect, new XYConstraints(x, y, w, h));
		// Each row advances by the row height plus a 10/768 gap.
		y += (h + margint);
		x = marginRL;
		w = textWidth;
		body.add(bl2, new XYConstraints(x, y, w, h));
		x += w;
		w = pw;
		body.add(currentSpaceLabel, new XYConstraints(x, y, w, h));
		y += (h + margint);
		x = marginRL;
		w = textWidth;
		body.add(bl3, new XYConstraints(x, y, w, h));
		x += w;
		w = pw;
		body.add(setLabel, new XYConstraints(x, y, w, h));
		int marg1 = (int) Math.round((rootSize.getHeight() * 8)/768);
		// The message row starts at margTop rather than marginRL, so it is indented slightly
		// further than the labels.
		x = margTop;
		y += (h + marg1);
		w = panelSize.width - marginRL - margTop;
		body.add(msgLabel, new XYConstraints(x, y, w, h));
		//下面按钮
		int buttonW = (int) Math.round((rootSize.getHeight() * 80)/768);
		int buttonH = (int) Math.round((rootSize.getHeight() * 25)/768);
		cancelButton = new JButton("关闭");
		cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		cancelButton.setFont(font13);
		cancelButton.setForeground(new Color(38,38,38));
		cancelButton.setBackground(new Color(239,239,239));
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		// This later background call replaces the one set a few lines above; the same happens for
		// okButton.
		cancelButton.setBackground(Color.decode("#FAFAFA"));
		cancelButton.setRolloverEnabled(false);
		
		okButton = new JButton("确定");
		okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		okButton.setFont(font13);
		okButton.setForeground(new Color(255,255,255));
		okButton.setBackground(new Color(20,138,224));
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		okButton.setBackground(Color.decode("#38A0F4"));
		okButton.setForeground(Color.WHITE);
		okButton.setRolloverEnabled(false);
		
		// The gap splits the leftover width into three equal spaces around the two buttons. A
		// 400-wide panel at height 768 gives (400-160)/3 = 80, placing cancel at x=80 and OK at
		// x=240.
		int butGrap = (panelSize.width - buttonW * 2) / 3;
		x = butGrap;
		y += (h + marg1);
		w = buttonW;
		h = buttonH;
		body.add(cancelButton, new XYConstraints(x, y, w, h));
		x += (w + butGrap);
		body.add(okButton, new XYConstraints(x, y, w, h));
		
		setValueTxt();
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if("cancel".equals(cmd)) {
			dispose();
		}else if("areaselect".equals(cmd)) {
			setValueTxt();
		}else if("ok".equals(cmd)) {
			//修改余位数量
			ComboBoxEntry<?> cb =  (ComboBoxEntry<?>)areaSelect.getSelectedItem();
			String areaNo = cb == null ? null : (String)cb.getKey();
			ParingSpaceVo av;
			// The label is refreshed before validation, so the "no change" check compares against
			// the latest remaining count.
			if(areaNo != null && areaNo.length() > 0) {
				av = ParkingSpace.getInstance().getRemainSpaceInfo("r-as_"+areaNo);
				//设置当前余位
				currentSpaceLabel.setText(av.getRemain() + " / " + av.getTotal());
			}else{
				av = new ParingSpaceVo();
			}
			// The checks run in this order: total above zero, non-empty input, integer input, and
			// a value that differs from the current remaining count. Each failure shows red text
			// and returns with the controls left enabled.
			if(av.getTotal() <= 0) {
				msgLabel.setForeground(errColor);
				msgLabel.setText("场区总车位数必须大于0");
				return;
			}
			String setV = setLabel.getText();
			if(setV != null) {
				setV = setV.trim();
			}else {
				setV = "";
			}
			if(setV.length() == 0) {
	        	msgLabel.setForeground(errColor);
	        	msgLabel.setText("请输入要设置的余位数量");
	        	setLabel.requestFocus();
	        	return;
	        }
			int enditNum = 0;
	        try {
	        	// Input outside int range, such as "99999999999", throws NumberFormatException and
	        	// lands in the integer error.
	        	enditNum =  Integer.parseInt(setV);
	        }catch(Exception ex) {
	        	msgLabel.setForeground(errColor);
	        	msgLabel.setText("要设置的余位必须是整数");
	        	setLabel.requestFocus();
	        	return;
	        }
	        // For example, with 12 spaces remaining, an input of "12" is rejected here.
	        if(enditNum == av.getRemain()) {
	        	msgLabel.setForeground(errColor);
	        	msgLabel.setText("要设置的余位数无变化");
	        	setLabel.requestFocus();
	        	return;
	        }
	        //保存
	        if(!okButton.isEnabled()) return;
	        msgLabel.setForeground(infoColor);
        	msgLabel.setText("设置中...");
        	// The area, close and OK controls stay disabled until doMpdify's event-thread callback
        	// re-enables them, so the area can't change and the dialog can't be closed mid-save.
        	areaSelect.setEnabled(false);
        	cancelButton.setEnabled(false);
        	okButton.setEnabled(false);
	        doMpdify(areaNo, enditNum);
		}
	}
	/**修改余位*/
	private void doMpdify(String areaNo, int enditNum) {
        // The save runs off the event thread. areaNo and enditNum are captured as effectively
        // final parameters.
        ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
            @Override
            public void run() {
            	// This map carries the result from the worker to the event-thread callback: "0"
            	// means success and "4" means failure.
            	Map<String, String> returnMap = new HashMap<String, String>();
            	try {
            		RecordSaveService recordSaveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
					ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
					UserSession userSession = appService.getUserSession();
					// Passes an empty second argument, the session user's code and name, the
					// current time, and true.
					recordSaveService.adjustParkingSpace(areaNo, "", enditNum, userSession.getUser().getUser_code(), userSession.getUser().getUser_name(), ServiceUtil.getNow(),true);
					returnMap.put("returnCode", "0");
            	}catch(Exception ex) {
            		GuiLog.getLog().warn("设置余位异常: ", ex);
            		returnMap.put("returnCode", "4");
            	}finally{
            		// Because this runs in finally, the controls are re-enabled and a message is
            		// shown on both paths. The update is posted to the event thread.
            		SwingUtil.invokeLater(new Runnable() {
						@Override
						public void run() {
							// 恢复按钮
							areaSelect.setEnabled(true);
							cancelButton.setEnabled(true);
							okButton.setEnabled(true);
							if("0".equals(returnMap.get("returnCode"))) {
								// setValueTxt clears the message and input and reloads the counts,
								// so the success text must be set after it.
								setValueTxt();
								msgLabel.setForeground(infoColor);
				            	msgLabel.setText("操作成功，余位已修改。");
							}else {
								msgLabel.setForeground(errColor);
				            	msgLabel.setText("操作失败");
							}
						}
            		});
            	}
            }
        });
	}
}
