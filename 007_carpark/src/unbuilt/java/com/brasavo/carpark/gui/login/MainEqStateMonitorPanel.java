/*
 * Shows a scrollable live view of every configured host, its channels and each channel's
 * equipment, with connection state shown through icons, text and colour. getDisplayDataMap gathers
 * data from the configuration cache and service context into a tree of HostEntry, ChannelEentry
 * and EqEntry objects. refresh compares that tree with the one on screen, then either rebuilds all
 * panels through reInitPanel and initSateMoniterPanel or only updates labels through setData. init
 * must run first: it lays out the fixed containers and fonts and schedules run, which collects
 * data off the event thread and hands it to refresh through SwingUtil.invokeLater. doSelect and
 * disSelected switch that periodic refresh on and off, and onMainWindowDispose cancels the
 * schedule.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.HostEquipmentSateManager;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.conn.udp.CarparkUdpClient;
import com.brasavo.carpark.conn.udp.CarparkUdpClientManager;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.framework.KeyValueEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class MainEqStateMonitorPanel extends JPanel implements CarparkMainLayerPanel, Runnable {

	private static final long serialVersionUID = -7758078947131382050L;
	private CarparkMainFrame mainFrame;
	/**
	 * Written by doSelect and disSelected and read by run on the scheduler thread; volatile so the
	 * scheduler sees the change without locking. While it is false, run skips all work.
	 */
	private volatile boolean selected = false;
	private JPanel bodyPanel;
	private Dimension bodySize;

	/**
	 * Handle of the periodic run task, kept so init schedules it at most once and
	 * onMainWindowDispose can cancel it.
	 */
	private ScheduledFuture<?> refreshHandler;

	/**
	 * Tree that is currently rendered; refresh compares new data against it to choose between a
	 * rebuild and an in-place update. Only refresh and disSelected replace it.
	 */
	private Map<String, HostEntry> currentDisplayMap = new LinkedHashMap<String, HostEntry>();

	// missing images are cached as null entries, so the map must accept null values
	private Map<String, ImageIcon> imageIconMap = Collections.synchronizedMap(new HashMap<String, ImageIcon>());

	private JPanel contentPanel;
	private Dimension contentPanelSize;
	private JScrollPane scrollPane;
	/**
	 * Position and size the host list would have if it exactly filled the viewport; reInitPanel
	 * centres the built list inside it and grows the content height past it when needed.
	 */
	private XYConstraints defaultSateXYCons;
	private Font font13;
	private Font font12;
	private Color lineColor = Color.decode("#DBDBDB");

	/**
	 * HostPanel views from the last rebuild, in data map order. setData walks this list and looks
	 * each view up by host number, so it must match the layout built by initSateMoniterPanel.
	 */
	private List<HostPanel> hostPanelList;
	private Color normalColor = Color.decode("#222222");
	private Color errColor = Color.decode("#e2175b");

	/**
	 * Sizes everything from the frame's root height. At a root height of 1080, the 25/768 margins
	 * become 35 pixels and the 8/768 right margin becomes round(11.25) = 11. A 1000 pixel wide
	 * body then gives a 954 pixel content width and, after the 18/768 (25 pixel) gap, a 929 pixel
	 * host column. The body is inset one pixel on each side.
	 */
	@Override
	public void init(Dimension size, CarparkMainFrame frame) {
		mainFrame = frame;
		setLayout(new XYLayout());
		final int x = 1;
		final int y = 1;
		final int width = size.width - 2 * x;
		final int height = size.height - 2 * y;
		bodyPanel = frame.createRoundPanel();
		bodyPanel.setBackground(Color.WHITE);
		bodyPanel.setLayout(new XYLayout());
		add(bodyPanel, new XYConstraints(x, y, width, height));
		bodySize = new Dimension(width, height);
		// sizes are scaled relative to a 768 pixel high reference screen
		int marginTop = (int) Math.round(mainFrame.getRootSize().getHeight() * 25.0 / 768.0);
		int marginBottom = (int) Math.round(mainFrame.getRootSize().getHeight() * 25.0 / 768.0);
		int marginLeft = (int) Math.round(mainFrame.getRootSize().getHeight() * 25.0 / 768.0);
		int marginRight = (int) Math.round(mainFrame.getRootSize().getHeight() * 8.0 / 768.0);
		contentPanel = new JPanel(new XYLayout());
		contentPanel.setBackground(bodyPanel.getBackground());
		scrollPane = new JScrollPane(contentPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setBackground(contentPanel.getBackground());
		int contentWidth = this.bodySize.width - marginLeft - marginRight;
		int contentHeight = this.bodySize.height - marginTop - marginBottom;
		int satePanelY = 0;
		int satePanelX = 0;
		int sateMarginRight = (int) Math.round(this.mainFrame.getRootSize().getHeight() * 18.0 / 768.0);
		int satePanelWidth = contentWidth - sateMarginRight;
		int satePanelHeight = contentHeight;
		defaultSateXYCons = new XYConstraints(satePanelX, satePanelY, satePanelWidth, satePanelHeight);
		contentPanelSize = new Dimension(contentWidth, contentHeight);
		bodyPanel.add(scrollPane, new XYConstraints(marginLeft, marginTop, contentWidth, contentHeight));
		scrollPane.setPreferredSize(contentPanelSize);
		contentPanel.setPreferredSize(contentPanelSize);
		// Guard so a repeated init does not start a second periodic task. The first run comes
		// after 10 seconds, then one every 5 seconds at a fixed rate.
		if (this.refreshHandler == null) {
			this.refreshHandler = ServiceUtil.getServiceContext().getScheduledExecutorService()
					.scheduleAtFixedRate(this, 10000, 5000, TimeUnit.MILLISECONDS);
		}
		// Fonts scale the same way: 13 and 12 pixels at 768, 18 and 17 at a root height of 1080.
		int font13Size = (int) Math.round(this.mainFrame.getRootSize().getHeight() * 13.0 / 768.0);
		int font12Size = (int) Math.round(this.mainFrame.getRootSize().getHeight() * 12.0 / 768.0);
		font13 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font13Size);
		font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME), Font.PLAIN, font12Size);
	}

	/**
	 * Builds one HostPanel per entry in map order and stacks them vertically, with a scaled 25
	 * pixel gap between hosts but none above the first. The preferred size becomes the column
	 * width by the summed height, which reInitPanel uses to centre and size the content. For
	 * example, two hosts 150 and 250 pixels high at 768 give 150 + 25 + 250 = 425.
	 */
	private void initSateMoniterPanel(Map<String, HostEntry> dataMap, JPanel stateMonitorPanel) {
		// With no hosts, the host list is emptied so setData does nothing, and the panel keeps the
		// default viewport size.
		if (dataMap == null || dataMap.size() == 0) {
			this.hostPanelList = new ArrayList<MainEqStateMonitorPanel.HostPanel>(0);
			stateMonitorPanel
					.setPreferredSize(new Dimension(this.defaultSateXYCons.getWidth(), this.defaultSateXYCons.getHeight()));
			return;
		}
		this.hostPanelList = new ArrayList<MainEqStateMonitorPanel.HostPanel>(dataMap.size());
		int totalWidth = this.defaultSateXYCons.getWidth();
		int hostMarginTop = (int) Math.round(this.mainFrame.getRootSize().getHeight() * 25.0 / 768.0);
		int hostY = 0;
		int hostX = 0;
		int hostIndex = 0;
		for (HostEntry entry : dataMap.values()) {
			if (hostIndex > 0) {
				hostY += hostMarginTop;
			}
			HostPanel hostPanel = new HostPanel(entry, totalWidth);
			this.hostPanelList.add(hostPanel);
			Dimension hostSize = hostPanel.hPanel.getPreferredSize();
			stateMonitorPanel.add(hostPanel.hPanel, new XYConstraints(hostX, hostY, hostSize.width, hostSize.height));
			hostY += hostSize.height;
			hostIndex++;
		}
		stateMonitorPanel.setPreferredSize(new Dimension(totalWidth, hostY));
	}

	/**
	 * Visual block for one host: a centred info label on top, a divider line, then its channel
	 * panels in a two-column grid. hostNo links the block back to its data for setData, and hPanel
	 * is the component actually added to the layout.
	 */
	private class HostPanel {
		private String hostNo;
		private JPanel hPanel;
		private JLabel hostInfoLabel;
		private List<MainEqStateMonitorPanel.ChannelPanel> channelPanelList;

		private HostPanel(HostEntry entry, int hostWidth) {
			this.hostNo = entry.host_no;
			hPanel = new JPanel();
			final int roundSize = (int) Math.round(mainFrame.getRootSize().getHeight() * 16.0 / 768.0);
			// Draws three rounded outlines one pixel apart, the outermost at the component edge;
			// each step inward shrinks both size and corner arc. The 3 pixel insets reserve room
			// for them.
			hPanel.setBorder(new RoundBorder() {
				@Override
				public Insets getBorderInsets(Component c) {
					return new Insets(3, 3, 3, 3);
				}

				@Override
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
					// The previous colour is restored at the end so later painting with this
					// Graphics keeps its colour.
					Color old = g.getColor();
					if (g instanceof Graphics2D) {
						((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
					}
					final Color borderColor0 = new Color(216, 221, 225);
					final Color borderColor1 = new Color(235, 238, 242);
					final Color borderColor2 = new Color(253, 253, 253);
					if (borderColor0 != null) {
						g.setColor(borderColor0);
						g.drawRoundRect(2, 2, c.getWidth() - 4, c.getHeight() - 4, roundSize - 2, roundSize - 2);
					}
					if (borderColor1 != null) {
						g.setColor(borderColor1);
						g.drawRoundRect(1, 1, c.getWidth() - 2, c.getHeight() - 2, roundSize - 1, roundSize - 1);
					}
					if (borderColor2 != null) {
						g.setColor(borderColor2);
						g.drawRoundRect(0, 0, c.getWidth(), c.getHeight(), roundSize, roundSize);
					}
					g.setColor(old);
				}
			});
			// Removes the 3 pixel border inset on each side, so every inner width is measured
			// inside the border.
			hostWidth -= 6;
			hPanel.setBackground(contentPanel.getBackground());
			hPanel.setLayout(new XYLayout());
			// y tracks the current row; at 768 the label sits at y 3 with a height of 30.
			int y = (int) Math.round(mainFrame.getRootSize().getHeight() * 3.0 / 768.0);
			int h = (int) Math.round(mainFrame.getRootSize().getHeight() * 30.0 / 768.0);
			int w = (int) (hostWidth * 0.9);
			int x = (hostWidth - w) / 2;
			hostInfoLabel = new JLabel();
			hostInfoLabel.setFont(font13);
			hostInfoLabel.setHorizontalAlignment(SwingConstants.CENTER);
			hPanel.add(hostInfoLabel, new XYConstraints(x, y, w, h));
			int textgrap = (int) Math.round(mainFrame.getRootSize().getHeight() * 3.0 / 768.0);
			hostInfoLabel.setIconTextGap(textgrap);
			// Adds the top gap once more below the label: 3 + 3 + 30 = 36 at 768, where the
			// divider line is placed.
			y += y + h;
			final int chanelSize = entry.channelMap == null ? 0 : entry.channelMap.size();
			channelPanelList = new ArrayList<MainEqStateMonitorPanel.ChannelPanel>(chanelSize);
			// Hosts without channels get no divider and end right below the label, so at 768 their
			// preferred height is just 36.
			if (chanelSize > 0) {
				int lineHeight = (int) Math.round(mainFrame.getRootSize().getHeight() * 1.0 / 768.0);
				JPanel linePanel = new JPanel();
				linePanel.setBackground(lineColor);
				int linex = (int) Math.round(mainFrame.getRootSize().getHeight() * 3.0 / 768.0);
				int liney = y;
				int linew = hostWidth - 2 * linex;
				int lineh = lineHeight;
				hPanel.add(linePanel, new XYConstraints(linex, liney, linew, lineh));
				int marginBottom = (int) Math.round(mainFrame.getRootSize().getHeight() * 10.0 / 768.0);
				int marginChannelLeft = (int) Math.round(mainFrame.getRootSize().getHeight() * 10.0 / 768.0);
				final int channelWidth;
				// A single channel spans the full width minus the two side margins; otherwise two
				// columns share the width with three margins. With hostWidth 600 at 768 that is
				// 580 for one channel and (600 - 30) / 2 = 285 each for two or more.
				if (chanelSize == 1) {
					channelWidth = hostWidth - 2 * marginChannelLeft;
				} else {
					channelWidth = (hostWidth - 3 * marginChannelLeft) / 2;
				}
				int channelHeight = (int) Math.round(mainFrame.getRootSize().getHeight() * 80.0 / 768.0);
				int chanelIndex = 0;
				int channelx = marginChannelLeft;
				final int channelMarginTop = (int) Math.round(mainFrame.getRootSize().getHeight() * 10.0 / 768.0);
				// The first channel row starts below the divider plus a 10 pixel gap: 36 + 1 + 10
				// = 47 at 768.
				y += lineh + channelMarginTop;
				for (ChannelEentry chanelEntry : entry.channelMap.values()) {
					// Every even index after the first starts a new row at the left margin, 90
					// pixels lower at 768 (10 gap + 80 height). With three channels of width 285,
					// they land at x 10 and 305 on y 47, then at x 10 on y 137.
					if (chanelIndex == 0) {
						channelx = marginChannelLeft;
					} else if (chanelIndex > 0 && (chanelIndex % 2) == 0) {
						channelx = marginChannelLeft;
						y += channelMarginTop + channelHeight;
					}
					ChannelPanel chanelPanel = new ChannelPanel(chanelEntry, channelWidth);
					channelPanelList.add(chanelPanel);

					// Each channel gets a border in the divider colour, with the scaled line
					// height as its thickness.
					chanelPanel.setBorder(BorderFactory.createLineBorder(lineColor, lineh));

					hPanel.add(chanelPanel, new XYConstraints(channelx, y, channelWidth, channelHeight));
					channelx += marginChannelLeft + channelWidth;
					chanelIndex++;
				}
				// Closes the last row and adds the bottom margin, so the host height covers the
				// final row whether it holds one channel or two.
				y += channelMarginTop + channelHeight;
				y += marginBottom;
			}
			hPanel.setPreferredSize(new Dimension(hostWidth, y));
		}
	}

	/**
	 * Channel box with a title label across the top and, below it, one column per equipment
	 * holding an icon above a name label. channelNo and the positional eqLabelList let setData
	 * match labels to data: the i-th label pair belongs to the i-th equipment of the channel at
	 * build time.
	 */
	private class ChannelPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private String channelNo;
		private JLabel titleLabel;
		private List<KeyValueEntry<JLabel, JLabel>> eqLabelList;

		private ChannelPanel(ChannelEentry chanelEntry, int width) {
			channelNo = chanelEntry.channel_no;
			ChannelPanel.this.setBackground(contentPanel.getBackground());
			ChannelPanel.this.setLayout(new BorderLayout());
			titleLabel = new JLabel();
			int titleHegiht = (int) Math.round(mainFrame.getRootSize().getHeight() * 30.0 / 768.0);
			final int lineHeight = (int) Math.round(mainFrame.getRootSize().getHeight() * 1.0 / 768.0);
			titleLabel.setPreferredSize(new Dimension(width, titleHegiht));
			titleLabel.setOpaque(true);
			titleLabel.setBackground(ChannelPanel.this.getBackground());
			titleLabel.setBorder(BorderFactory.createMatteBorder(0, 0, lineHeight, 0, lineColor));
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			// The title icon is fixed here; setData only changes the title text and colour.
			titleLabel.setIcon(getImageIcon("ic_inlet"));
			titleLabel.setFont(font13);
			int grap = (int) Math.round(mainFrame.getRootSize().getHeight() * 3.0 / 768.0);
			titleLabel.setIconTextGap(grap);
			ChannelPanel.this.add(titleLabel, BorderLayout.NORTH);

			final JPanel eqPanel = new JPanel();
			ChannelPanel.this.add(eqPanel, BorderLayout.CENTER);
			eqPanel.setBackground(ChannelPanel.this.getBackground());
			final int eqSize = chanelEntry.eqList == null ? 0 : chanelEntry.eqList.size();
			eqLabelList = new ArrayList<KeyValueEntry<JLabel, JLabel>>(eqSize);
			// Equipment columns split the width minus the two border lines evenly through a
			// one-row GridLayout. With width 285, line height 1 and three items, each name label
			// gets (285 - 2) / 3 = 94 pixels. With no equipment the centre panel stays empty and
			// eqLabelList is empty.
			if (eqSize > 0) {
				int titleHeight = (int) Math.round(mainFrame.getRootSize().getHeight() * 21.0 / 768.0);
				int avgWidth = (width - 2 * lineHeight) / eqSize;
				final Dimension ts = new Dimension(avgWidth, titleHeight);
				eqPanel.setLayout(new GridLayout(1, eqSize));
				for (int i = 0; i < eqSize; i++) {
					JPanel p = new JPanel(new BorderLayout());
					p.setBackground(ChannelPanel.this.getBackground());
					JLabel iconLabel = new JLabel();
					iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
					// The icon sits at the bottom of its cell and the text at the top, so both
					// stay together as the cell grows.
					iconLabel.setVerticalAlignment(SwingConstants.BOTTOM);
					JLabel textLabel = new JLabel();
					textLabel.setHorizontalAlignment(SwingConstants.CENTER);
					textLabel.setVerticalAlignment(SwingConstants.TOP);
					textLabel.setFont(font12);
					textLabel.setPreferredSize(ts);
					p.add(iconLabel, BorderLayout.CENTER);
					p.add(textLabel, BorderLayout.SOUTH);
					eqLabelList.add(new KeyValueEntry<JLabel, JLabel>(iconLabel, textLabel));
					eqPanel.add(p);
				}
			}
		}
	}

	/**
	 * Picks the normal or the fault computer icon. Both go through the cache, so the same instance
	 * comes back each time; setData relies on this when it compares icons by identity.
	 */
	private ImageIcon getHostIcon(boolean connected) {
		final String name;
		if (connected) {
			name = "ic_computer";
		} else {
			name = "ic_computer_fault";
		}
		return getImageIcon(name);
	}

	/**
	 * Loads a skin image by name, scales it to a square of 20/768 of the root height (20 pixels at
	 * 768, 28 at 1080) and caches the result. A name with no image is cached as null so the skin
	 * is not asked again; containsKey tells such an entry apart from a name never looked up.
	 */
	private ImageIcon getImageIcon(String name) {
		// Null or empty names never reach the cache and yield no icon.
		if (name == null || name.length() == 0) {
			return null;
		}
		ImageIcon icon = this.imageIconMap.get(name);
		if (icon != null) {
			return icon;
		} else if (this.imageIconMap.containsKey(name)) {
			return null;
		}
		Image img = CarparkGuiSkinUtil.getCarparkGuiSkin().newImage(name);
		if (img == null) {
			this.imageIconMap.put(name, null);
			return null;
		}
		int iconWidthHeight = (int) Math.round(this.mainFrame.getRootSize().getHeight() * 20.0 / 768.0);
		icon = new ImageIcon(SwingUtil.resizeImage(img, iconWidthHeight, iconWidthHeight));
		this.imageIconMap.put(name, icon);
		return icon;
	}

	/**
	 * Discards all current views, lays out a fresh host list for dataMap, then fills it through
	 * setData so the new labels show their text at once.
	 */
	private void reInitPanel(Map<String, HostEntry> dataMap) {
		contentPanel.removeAll();
		JPanel stateMonitorPanel = new JPanel(new XYLayout());
		stateMonitorPanel.setBackground(contentPanel.getBackground());
		initSateMoniterPanel(dataMap, stateMonitorPanel);
		Dimension d = stateMonitorPanel.getPreferredSize();
		// Centres the host list in the default area, clamping to zero when the list is wider or
		// taller. A short list appears vertically centred, while a long one starts at the top.
		int x = (this.defaultSateXYCons.getWidth() - d.width) / 2;
		if (x < 0) {
			x = 0;
		}
		int y = (this.defaultSateXYCons.getHeight() - d.height) / 2;
		if (y < 0) {
			y = 0;
		}
		contentPanel.add(stateMonitorPanel, new XYConstraints(x, y, d.width, d.height));
		// When the list is taller than the viewport, the content panel's preferred height grows to
		// match so the vertical scroll bar appears; otherwise it falls back to the viewport size.
		if (d.height > this.defaultSateXYCons.getHeight()) {
			this.contentPanel.setPreferredSize(new Dimension(this.contentPanelSize.width, d.height));
		} else {
			this.contentPanel.setPreferredSize(this.contentPanelSize);
		}
		setData(dataMap);
		contentPanel.updateUI();
	}

	/**
	 * Updates the existing views in place from dataMap without changing the layout. Each label is
	 * set only when its value differs, so a periodic pass with unchanged data leaves labels
	 * untouched. Hosts or channels missing from dataMap are skipped and keep their old text.
	 */
	private void setData(Map<String, HostEntry> dataMap) {
		List<HostPanel> hostPanelList = this.hostPanelList;
		if (hostPanelList == null || hostPanelList.isEmpty()) {
			return;
		}
		for (HostPanel p : hostPanelList) {
			HostEntry hostEntry = dataMap.get(p.hostNo);
			if (hostEntry == null) {
				continue;
			}
			Icon hostIcon = getHostIcon(hostEntry.connected);
			Icon oldhostIcon = p.hostInfoLabel.getIcon();
			// An identity compare is enough because getHostIcon returns cached instances.
			if (oldhostIcon != hostIcon) {
				p.hostInfoLabel.setIcon(hostIcon);
			}
			final char split = '，';
			StringBuilder hostInfo = new StringBuilder(128);
			// The local host shows only a fixed marker. Other hosts get a network tag chosen from
			// their own host_use and net_mode and from the local configuration, followed by
			// connected or not-connected text.
			if (hostEntry.host.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
				hostInfo.append("本机");
			} else {
				if (hostEntry.host.getHost_use().intValue() == 1) {
					if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use()
							.intValue() == 1) {
						if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getNet_mode()
								.intValue() == 2) {
							if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()
									.intValue() != 1) {
								hostInfo.append("【服务器代理】");
							}
							if (hostEntry.host.getNet_mode() != null
									&& hostEntry.host.getNet_mode().intValue() == 2) {
								hostInfo.append("(互联网)");
							} else {
								hostInfo.append("(局域网)");
							}
						} else {
							if (hostEntry.host.getNet_mode() != null
									&& hostEntry.host.getNet_mode().intValue() == 2) {
								if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()
										.intValue() != 1) {
									hostInfo.append("【服务器代理】(互联网)");
								} else {
									hostInfo.append("(互联网)");
								}
							} else {
								hostInfo.append("【局域网】");
							}
						}
					} else {
						if (hostEntry.host.getNet_mode() != null
								&& hostEntry.host.getNet_mode().intValue() == 2) {
							hostInfo.append("【互联网】");
						} else {
							hostInfo.append("【局域网】");
						}
					}
				} else {
					if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use()
							.intValue() == 1) {
						if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getNet_mode()
								.intValue() == 2) {
							hostInfo.append("【互联网】");
						} else {
							hostInfo.append("【局域网】");
						}
					}
				}
				hostInfo.append(hostEntry.connected ? "已连接" : "未连接");
			}
			// Address part: a host with host_use 1 and net_mode 2 shows the remote address of its
			// UDP client, but only when the local host_use is not 1 and the client is connected.
			// Every other host shows its configured ip and port.
			if (hostEntry.host.getHost_use().intValue() == 1) {
				if (hostEntry.host.getNet_mode() != null
						&& hostEntry.host.getNet_mode().intValue() == 2) {
					if (ServiceUtil.getServiceContext().getCarparkLocalConfig()
							.getHost_use().intValue() != 1) {
						CarparkUdpClient client = CarparkUdpClientManager.getInstance()
								.getCarparkUdpClient(hostEntry.host.getHost_no());
						if (client != null && client.isConnected()) {
							InetSocketAddress address = client.getClientAddress();
							if (address != null) {
								// Failures while formatting the address are ignored so the rest of
								// the line is still built.
								try {
									hostInfo.append(split).append('[').append(address).append(']');
								} catch (Exception ex) {
								}
							}
						}
					}
				} else {
					hostInfo.append(split).append(hostEntry.host.getHost_ip()).append(':')
							.append(hostEntry.host.getHost_port());
				}
			} else {
				hostInfo.append(split).append(hostEntry.host.getHost_ip()).append(':')
						.append(hostEntry.host.getHost_port());
			}
			// Host name and a role text chosen by host_use 1, 2 or 3 follow; for host_use 2,
			// host_type 2 selects a different text. Any other host_use adds only the trailing
			// separator.
			hostInfo.append(split).append(hostEntry.host.getHost_name());
			hostInfo.append(split);
			if (hostEntry.host.getHost_use().intValue() == 1) {
				hostInfo.append("岗亭客户端");
			} else if (hostEntry.host.getHost_use().intValue() == 2) {
				if (hostEntry.host.getHost_type().intValue() == 2) {
					hostInfo.append("云服务器");
				} else {
					hostInfo.append("本地服务器");
				}
			} else if (hostEntry.host.getHost_use().intValue() == 3) {
				hostInfo.append("岗亭服务器");
			}

			final String hostInfoStr = hostInfo.toString();
			if (!hostInfoStr.equals(p.hostInfoLabel.getText())) {
				p.hostInfoLabel.setText(hostInfoStr);
			}
			// Disconnected hosts are drawn in the error colour; their channel titles take the same
			// colour below.
			final Color hostcl = hostEntry.connected ? this.normalColor : this.errColor;
			final Color oldhostcl = p.hostInfoLabel.getForeground();
			if (oldhostcl == null || !oldhostcl.equals(hostcl)) {
				p.hostInfoLabel.setForeground(hostcl);
			}

			// Skips channel updates when the host has no channel views or no channel data.
			if (p.channelPanelList == null || p.channelPanelList.isEmpty() || hostEntry.channelMap == null
					|| hostEntry.channelMap.isEmpty()) {
				continue;
			}

			for (ChannelPanel channelPanel : p.channelPanelList) {
				ChannelEentry channelEntry = hostEntry.channelMap.get(channelPanel.channelNo);
				if (channelEntry == null) {
					continue;
				}
				StringBuilder sba = new StringBuilder(64);
				sba.append(channelEntry.channel.getChannel_name());
				Color cs = hostcl;
				// A channel with a proxy host also shows that host's name and ip, and is drawn in
				// the normal colour even when its own host is disconnected.
				if (channelEntry.proxyManagerHost != null) {
					sba.append(split).append("托管主机：").append(channelEntry.proxyManagerHost.getHost_name()).append('[')
							.append(channelEntry.proxyManagerHost.getHost_ip()).append(']');
					cs = this.normalColor;
				}
				final Color channelOldColor = channelPanel.titleLabel.getForeground();
				if (channelOldColor == null || !channelOldColor.equals(cs)) {
					channelPanel.titleLabel.setForeground(cs);
				}

				String channelInfoStr = sba.toString();
				if (!channelInfoStr.equals(channelPanel.titleLabel.getText())) {
					channelPanel.titleLabel.setText(channelInfoStr);
				}

				if (channelPanel.eqLabelList == null || channelPanel.eqLabelList.isEmpty()) {
					continue;
				}

				List<EqEntry> eqList = channelEntry.eqList;
				if (eqList == null) {
					eqList = new ArrayList<MainEqStateMonitorPanel.EqEntry>(0);
				}
				// Labels are matched to equipment by position. Label pairs beyond the current
				// equipment count are blanked, and equipment beyond the label count is not shown
				// until a rebuild.
				for (int i = 0; i < channelPanel.eqLabelList.size(); i++) {
					KeyValueEntry<JLabel, JLabel> enryLabel = channelPanel.eqLabelList.get(i);
					if (i < eqList.size()) {
						EqEntry eqEntry = eqList.get(i);
						EquipmentState s = eqEntry.eqState;
						// A missing state is treated as DISCONNECTED, for both the icon name and
						// the text colour.
						if (s == null) {
							s = EquipmentState.DISCONNECTED;
						}
						// The icon name joins the equipment type and the state name; for example,
						// type 3 in state DISCONNECTED gives eq_3_DISCONNECTED. A name with no
						// skin image shows no icon.
						final String iconName = new StringBuilder("eq_").append(eqEntry.eqVo.getEquipment_type())
								.append("_").append(s.name()).toString();
						Icon eqIcon = getImageIcon(iconName);
						Icon oldEqIcon = enryLabel.getKey().getIcon();
						if (eqIcon != oldEqIcon) {
							enryLabel.getKey().setIcon(eqIcon);
						}

						final Color eqFontc;
						if (s == EquipmentState.DISCONNECTED) {
							eqFontc = this.errColor;
						} else {
							eqFontc = this.normalColor;
						}
						final Color oldEqFontC = enryLabel.getValue().getForeground();
						if (oldEqFontC == null || !oldEqFontC.equals(eqFontc)) {
							enryLabel.getValue().setForeground(eqFontc);
						}

						// The label prefers the equipment ip, falls back to its name, and then to
						// an empty string.
						String eqName = eqEntry.eqVo.getEquipment_ip();
						if (eqName == null || eqName.length() == 0) {
							eqName = eqEntry.eqVo.getEquipment_name();
							if (eqName == null) {
								eqName = "";
							}
						}
						if (!eqName.equals(enryLabel.getValue().getText())) {
							enryLabel.getValue().setText(eqName);
						}
					} else {
						enryLabel.getKey().setIcon(null);
						enryLabel.getValue().setText(null);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds only when the tree differs from what is shown. Map equality ignores key order, and
	 * the entry equals methods compare host, channel and equipment numbers but not connection
	 * state, equipment state or names, so state changes take the cheaper setData path. The finally
	 * block records dataMap as shown even when rendering throws.
	 */
	private void refresh(Map<String, HostEntry> dataMap) {
		try {
			if (!dataMap.equals(currentDisplayMap)) {
				reInitPanel(dataMap);
			} else {
				setData(dataMap);
			}
		} finally {
			currentDisplayMap = dataMap;
		}
	}

	/**
	 * Stops periodic work through selected, drops all child panels and resets the shown map, so
	 * the next doSelect compares against an empty tree.
	 */
	@Override
	public void disSelected() {
		selected = false;
		this.contentPanel.removeAll();
		this.contentPanel.setPreferredSize(this.contentPanelSize);
		this.contentPanel.updateUI();
		this.currentDisplayMap = new LinkedHashMap<String, HostEntry>();
	}

	/**
	 * Marks the panel active and fills it at once from fresh data, without waiting for the next
	 * scheduled tick.
	 */
	@Override
	public void doSelect() {
		selected = true;
		refresh(getDisplayDataMap());
	}

	/**
	 * Cancels the periodic task, interrupting a run that is in progress, and clears the handle.
	 */
	@Override
	public void onMainWindowDispose() {
		if (refreshHandler != null) {
			refreshHandler.cancel(true);
			refreshHandler = null;
		}
	}

	@Override
	public Component getLayerComponent() {
		return this;
	}

	@Override
	public void onClick(String cmd, MouseEvent event) {

	}

	/**
	 * Builds a fresh tree keyed by host number, in the order of the cached hosts map. Missing
	 * channel or equipment maps count as empty; with no hosts it returns an empty map, which
	 * renders as an empty view.
	 */
	private Map<String, HostEntry> getDisplayDataMap() {
		Map<String, HostEntry> returnMap = new LinkedHashMap<String, MainEqStateMonitorPanel.HostEntry>();
		Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String, List<ChannelEquipmentVo>> chanelEqMap = ServiceUtil.getServiceContext().getDBConfigCache()
				.getChannelEquipmentVoListMap();
		HostEquipmentSateManager hostStateManager = ServiceUtil.getServiceContext().getHostEquipmentSateManager();
		Map<String, CarparkHost> proxyChannelHostMap = null;
		if (chanelEqMap == null) {
			chanelEqMap = new HashMap<String, List<ChannelEquipmentVo>>();
		}
		if (channelMap == null) {
			channelMap = new HashMap<String, CarparkChannel>();
		}
		if (hostMap == null || hostMap.isEmpty()) {
			return returnMap;
		}

		// First pass maps each channel number that a host reports as proxied to that host. When
		// two hosts list the same channel, the host iterated later wins.
		for (CarparkHost host : hostMap.values()) {
			HostEquipmentSate hostEQSate = hostStateManager.getHostEquipmentSate(host.getHost_no());
			if (hostEQSate != null) {
				List<String> proxyChNos = hostEQSate.getProxyChNos();
				if (proxyChNos != null) {
					for (String channelNo : proxyChNos) {
						if (proxyChannelHostMap == null) {
							proxyChannelHostMap = new HashMap<String, CarparkHost>();
						}
						proxyChannelHostMap.put(channelNo, host);
					}
				}
			}
		}

		// Only for deploy type 1: collects the slave managing host numbers of channels that belong
		// to the local host. Connection state for those hosts is then read with isConected instead
		// of isHostOnline.
		Set<String> slaveHosts = null;
		if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
			Enumeration<PassChannel> ens = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
			if (ens != null) {
				while (ens.hasMoreElements()) {
					PassChannel p = ens.nextElement();
					if (p.isLocalHostChannel()) {
						String x = p.getChannel().getSlave_managed_host_no();
						if (x != null && x.length() > 0) {
							if (slaveHosts == null) {
								slaveHosts = new HashSet<String>();
							}
							slaveHosts.add(x);
						}
					}
				}
			}
		}

		for (CarparkHost host : hostMap.values()) {
			HostEntry hostEntry = new HostEntry();
			hostEntry.host_no = host.getHost_no();
			hostEntry.host = host;
			hostEntry.channelMap = new LinkedHashMap<String, MainEqStateMonitorPanel.ChannelEentry>();
			if (slaveHosts != null && slaveHosts.contains(host.getHost_no())) {
				hostEntry.connected = (ServiceUtil.getServiceContext().isConected(hostEntry.host_no));
			} else {
				hostEntry.connected = (ServiceUtil.getServiceContext().isHostOnline(hostEntry.host_no));
			}
			returnMap.put(hostEntry.host_no, hostEntry);
			// A channel is attached both to the host that manages it and to the host named as its
			// slave manager, so one channel can appear under two hosts. The else-if keeps it from
			// being set twice on the same host.
			for (CarparkChannel ch : channelMap.values()) {
				if (ch.getManaged_host_no() != null && ch.getManaged_host_no().equals(hostEntry.host_no)) {
					setHostEntry(hostEntry, ch, proxyChannelHostMap, chanelEqMap);
				} else if (ch.getSlave_managed_host_no() != null
						&& ch.getSlave_managed_host_no().equals(hostEntry.host_no)) {
					setHostEntry(hostEntry, ch, proxyChannelHostMap, chanelEqMap);
				}
			}
		}
		return returnMap;
	}

	/**
	 * Creates the channel entry, attaches its proxy host if there is one, and registers the entry
	 * in the host's channel map. It then fills the equipment list with each device's current
	 * state; eqList is always a list, empty when the channel has no equipment.
	 */
	private void setHostEntry(HostEntry hostEntry, CarparkChannel ch, Map<String, CarparkHost> proxyChannelHostMap,
			Map<String, List<ChannelEquipmentVo>> chanelEqMap) {
		ChannelEentry channelEntry = new ChannelEentry();
		channelEntry.channel = ch;
		channelEntry.channel_no = ch.getChannel_no();
		if (proxyChannelHostMap != null) {
			channelEntry.proxyManagerHost = proxyChannelHostMap.get(channelEntry.channel_no);
		}
		hostEntry.channelMap.put(channelEntry.channel_no, channelEntry);
		List<ChannelEquipmentVo> eqList = chanelEqMap.get(channelEntry.channel_no);
		if (eqList != null && !eqList.isEmpty()) {
			channelEntry.eqList = new ArrayList<MainEqStateMonitorPanel.EqEntry>(eqList.size());
			for (ChannelEquipmentVo eq : eqList) {
				EqEntry eqEmtry = new EqEntry();
				eqEmtry.equipment_no = eq.getEquipment_no();
				eqEmtry.eqVo = eq;
				eqEmtry.eqState = ServiceUtil.getServiceContext().getEquipmentState(eqEmtry.equipment_no);
				channelEntry.eqList.add(eqEmtry);
			}
		} else {
			channelEntry.eqList = new ArrayList<MainEqStateMonitorPanel.EqEntry>(0);
		}
	}

	/**
	 * Equality uses only host_no and the channel map, so refresh treats trees with the same hosts,
	 * channels and equipment as equal whatever their host object or connection flag.
	 */
	private static class HostEntry {
		private CarparkHost host;
		private String host_no;
		private Map<String, MainEqStateMonitorPanel.ChannelEentry> channelMap;
		private boolean connected;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((channelMap == null) ? 0 : channelMap.hashCode());
			result = prime * result + ((host_no == null) ? 0 : host_no.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HostEntry other = (HostEntry) obj;
			if (host_no == null) {
				if (other.host_no != null)
					return false;
			} else if (!host_no.equals(other.host_no))
				return false;
			if (channelMap == null) {
				if (other.channelMap != null)
					return false;
			} else if (!channelMap.equals(other.channelMap))
				return false;
			return true;
		}
	}

	/**
	 * Equality uses channel_no and the equipment list. Proxy host and channel object are left out,
	 * so changes to them alone reach the screen only through setData.
	 */
	private static class ChannelEentry {
		private String channel_no;
		private CarparkChannel channel;
		private CarparkHost proxyManagerHost;
		private List<MainEqStateMonitorPanel.EqEntry> eqList;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((channel_no == null) ? 0 : channel_no.hashCode());
			result = prime * result + ((eqList == null) ? 0 : eqList.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ChannelEentry other = (ChannelEentry) obj;
			if (channel_no == null) {
				if (other.channel_no != null)
					return false;
			} else if (!channel_no.equals(other.channel_no))
				return false;
			if (eqList == null) {
				if (other.eqList != null)
					return false;
			} else if (!eqList.equals(other.eqList))
				return false;
			return true;
		}
	}

	/**
	 * Equality uses only equipment_no, so a state change never triggers a rebuild. eqState starts
	 * as DISCONNECTED, but setHostEntry overwrites it with whatever the service context returns,
	 * including null, which setData handles.
	 */
	private static class EqEntry {
		private String equipment_no;
		private ChannelEquipmentVo eqVo;
		private EquipmentState eqState = EquipmentState.DISCONNECTED;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((equipment_no == null) ? 0 : equipment_no.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EqEntry other = (EqEntry) obj;
			if (equipment_no == null) {
				if (other.equipment_no != null)
					return false;
			} else if (!equipment_no.equals(other.equipment_no))
				return false;
			return true;
		}
	}

	/**
	 * Runs on the scheduler thread: it gathers data there, then hands it to the event thread for
	 * refresh. Catching exceptions keeps the fixed-rate schedule alive, since a
	 * ScheduledExecutorService suppresses further runs of a task that throws.
	 */
	@Override
	public void run() {
		if (!selected) {
			return;
		}
		try {
			final Map<String, HostEntry> data = getDisplayDataMap();
			SwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					refresh(data);
				}
			});
		} catch (Exception ex) {
			GuiLog.getLog().warn("", ex);
		}
	}

}
