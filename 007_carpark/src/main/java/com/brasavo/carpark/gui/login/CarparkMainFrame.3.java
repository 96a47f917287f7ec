package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.MacOptionDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.install.LicenseDialog;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class CarparkMainFrame extends JFrame implements CarparkEventListener, GuiListener {
	private JMenuItem enable_hide_fee_displayItem;
	private JPanel rootPanel;
	private Dimension rootSize;
	private MainVersionDialog mainVersionDialog;
	private BlackWhilteListTerminalDialog blackWhilteListTerminalDialog;
	private JPopupMenu selectPlatePassChanelPopupMenu;
	private JPopupMenu specialPassPopupMenu;
	private JPopupMenu alwaysOpenPopupMenu;

	private ActionListener xActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			doClick(e.getActionCommand(), e.getSource());
		}
	};
	private JPopupMenu moreOptionMenu;
	
	private Point moreOptionMenuPoint;

	/**
	 * Routes every menu and button action command handled by this frame; commands not matched here
	 * fall through to plugin "MAIN_MORE_UI:" items and then to bottom button definitions, so a new
	 * command string must not collide with a bottom button key.
	 */
	private void doClick(String cmd, Object source) {
		if ("MoreOption".equals(cmd)) {
			moreOptionMenu.show(this.rootPanel, moreOptionMenuPoint.x, moreOptionMenuPoint.y);
		} else if ("Logout".equals(cmd)) {
			// While an exit is already in progress a second logout request only shows a notice and
			// returns, so doExit is not started twice.
			if (exiting.get()) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(
						new InformationEvent(this, "正在保存数据，数据保存完成后将自动注销", 3));
				return;
			}
			String msg = "您确定要登出吗？";
			// The confirm event count can exceed the plate recognition sessions found below; the
			// difference is treated as manual pass dialogs, which are always cancelled on logout.
			int totalSize = MainPassConfirmDialog.getConfirmEventSize();
			if (totalSize > 0) {
				List<PassSession> regSizeList = MainPassConfirmDialog.getAllRegPassPassSession();
				int cancelCount = 0, okCount = 0;
				if (regSizeList != null) {
					for (PassSession s : regSizeList) {
						// Each pending plate session is counted by its channel's timeout rule:
						// channels that auto-pass on timeout are counted as confirmed, all others
						// as cancelled.
						if (s.getPassChannel().getTimeoutAutoPassOk()) {
							++okCount;
						} else {
							++cancelCount;
						}
					}
				}
				int dialogSize = cancelCount + okCount;
				// When every pending dialog is a plate recognition session, the message only
				// describes the confirmed and cancelled split; otherwise manual dialogs are
				// described separately.
				if (totalSize == dialogSize) {
					String vm;
					if (cancelCount == 0) {
						vm = "全部当成确认放行处理。";
					} else if (okCount == 0) {
						vm = "全部当成取消放行处理。";
					} else {
						vm = new StringBuilder("有").append(okCount).append("个当成确认放行处理, ")
								.append(cancelCount).append("个当成取消处理。").toString();
					}
					msg += "\n" + "当前还有" + dialogSize
							+ "个车牌识别放行确认框未处理，\n点击确定登出后，系统将" + vm;
				} else {
					// No plate sessions were found, so all totalSize dialogs are manual and will
					// all be cancelled.
					if (dialogSize == 0) {
						msg += "\n" + "当前还有" + totalSize
								+ "个人工放行确认框未处理，\n点击确定登出后，系统将全部当成取消放行处理。";
					} else {
						String vm;
						if (cancelCount == 0) {
							vm = "全部当成确认放行处理。";
						} else if (okCount == 0) {
							vm = "全部当成取消放行处理。";
						} else {
							vm = new StringBuilder("有").append(okCount).append("个当成确认放行处理, ")
									.append(cancelCount).append("个当成取消处理。").toString();
						}
						// For example, totalSize 5 with 3 plate sessions reports 3 plate dialogs
						// and 2 manual dialogs.
						if (totalSize > dialogSize) {
							msg += "\n" + "当前还有" + dialogSize + "个车牌识别，"
									+ (totalSize - dialogSize) + "个人工放行，确认框未处理。\n点击确定登出后，车牌识别框将" + vm + "。\n人工放行框将全部取消处理。";
						} else {
							msg += "\n" + "当前还有" + dialogSize
									+ "个车牌识别放行确认框未处理，\n点击确定登出后，系统将" + vm;
						}
					}
				}
			}
			// Exit runs only from the confirm button of the dialog; cancelling leaves the session
			// untouched.
			Runnable exitRun = new Runnable() {
				@Override
				public void run() {
					doExit();
				}
			};
			MacOptionDialog.showConfirmDialog(this, "登出系统确认", msg, null, "取消", exitRun, "确定");
		} else if ("setSpacePanel".equals(cmd)) {
			SpaceSettingDialog.showDialog(this);
		} else if ("login_manage_web".equals(cmd)) {
			// Opening the browser runs on the work thread pool so the event dispatch thread is not
			// blocked while the external process starts.
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					ServiceUtil.getServiceContext().getBrowserProcess().openUrl(getManagerUrl(),
							getManagerLogoutUrl());
				}
			});
		} else if ("sys_version_upgrade".equals(cmd)) {
			// Only one version dialog is kept; a visible one is brought to front instead of
			// creating another.
			if (mainVersionDialog != null && mainVersionDialog.isVisible()) {
				mainVersionDialog.toFront();
			} else {
				mainVersionDialog = MainVersionDialog.createDialog(this, null, null,
						ServiceUtil.getServiceContext().getCarparkLocalConfig()
								.getHost_use().intValue() != 1);
				mainVersionDialog.setVisible(true);
			}
		} else if ("BlackWhilteList_Terminal".equals(cmd)) {
			// Same single-instance rule as the version dialog.
			if (blackWhilteListTerminalDialog != null && blackWhilteListTerminalDialog.isVisible()) {
				blackWhilteListTerminalDialog.toFront();
			} else {
				blackWhilteListTerminalDialog = BlackWhilteListTerminalDialog.createDialog(this, rootSize, null);
				blackWhilteListTerminalDialog.setVisible(true);
			}
		} else if ("modify_login_pwd".equals(cmd)) {
			ModifyPasswordDialog.showDialog(this, rootSize, null);
		} else if ("editSpaceDialog".equals(cmd)) {
			SetRemainSpaceDialog.showDialog(this, rootSize, null);
		} else if ("sys_auth_info".equals(cmd)) {
			final AuthInfo auth = ServiceUtil.getServiceContext().getAuthInfo();
			String msg, bu;
			// Trial licences and expired official licences offer importing a licence file; a valid
			// official licence offers replacing it.
			if (!auth.isOfficial()) {
				bu = "导入授权文件";
				msg = "您正在使用试用版软件\n";
				if (!auth.isValid()) {
					msg += "软件已到期！";
				} else {
					msg += "软件还剩：" + auth.getRemainDays() + "天到期！\n";
					msg += "请尽快购买正式版。";
				}
			} else {
				if (!auth.isValid()) {
					bu = "导入授权文件";
					msg = "软件已到期！\n 请导入新的授权文件或新序列号";
				} else {
					msg = "软件已授权\n";
					msg += "有效期至：" + auth.getValidDate();
					msg += "\n授权序列号：" + auth.getSn();
					msg += "\n授权证书ID：" + auth.getG();
					msg += "\n授权方式：" + (auth.getKeyType() == 1 ? "USB证书" : "序列号证书");
					bu = "更改授权文件";
				}
			}
			MacOptionDialog.showConfirmDialog(this, "软件授权信息", msg, null, "关闭", new Runnable() {
				@Override
				public void run() {
					// Any failure while opening the licence dialog is swallowed, so the frame
					// stays usable.
					try {
						((LicenseDialog) LicenseDialog.createDialog(rootPanel, false,
								ServiceUtil.getServiceContext().getCarparkLocalConfig()).get()).getUseTestButton()
								.setText("取消");
					} catch (Exception e) {}
				}
			}, bu);
		} else if ("full_screen_option".equals(cmd)) {
			doFullScreenOption();
		} else if ("set_accept_trtc_call".equals(cmd)) {
			TrtcConfigSettingDialog.showConfirmDialog(this, getRootSize(),
					false, null);
		} else if ("modifylocalconfigServerIpPort".equals(cmd)) {
			ModifyServerHostPortDialog.showDialog(this, rootSize, null);
		} else if ("next_shift".equals(cmd)) {
			// The duty charge search dialog is closed before the shift change dialog opens.
			DutyChargeSearchDialog.colseIfShow();
			ChangeShiftsDialog.showDialog(this);
		} else if ("cduty_fee".equals(cmd)) {
			DutyChargeSearchDialog.showDialog(this);
		} else if ("Main_month_query".equals(cmd)) {
			RegisterPassportSearchDialog.showDialog(this);
		} else if ("Main_record_query".equals(cmd)) {
			MainRecordSearchDialog.showDialog(this);
		} else if ("hide_charge_dialog_option".equals(cmd)) {
			doHidePayConfirmOption(source);
		} else if ("CMD_enable_hide_fee_display".equals(cmd)) {
			// Toggles the current setting, then reports the new state and relabels the menu item
			// to offer the opposite action.
			boolean enable = !ServiceUtil.isEnableNonAdminWatchFee();
			ServiceUtil.setEnableNonAdminWatchFee(enable);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new InformationEvent(this,
							"已" + (enable ? "允许" : "禁止") + "非管理员查看停车费用信息",
							2));
			if (enable_hide_fee_displayItem != null) {
				String text = "   " + (enable ? "禁止非管理员查看费用" : "允许非管理员查看费用") + "   ";
				enable_hide_fee_displayItem.setText(text);
			}
		} else if ("Main_plate_pass".equals(cmd)) {
			List<PassChannel> channelList = ServiceUtil.getServiceContext().getPassChannelManager().getChannelList();
			int showItemCount = channelList.size();
			// With no channels on this host there is nothing to pass, so the user is told how to
			// add one and no menu is shown.
			if (showItemCount == 0) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
						this, "放行失败，本机无管理通道，您可到管理系统-系统设置-主机设置-为此主机添加管理通道！", 4));
				return;
			}
			if (selectPlatePassChanelPopupMenu == null) {
				selectPlatePassChanelPopupMenu = new JPopupMenu();
				selectPlatePassChanelPopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
			}
			// A menu still showing from an earlier click is hidden before its items are refreshed.
			if (selectPlatePassChanelPopupMenu != null && selectPlatePassChanelPopupMenu.isVisible()) {
				selectPlatePassChanelPopupMenu.setVisible(false);
			}
			// Collects existing channel items so they can be reused when the channel count is
			// unchanged.
			int count = selectPlatePassChanelPopupMenu.getComponentCount();
			List<SelectChannelMenuItem> itemList = new ArrayList<>(count);
			for (int i = 0; i < count; ++i) {
				Component c = selectPlatePassChanelPopupMenu.getComponent(i);
				if (c != null && c instanceof SelectChannelMenuItem) {
					itemList.add((SelectChannelMenuItem) c);
				}
			}
			RoundPanelButton rb = getRoundPanelButton(source);
			// Without the source button there is no anchor for placement, so nothing is shown.
			if (rb == null) {
				return;
			}
			// Sizes scale with the root height against a 768 pixel reference; at height 1080,
			// items are round(1080*25/768) = 35 pixels high and the font is round(1080*12/768) =
			// 17.
			int itemHeight = (int) Math.round(this.getRootSize().getHeight() * 25 / 768f);
			// The extra 2 pixels per item allow for the separators; 4 channels at height 35 give
			// 148.
			int totalHeight = showItemCount * (itemHeight + 2);
			// Rebuild the menu only when the channel count changed, otherwise reuse the items
			if (itemList.size() != showItemCount) {
				// Listeners are detached from old items before removeAll so discarded items keep
				// no reference to this frame's listener.
				for (SelectChannelMenuItem item : itemList) {
					item.removeActionListener(xActionListener);
				}
				selectPlatePassChanelPopupMenu.removeAll();
				int itemFontSize = (int) Math.round(this.getRootSize().getHeight() * 12 / 768f);
				Font popupMenuItemFont = new Font(
						SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
						itemFontSize);
				int itemWidth = rb.getWidth();
				Dimension popupMenuItemSize = new Dimension(itemWidth, itemHeight);
				int inex = 0;
				for (PassChannel ch : channelList) {
					// Separators go between items only, never before the first one.
					if (inex > 0) {
						selectPlatePassChanelPopupMenu.addSeparator();
					}
					SelectChannelMenuItem item = new SelectChannelMenuItem();
					item.setPreferredSize(popupMenuItemSize);
					item.setFont(popupMenuItemFont);
					item.setActionCommand("platePassChanel1");
					item.channelNo = ch.getChannelNo();
					item.addActionListener(xActionListener);
					item.setText(ch.getChannel().getChannel_name());
					selectPlatePassChanelPopupMenu.add(item);
					++inex;
				}
			} else {
				// Items are reused by position, so the channel list order decides which channel
				// each item triggers; channelNo is reassigned on every show.
				int index = 0;
				for (PassChannel ch : channelList) {
					SelectChannelMenuItem item = itemList.get(index);
					item.channelNo = ch.getChannelNo();
					String text = ch.getChannel().getChannel_name();
					// A null channel name is compared as empty so setText is skipped when nothing
					// changed.
					if (text == null) {
						text = "";
					}
					if (!text.equals(item.getText())) {
						item.setText(text);
					}
					++index;
				}
			}
			// Show the popup above the button, kept inside the root panel
			int x1, y1;
			Point p1 = rb.getLocationOnScreen();
			Point p2 = rootPanel.getLocationOnScreen();
			x1 = p1.x - p2.x;
			y1 = p1.y - p2.y;
			// The popup is placed above the button by its estimated total height, then clamped so
			// it never starts left of or above the root panel.
			y1 -= totalHeight;
			if (x1 < 0) {
				x1 = 0;
			}
			if (y1 < 0) {
				y1 = 0;
			}
			selectPlatePassChanelPopupMenu.show(rootPanel, x1, y1);
		} else if ("platePassChanel1".equals(cmd)) {
			if (source instanceof SelectChannelMenuItem) {
				String channelNo = ((SelectChannelMenuItem) source).channelNo;
				// An already waiting manual confirm event for this channel is reopened instead of
				// creating a new plate read.
				MainConfirmEvent confirmEvent = MainPassConfirmDialog.getManualConfirmEent(channelNo);
				if (confirmEvent != null) {
					confirmEvent.setShowNow(true);
					MainPassConfirmDialog.addConfirmEvent(confirmEvent, this);
				} else {
					PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
							.getPassChannel(channelNo);
					if (passChannel == null) {
						ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(this, "无效通道设置",
										4));
					} else {
						String palteName = "请输入车牌";
						// A manual plate read starts with a prompt text as the plate number and is
						// marked as manually triggered, so input comes from the operator.
						ReadPassportNumberEvent readp = new ReadPassportNumberEvent(passChannel,
								palteName, 6, channelNo);
						readp.setPlateNumber(palteName);
						readp.setManualTrigger(true);
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(readp);
					}
				}
			}
		} else if ("Main_special_pass".equals(cmd)) {
			List<PassChannel> channelList = ServiceUtil.getServiceContext().getPassChannelManager().getChannelList();
			int showItemCount = channelList.size();
			if (showItemCount == 0) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
						this, "放行失败，本机无管理通道，您可到管理系统-系统设置-主机设置-为此主机添加管理通道！", 4));
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, CarparkAttribute> specialCarAttrMap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getAttributeTypeMap().get(4);
			if (specialCarAttrMap == null || specialCarAttrMap.isEmpty()) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
						this, "放行失败，未定义特殊车辆类型，请到管理系统-系统设置-业务设置-业务属性设置-特殊车辆设置中进行设置！",
						4));
				return;
			}
			if (specialPassPopupMenu == null) {
				specialPassPopupMenu = new JPopupMenu();
				specialPassPopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
			}
			if (specialPassPopupMenu != null && specialPassPopupMenu.isVisible()) {
				specialPassPopupMenu.setVisible(false);
			}
			int count = specialPassPopupMenu.getComponentCount();
			List<JMenu> itemList = new ArrayList<>(count);
			for (int i = 0; i < count; ++i) {
				Component c = specialPassPopupMenu.getComponent(i);
				if (c != null && c instanceof JMenu) {
					itemList.add((JMenu) c);
				}
			}
			RoundPanelButton rb = getRoundPanelButton(source);
			if (rb == null) {
				return;
			}
			int itemHeight = (int) Math.round(this.getRootSize().getHeight() * 25 / 768f);
			int totalHeight = showItemCount * (itemHeight + 2);
			int itemFontSize = (int) Math.round(this.getRootSize().getHeight() * 12 / 768f);
			Font popupMenuItemFont = new Font(
					SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
					itemFontSize);
			// Channel menu width is at least the button width and grows to fit the widest channel
			// name with padding.
			int maxWith1 = rb.getWidth();
			int maxWith2 = 0;
			for (PassChannel ch : channelList) {
				int w = SwingUtil
						.getStringFontSize(ch.getChannel().getChannel_name() + "    ", popupMenuItemFont).width;
				if (w > maxWith1) {
					maxWith1 = w;
				}
			}
			for (CarparkAttribute arr : specialCarAttrMap.values()) {
				int w = SwingUtil.getStringFontSize(arr.getAttribute_value() + "   ", popupMenuItemFont).width;
				if (w > maxWith2) {
					maxWith2 = w;
				}
			}
			// If no type name has measurable width, the submenus fall back to the button width.
			if (maxWith2 == 0) {
				maxWith2 = rb.getWidth();
			}
			Dimension popupMenuItemSize = new Dimension(maxWith1, itemHeight);
			Dimension popupMenuItemSize1 = new Dimension(maxWith2, itemHeight);
			// Rebuilding is decided by channel count only; when counts match, each channel's
			// submenu is rebuilt only if the type count differs, otherwise texts and codes are
			// updated in place.
			if (itemList.size() != showItemCount) {
				if (itemList != null && !itemList.isEmpty()) {
					for (JMenu m : itemList) {
						int menuItemcount = m.getItemCount();
						if (menuItemcount > 0) {
							for (int z = 0; z < menuItemcount; ++z) {
								JMenuItem t = m.getItem(z);
								if (t != null) {
									t.removeActionListener(xActionListener);
								}
							}
							m.removeAll();
						}
					}
				}
				specialPassPopupMenu.removeAll();
				int inex = 0;
				for (PassChannel ch : channelList) {
					if (inex > 0) {
						specialPassPopupMenu.addSeparator();
					}
					JMenu item = new JMenu();
					item.setPreferredSize(popupMenuItemSize);
					item.setFont(popupMenuItemFont);
					item.setText(ch.getChannel().getChannel_name());
					specialPassPopupMenu.add(item);
					int vla = 0;
					for (CarparkAttribute arr : specialCarAttrMap.values()) {
						if (vla > 0) {
							item.addSeparator();
						}
						SpcialMenuItem item11 = new SpcialMenuItem();
						item11.setPreferredSize(popupMenuItemSize1);
						item11.setFont(popupMenuItemFont);
						item11.channelNo = ch.getChannelNo();
						item11.reason_code = arr.getAttribute_key();
						item11.des = arr.getAttribute_value();
						item11.addActionListener(xActionListener);
						item11.setActionCommand("special_item_cl");
						item11.setText(item11.des);
						item.add(item11);
						++vla;
					}
					++inex;
				}
			} else {
				int index = 0, vla;
				for (PassChannel ch : channelList) {
					JMenu menu = itemList.get(index);
					String text = ch.getChannel().getChannel_name();
					if (text == null) {
						text = "";
					}
					if (!text.equals(menu.getText())) {
						menu.setText(text);
					}
					int menuItemcount = menu.getItemCount();
					List<SpcialMenuItem> vlist = new ArrayList<>(menuItemcount);
					for (int z = 0; z < menuItemcount; ++z) {
						JMenuItem t = menu.getItem(z);
						if (t instanceof SpcialMenuItem) {
							vlist.add((SpcialMenuItem) t);
						}
					}
					if (specialCarAttrMap.size() != vlist.size()) {
						for (SpcialMenuItem t : vlist) {
							t.removeActionListener(xActionListener);
						}
						menu.removeAll();
						vla = 0;
						for (CarparkAttribute arr : specialCarAttrMap.values()) {
							if (vla > 0) {
								menu.addSeparator();
							}
							SpcialMenuItem item11 = new SpcialMenuItem();
							item11.setPreferredSize(popupMenuItemSize1);
							item11.setFont(popupMenuItemFont);
							item11.channelNo = ch.getChannelNo();
							item11.reason_code = arr.getAttribute_key();
							item11.des = arr.getAttribute_value();
							item11.addActionListener(xActionListener);
							item11.setActionCommand("special_item_cl");
							item11.setText(item11.des);
							menu.add(item11);
							++vla;
						}
					} else {
						vla = 0;
						for (CarparkAttribute arr : specialCarAttrMap.values()) {
							// In-place reuse relies on values() iterating in the same order as
							// when the items were built; a changed order relabels items in
							// position.
							SpcialMenuItem item = vlist.get(vla);
							item.channelNo = ch.getChannelNo();
							item.reason_code = arr.getAttribute_key();
							String tez = arr.getAttribute_value();
							if (tez == null) {
								tez = "";
							}
							item.des = tez;
							if (!tez.equals(item.getText())) {
								item.setText(tez);
							}
							++vla;
						}
					}
					++index;
				}
			}
			int x1, y1;
			Point p1 = rb.getLocationOnScreen();
			Point p2 = rootPanel.getLocationOnScreen();
			x1 = p1.x - p2.x;
			y1 = p1.y - p2.y;
			y1 -= totalHeight;
			if (x1 < 0) {
				x1 = 0;
			}
			if (y1 < 0) {
				y1 = 0;
			}
			specialPassPopupMenu.show(rootPanel, x1, y1);
		} else if ("Main_always_open".equals(cmd)) {
			List<PassChannel> channelList = ServiceUtil.getServiceContext().getPassChannelManager().getChannelList();
			int showItemCount = channelList.size();
			if (showItemCount == 0) {
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(
						this, "操作失败，本机无管理通道，您可到管理系统-系统设置-主机设置-为此主机添加管理通道！",
						4));
				return;
			}
			// A channel counts as always open if any of its always-open equipment is open
			Map<String, Boolean> stateMap = new HashMap<>();
			Object e;
			List<Equipment> list;
			for (PassChannel ch : channelList) {
				Boolean x = Boolean.FALSE;
				list = ch.getEquipmentList(9);
				if (list != null && !list.isEmpty()) {
					for (Equipment eq : list) {
						e = eq.getEquipmentAction();
						if (e instanceof AlwaysOpenAction) {
							if (((AlwaysOpenAction) e).isAlwaysOpen()) {
								x = Boolean.TRUE;
							}
						}
					}
				}
				stateMap.put(ch.getChannelNo(), x);
			}
			if (alwaysOpenPopupMenu == null) {
				alwaysOpenPopupMenu = new JPopupMenu();
				alwaysOpenPopupMenu.setBorder(BorderFactory.createLineBorder(Color.decode("#979797")));
			}
			if (alwaysOpenPopupMenu != null && alwaysOpenPopupMenu.isVisible()) {
				alwaysOpenPopupMenu.setVisible(false);
			}
			int count = alwaysOpenPopupMenu.getComponentCount();
			List<JMenu> itemList = new ArrayList<>(count);
			for (int i = 0; i < count; ++i) {
				Component c = alwaysOpenPopupMenu.getComponent(i);
				if (c != null && c instanceof JMenu) {
					itemList.add((JMenu) c);
				}
			}
			RoundPanelButton rb = getRoundPanelButton(source);
			if (rb == null) {
				return;
			}
			int itemHeight = (int) Math.round(this.getRootSize().getHeight() * 25 / 768f);
			int totalHeight = showItemCount * (itemHeight + 2);
			int itemFontSize = (int) Math.round(this.getRootSize().getHeight() * 12 / 768f);
			Font popupMenuItemFont = new Font(
					SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
					itemFontSize);
			// Submenu width fits the wider of the two action labels.
			int popWith = SwingUtil.getStringFontSize("开启关闭", popupMenuItemFont).width;
			int itemWidth, maxWith = rb.getWidth();
			for (PassChannel ch : channelList) {
				// The extra text reserves width for the longest state suffix.
				int w = SwingUtil.getStringFontSize(ch.getChannel().getChannel_name() + " 已开启开", popupMenuItemFont).width;
				if (w > maxWith) {
					maxWith = w;
				}
			}
			itemWidth = maxWith;
			Dimension popupMenuItemSize = new Dimension(itemWidth, itemHeight);
			Dimension popupMenuItemSize1 = new Dimension(popWith, itemHeight);
			if (itemList.size() != showItemCount) {
				if (itemList != null && !itemList.isEmpty()) {
					for (JMenu m : itemList) {
						int menuItemcount = m.getItemCount();
						if (menuItemcount > 0) {
							for (int z = 0; z < menuItemcount; ++z) {
								JMenuItem t = m.getItem(z);
								if (t != null) {
									t.removeActionListener(xActionListener);
								}
							}
							m.removeAll();
						}
					}
				}
				alwaysOpenPopupMenu.removeAll();
				int inex = 0;
				Boolean ov;
				String v1;
				for (PassChannel ch : channelList) {
					if (inex > 0) {
						alwaysOpenPopupMenu.addSeparator();
					}
					JMenu item = new JMenu();
					item.setPreferredSize(popupMenuItemSize);
					item.setFont(popupMenuItemFont);
					ov = stateMap.get(ch.getChannelNo());
					if (ov != null && ov.booleanValue()) {
						v1 = " 已开启";
					} else {
						v1 = " 已关闭";
					}
					item.setText(ch.getChannel().getChannel_name() + v1);
					alwaysOpenPopupMenu.add(item);
					SpcialMenuItem item11 = new SpcialMenuItem();
					item11.setPreferredSize(popupMenuItemSize1);
					item11.setFont(popupMenuItemFont);
					item11.channelNo = ch.getChannelNo();
					// reason_code carries the action to perform: an open channel offers closing, a
					// closed one offers opening.
					item11.reason_code = ov != null && ov.booleanValue() ? "doDisable" : "doEnable";
					item11.des = "  " + (ov != null && ov.booleanValue() ? "关闭" : "开启");
					item11.addActionListener(xActionListener);
					item11.setActionCommand("doSetAlwaysOpenPole_cl");
					item11.setText(item11.des);
					item.add(item11);
					++inex;
				}
			} else {
				int index = 0;
				Boolean ov;
				String v1;
				List<SpcialMenuItem> vlist;
				for (PassChannel ch : channelList) {
					JMenu menu = itemList.get(index);
					ov = stateMap.get(ch.getChannelNo());
					if (ov != null && ov.booleanValue()) {
						v1 = " 已开启";
					} else {
						v1 = " 已关闭";
					}
					String text = ch.getChannel().getChannel_name() + v1;
					if (!text.equals(menu.getText())) {
						menu.setText(text);
					}
					int menuItemcount = menu.getItemCount();
					vlist = new ArrayList<>(menuItemcount);
					for (int z = 0; z < menuItemcount; ++z) {
						JMenuItem t = menu.getItem(z);
						if (t instanceof SpcialMenuItem) {
							vlist.add((SpcialMenuItem) t);
						}
					}
					// Each channel submenu must hold exactly one action item; any other count is
					// rebuilt.
					if (vlist.size() != 1) {
						for (SpcialMenuItem t : vlist) {
							t.removeActionListener(xActionListener);
						}
						menu.removeAll();
						SpcialMenuItem item11 = new SpcialMenuItem();
						item11.setPreferredSize(popupMenuItemSize1);
						item11.setFont(popupMenuItemFont);
						item11.channelNo = ch.getChannelNo();
						item11.reason_code = ov != null && ov.booleanValue() ? "doDisable" : "doEnable";
						item11.des = "  " + (ov != null && ov.booleanValue() ? "关闭" : "开启");
						item11.addActionListener(xActionListener);
						item11.setActionCommand("doSetAlwaysOpenPole_cl");
						item11.setText(item11.des);
						menu.add(item11);
					} else {
						SpcialMenuItem item = vlist.get(0);
						item.channelNo = ch.getChannelNo();
						item.reason_code = ov != null && ov.booleanValue() ? "doDisable" : "doEnable";
						String tez = "  " + (ov != null && ov.booleanValue() ? "关闭" : "开启");
						item.des = tez;
						if (!tez.equals(item.getText())) {
							item.setText(tez);
						}
					}
					++index;
				}
			}
			int x1, y1;
			Point p1 = rb.getLocationOnScreen();
			Point p2 = rootPanel.getLocationOnScreen();
			x1 = p1.x - p2.x;
			y1 = p1.y - p2.y;
			y1 -= totalHeight;
			if (x1 < 0) {
				x1 = 0;
			}
			if (y1 < 0) {
				y1 = 0;
			}
			alwaysOpenPopupMenu.show(rootPanel, x1, y1);
		} else if ("special_item_cl".equals(cmd)) {
			if (source instanceof SpcialMenuItem) {
				SpcialMenuItem item = (SpcialMenuItem) source;
				PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
						.getPassChannel(item.channelNo);
				if (passChannel == null) {
					return;
				}
				// A cancelled last session lends its plate and session to the exception pass;
				// otherwise the plate stays null.
				PassSession cancelSession = passChannel.getLastSession();
				String plate = null;
				if (cancelSession != null
						&& cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
					plate = cancelSession.getPassPlate();
				}
				doExceptionPass(passChannel, true, 1,
						item.reason_code, item.des, plate, cancelSession);
			}
		} else if ("doSetAlwaysOpenPole_cl".equals(cmd)) {
			if (source instanceof SpcialMenuItem) {
				SpcialMenuItem item = (SpcialMenuItem) source;
				PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
						.getPassChannel(item.channelNo);
				if (passChannel == null) {
					return;
				}
				List<Equipment> list = passChannel.getEquipmentList(9);
				Object e;
				List<AlwaysOpenAction> actionList = null;
				if (list != null && !list.isEmpty()) {
					for (Equipment eq : list) {
						e = eq.getEquipmentAction();
						if (e instanceof AlwaysOpenAction) {
							if (actionList == null) {
								actionList = new LinkedList<>();
							}
							actionList.add((AlwaysOpenAction) e);
						}
					}
				}
				// Any reason_code other than "doEnable" is treated as a request to disable
				// always-open mode.
				final boolean alwaysOpen = "doEnable".equals(item.reason_code);
				if (actionList != null && !actionList.isEmpty()) {
					boolean b;
					boolean needLog = false;
					// Only equipment whose state differs is switched, so repeating the same
					// request changes nothing.
					for (AlwaysOpenAction action : actionList) {
						b = action.isAlwaysOpen();
						if (b != alwaysOpen) {
							action.setAlwaysOpen(alwaysOpen);
							needLog = true;
						}
					}
					// Record the change only when some equipment actually switched state
					if (needLog) {
						// The record, with a capture from the channel, is saved off the event
						// dispatch thread; failures are only logged with the channel name.
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
							@Override
							public void run() {
								try {
									RecordSaveService recordService = ServiceUtil.getServiceContext()
											.getService(RecordSaveService.class);
									recordService.saveIllegalPassRecord(
											0, "0",
											alwaysOpen ? "开启道闸常开"
													: "关闭道闸常开",
											null, passChannel.getChannelNo(),
											passChannel.captureOne(8), null, null);
								} catch (Throwable ex) {
									String msg = passChannel.getChannel().getChannel_name() + ":保存"
											+ (alwaysOpen ? "开启道闸常开"
													: "关闭道闸常开")
											+ "数据错误!";
									ServiceLog.getLog().warn(msg, ex);
								}
							}
						});
					}
					String v = alwaysOpen ? "车队模式已开启" : "车队模式已关闭";
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
							new InformationEvent(this, passChannel.getChannel().getChannel_name() + "：" + v,
									1));
					// Success is reported even when no equipment changed state.
					return;
				}
				// Reached only when the channel has no type 9 equipment with an AlwaysOpenAction.
				String v = alwaysOpen ? "开启车队模式" : "关闭车队模式";
				ServiceUtil.getServiceContext().getCarparkEventListenerManager()
						.syncThrowEvent(new InformationEvent(this,
								passChannel.getChannel().getChannel_name() + "：" + v
										+ " 操作失败，原因：未找到合适的道闸设备",
								4));
			}
		} else if (cmd != null && cmd.startsWith("MAIN_MORE_UI:")) {
			// The text after the prefix is the plugin item key; unknown keys are ignored.
			String itemKey = cmd.substring("MAIN_MORE_UI:".length());
			MainMoreItemUI mainMoreItemUI = ServiceUtil.getServiceContext().getMainUIPluginManager()
					.getMainMoreItemUI(itemKey);
			if (mainMoreItemUI != null) {
				mainMoreItemUI.onClick(this);
			}
		} else {
			BottomButtonDefine.BottomButton bottomButton = ServiceUtil.getServiceContext().getBottomButtonDefine()
					.getBottomButton(cmd);
			if (bottomButton != null) {
				bottomButton.onClick(this);
			}
		}
	}

	/**
	 * Set while exit saves data; checked on logout to block a second exit.
	 */
	private AtomicBoolean exiting = new AtomicBoolean(false);

	/**
	 * Menu item carrying the channel number, an action or reason code and the display text; fields
	 * are rewritten when menus are reused.
	 */
	private static class SpcialMenuItem extends JMenuItem {
		private static final long serialVersionUID = 1L;
		private volatile String channelNo;
		private volatile String reason_code;
		private volatile String des;
	}

	/**
	 * Menu item carrying only the channel number it triggers a plate pass for.
	 */
	private static class SelectChannelMenuItem extends JMenuItem {
		private static final long serialVersionUID = 1L;
		private volatile String channelNo;
	}

}
