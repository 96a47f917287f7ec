package com.brasavo.carpark.gui.login;

import com.sun.awt.AWTUtilities;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.CameraAction;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.GuiListener;
import com.brasavo.carpark.gui.RoundBorder;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class CarparkMainFrame extends JFrame implements CarparkEventListener,GuiListener {

    private JPanel rootPanel;
    private Dimension rootSize;
    private JPanel centerRightPanel1 ;
    private XYConstraints centerRightPanel1XYConstraints;

    private List<KeyValueEntry<JLabel,JLabel>> spaceLabelList;

    private List<TopButton> topCenterButtons;
    private volatile int selectedToButtonIndex;

    private Map<String,CarparkMainLayerPanel> layerPanelMap;

    private JLabel setVolumeLabel;

    private Properties spaceInfoLocalConfig;

    private volatile boolean doDisponsed = false;

    /**
     * Resets the right-hand channel camera on the given monitor panel and then switches back to
     * the top button at restTopButtonIndex. Any null argument just skips the step that depends on
     * it.
     */
    private class ResetHangupCallback implements Runnable{
        private final int restTopButtonIndex;
        private KeyValueEntry<String,String> resetRightChannelCamera;
        private MainPassMonitorPanel monitorPanel;
        public ResetHangupCallback(int restTopButtonIndex,KeyValueEntry<String,String> resetRightChannelCamera,MainPassMonitorPanel monitorPanel) {
            this.restTopButtonIndex = restTopButtonIndex;
            this.resetRightChannelCamera = resetRightChannelCamera;
            this.monitorPanel = monitorPanel;
        }
        @Override
        public void run() {
            // The hang-up callback can run on any thread, so all Swing work is moved onto the
            // event thread. Nothing is done once the frame has been disposed.
            SwingUtil.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if(CarparkMainFrame.this.doDisponsed) {
                        return;
                    }
                    List<TopButton> list = CarparkMainFrame.this.topCenterButtons;
                    TopButton topButton = null;
                    boolean resetMainCameraMontitorPanel = false;
                    if(list != null && !list.isEmpty()) {
                        // Only the first button with a matching index is used. If no button
                        // matches, topButton stays null and neither the lock nor the layer switch
                        // happens.
                        for(TopButton t:list) {
                            if(t.buttonIndex == restTopButtonIndex) {
                                topButton = t;
                                if(t.panelName != null) {
                                    CarparkMainLayerPanel mainLayerPane = CarparkMainFrame.this.layerPanelMap.get(t.panelName);
                                    if(mainLayerPane != null && mainLayerPane instanceof MainCameraMontitorPanel) {
                                        //此处必须只对主监控层面板进行处理
                                        //必须锁定主监控面板，才能执行
                                        resetMainCameraMontitorPanel = true;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // The lock is set only when the matching button's panel is the main camera
                    // monitor layer and that button is not the one currently selected, so a camera
                    // switch made for a hidden layer does not start playback on screen.
                    if(monitorPanel != null && topButton != null &&
                            (topButton.buttonIndex != CarparkMainFrame.this.selectedToButtonIndex)) {
                        //表示不是对当前面板的监控扫描
                        //必须锁定主监控面板，才能执行
                        if(resetMainCameraMontitorPanel){
                            monitorPanel.lockPlay = true;
                        }
                    }
                    try {
                        if(monitorPanel != null && resetRightChannelCamera != null &&
                                resetRightChannelCamera.getKey() != null &&
                                resetRightChannelCamera.getValue() != null) {
                            monitorPanel.selectCamera(true,resetRightChannelCamera.getKey(),resetRightChannelCamera.getValue());
                        }
                    }finally {
                        if(monitorPanel != null && monitorPanel.lockPlay) {
                            monitorPanel.lockPlay = false;
                        }
                    }
                    // The layer switch comes after the camera reset, so the panel is shown only
                    // once its channel has been set back. Nothing happens when the target button
                    // is already the selected one.
                    if(topButton != null && (topButton.buttonIndex != CarparkMainFrame.this.selectedToButtonIndex)){
                        CarparkMainFrame.this.doSelectTopButton(topButton.buttonIndex);
                    }
                }
            });
        }
    }

    private static class SpaceSettingDialog extends JDialog implements ActionListener{
        private static final long serialVersionUID = 1L;

        private List<JComboBox<ComboBoxEntry<String>>> selectList;
        private CarparkMainFrame frame;

        private static SpaceSettingDialog instance;
        /**
         * At most one dialog is kept in the static instance. A visible one is disposed before a
         * new one is built, so the content always reflects the current space info.
         */
        public static void showDialog(CarparkMainFrame frame) {
            if(instance != null && instance.isVisible()){
                instance.dispose();
                instance = null;
            }
            instance = new SpaceSettingDialog(frame);
            instance.setVisible(true);
        }
        /**
         * Does nothing when no dialog exists or the current one is hidden.
         */
        public static void colseIfShow() {
            if(instance != null && instance.isVisible()){
                instance.dispose();
                instance = null;
            }
        }

        /**
         * The dialog is sized and placed exactly over centerRightPanel1, so that panel must
         * already be showing on screen, or getLocationOnScreen will throw.
         */
        private SpaceSettingDialog(CarparkMainFrame frame) {
            super(frame, "", false);
            this.frame = frame;
            this.setUndecorated(true);
            this.setResizable(false);
            // Sizes scale with the frame height against a 768 pixel base. For example, a 1080
            // pixel tall root gives a corner radius of round(1080*16/768) = 23.
            int roundSize = (int)Math.round(frame.rootSize.getHeight()*16.0/768.0);

            int width = frame.centerRightPanel1XYConstraints.getWidth();
            int height = frame.centerRightPanel1XYConstraints.getHeight();

            this.setSize(width, height);
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0, 0,
                    width, height, roundSize, roundSize);
            AWTUtilities.setWindowShape (this, shape);

            int fontSzie = (int)Math.round(frame.rootSize.getHeight()*12.0/768.0);
            Font totlaFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSzie);

            // There is one combo box per space label row, plus one extra grid row for the confirm
            // button.
            int count = frame.spaceLabelList.size();
            selectList = new ArrayList<>(count);
            JPanel rootPanel = new JPanel( new GridLayout(count+1,1));
            rootPanel.setBackground(frame.centerRightPanel1.getBackground());
            Map<String, String> allSpaceInfoMap = ServiceUtil.getServiceContext().getDBConfigCache().getDisplaySpaceInfoMap();
            List<KeyValueEntry<String, String>> showList = frame.getShowSpaceInfo(allSpaceInfoMap);
            // All combo boxes share one Vector of entries, in the map's iteration order. Each row
            // pre-selects the entry whose key matches the same row of the current show list. Rows
            // with no match keep the default selection.
            Vector<ComboBoxEntry<String>> vector = new Vector<>();
            for(Map.Entry<String, String> e:allSpaceInfoMap.entrySet()) {
                vector.add(new ComboBoxEntry<String>(e.getKey(),e.getValue()+"   "));
            }
            for(int i=0;i<count;i++) {
                JComboBox<ComboBoxEntry<String>> s = new JComboBox<ComboBoxEntry<String>>(vector);
                JPanel p = new JPanel(new FlowLayout());
                p.setBackground(rootPanel.getBackground());
                p.add(s);
                s.setFont(totlaFont);
                selectList.add(s);
                rootPanel.add(p);
                if(showList != null && i<showList.size()) {
                    KeyValueEntry<String, String> vs = showList.get(i);
                    int index = 0;
                    for(ComboBoxEntry<String> t:vector) {
                        if(t.getKey().equals(vs.getKey())) {
                            s.setSelectedIndex(index);
                            break;
                        }
                        index++;
                    }
                }
            }
            JButton button = new JButton();
            button.setText(" 确 定 ");
            button.setFont(totlaFont);
            JPanel p = new JPanel(new FlowLayout());
            p.setBackground(rootPanel.getBackground());
            p.add(button);
            button.addActionListener(this);
            rootPanel.add(p);
            JPanel p1 = new JPanel(new BorderLayout());
            p1.setBackground(rootPanel.getBackground());
            int margin = (int)Math.round(frame.rootSize.getHeight()*10.0/768.0);
            p1.setBorder(BorderFactory.createEmptyBorder(margin,margin,margin,margin));
            p1.add(rootPanel,BorderLayout.CENTER);
            this.getContentPane().add(p1);
            Point lo = frame.centerRightPanel1.getLocationOnScreen();
            this.setLocation(lo);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                Properties p = new Properties();
                int index = 0;
                for(JComboBox<ComboBoxEntry<String>> box:selectList) {
                    // Keys are written as line0, line1, and so on, in row order. The cast assumes
                    // every combo box has a selection, which holds whenever the space info map is
                    // not empty.
                    p.setProperty( "line"+index , ((ComboBoxEntry<String>) box.getSelectedItem()).getKey());
                    index++;
                }
                // The config is saved and the panel refreshed only when the choice differs from
                // the stored config. The finally block closes the dialog whether or not that save
                // succeeds.
                if(!p.equals(frame.spaceInfoLocalConfig)) {
                    // putAll only adds or overwrites keys. Lines beyond the current row count keep
                    // their old values in the stored config.
                    frame.spaceInfoLocalConfig.putAll(p);
                    ServiceUtil.getServiceContext().storeRuntimeDataToFile(null, "spacePanel.ini","spacePanel.ini",frame.spaceInfoLocalConfig);
                    frame.setParkingSpaceInfo(null);
                }
            }finally {
                this.dispose();
                instance = null;
            }

        }
    }

    private static class SetVolumeDialog extends JDialog implements ActionListener{
        private static final long serialVersionUID = 1L;
        private static SetVolumeDialog instance;
        
        private JSpinner beginHour;
        private JSpinner beginMins;
        
        private JSpinner endHour;
        private JSpinner endMins;
        
        private JSlider daySlider;
        private JSlider nightSlider;

        public static void showDialog(CarparkMainFrame frame) {
            if(instance != null && instance.isVisible()){
                instance.dispose();
                instance = null;
            }
            instance = new SetVolumeDialog(frame);
            instance.setVisible(true);
        }
        public static void colseIfShow() {
            if(instance != null && instance.isVisible()){
                instance.dispose();
                instance = null;
            }
        }

        private SetVolumeDialog(CarparkMainFrame frame) {
            super(frame, "", false);
            this.setUndecorated(true);
            this.setResizable(false);
            int roundSize = (int)Math.round(frame.rootSize.getHeight()*16.0/768.0);

            // The dialog is a fixed 385 by 200 at a 768 pixel height, scaled the same way as the
            // corner radius.
            int width = (int)Math.round(frame.rootSize.getHeight()*385.0/768.0);
            int height = (int)Math.round(frame.rootSize.getHeight()*200.0/768.0);

            this.setSize(width, height);
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0, 0,
                    width, height, roundSize, roundSize);
            AWTUtilities.setWindowShape (this, shape);

            Font totlaFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, (int)Math.round(frame.rootSize.getHeight()*13.0/768.0));
            Font font12 = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, (int)Math.round(frame.rootSize.getHeight()*11.0/768.0));

            JPanel bodyPanel = new JPanel();
            bodyPanel.setBackground(Color.decode("#F0F0F0"));
            bodyPanel.setBorder(new RoundBorder(Color.decode("#EEEEEE"), roundSize));
            bodyPanel.setLayout(new XYLayout());
            
            ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
            Volume volume = appService.getLocalConfigVolume();

            JLabel titleLabel = new JLabel("白天时间：");
            titleLabel.setFont(totlaFont);

            // All labels in the first column share the width of the first title, so the sliders
            // below start at the same x as the first spinner.
            int titileLabelWidth = SwingUtil.getStringFontSize(titleLabel.getText(), totlaFont).width;
            int marginTop = (int)Math.round(frame.rootSize.getHeight()*20.0/768.0);
            int marginLeft = (int)Math.round(frame.rootSize.getHeight()*15.0/768.0);
            int titleHeight = (int)Math.round(frame.rootSize.getHeight()*30.0/768.0);
            int x = marginLeft;
            int y = marginTop;
            int w = titileLabelWidth;
            int h = titleHeight;

            bodyPanel.add(titleLabel, new XYConstraints(x, y, w, h));
            
            int marginL = (int)Math.round(frame.rootSize.getHeight()*1.0/768.0);
            int spinWidth = (int)Math.round(frame.rootSize.getHeight()*50.0/768.0);
            int spinHeight = (int)Math.round(frame.rootSize.getHeight()*25.0/768.0);

            beginHour = new JSpinner(new SpinnerNumberModel(volume.getDayBeginHour(),0,23,1));
            beginHour.setFont(totlaFont);
            SwingUtil.setSpin(beginHour);
            x += marginL+w;
            int ssw = x;
            w = spinWidth;
            // spinners are centred vertically on the label row
            int y1 = y+(h-spinHeight)/2;
            h = spinHeight;
            bodyPanel.add(beginHour, new XYConstraints(x, y1, w, h));
            
            JLabel a = new JLabel("时");
            a.setFont(totlaFont);
            a.setHorizontalAlignment(SwingConstants.CENTER);
            // The 6 pixels of padding keep the centred unit text clear of the spinners. The same
            // width is reused for every single-character unit label.
            int aWdith = SwingUtil.getStringFontSize(a.getText(), totlaFont).width+6;
            x += w;
            w = aWdith;
            h = titleHeight;
            bodyPanel.add(a, new XYConstraints(x, y, w, h));
            
            beginMins = new JSpinner(new SpinnerNumberModel(volume.getDayBeginMins(),0,59,1));
            beginMins.setFont(totlaFont);
            SwingUtil.setSpin(beginMins);
            x += w;
            w = spinWidth;
            h = spinHeight;
            bodyPanel.add(beginMins, new XYConstraints(x, y1, w, h));
            
            a = new JLabel("分 - ");
            a.setFont(totlaFont);
            a.setHorizontalAlignment(SwingConstants.CENTER);
            int aWdith1 = SwingUtil.getStringFontSize(a.getText(), totlaFont).width+6;
            x += w;
            w = aWdith1;
            h = titleHeight;
            bodyPanel.add(a, new XYConstraints(x, y, w, h));
            
            endHour = new JSpinner(new SpinnerNumberModel(volume.getDayEndHour(),0,23,1));
            endHour.setFont(totlaFont);
            SwingUtil.setSpin(endHour);
            x += w;
            w = spinWidth;
            h = spinHeight;
            bodyPanel.add(endHour, new XYConstraints(x, y1, w, h));
            
            a = new JLabel("时");
            a.setFont(totlaFont);
            a.setHorizontalAlignment(SwingConstants.CENTER);
            x += w;
            w = aWdith;
            h = titleHeight;
            bodyPanel.add(a, new XYConstraints(x, y, w, h));
            
            endMins = new JSpinner(new SpinnerNumberModel(volume.getDayEndMins(),0,59,1));
            endMins.setFont(totlaFont);
            SwingUtil.setSpin(endMins);
            x += w;
            w = spinWidth;
            h = spinHeight;
            bodyPanel.add(endMins, new XYConstraints(x, y1, w, h));
            
            a = new JLabel("分");
            a.setFont(totlaFont);
            a.setHorizontalAlignment(SwingConstants.CENTER);
            x += w;
            w = aWdith;
            h = titleHeight;
            bodyPanel.add(a, new XYConstraints(x, y, w, h));
            
            x += w;
            // The slider width equals the span of the time row, from the first spinner to the end
            // of the last unit label, so sliders and time fields line up.
            int slitWidth = x-ssw;
            daySlider = createSlider(0, 100, 10, volume.getDayVolume(), font12);
            
            int marginxTop = (int)Math.round(frame.rootSize.getHeight()*15.0/768.0);
            
            y += titleHeight+marginxTop;
            
            titleLabel = new JLabel("白天音量：");
            titleLabel.setFont(totlaFont);

            int spl = (int)Math.round(frame.rootSize.getHeight()*40.0/768.0);
            int spl1 = (int)Math.round(frame.rootSize.getHeight()*10.0/768.0);
            
            x = marginLeft;
            w = titileLabelWidth;
            h = titleHeight;

            bodyPanel.add(titleLabel, new XYConstraints(x, y, w, h));

            x += marginL+w;
            w = slitWidth;
            // Sliders are taller than the label row by spl minus titleHeight, and are lifted by
            // spl1 to make room for the tick labels.
            bodyPanel.add(daySlider, new XYConstraints(x, y-spl1, w, spl));
            
            y += titleHeight+marginxTop;
            
            titleLabel = new JLabel("夜间音量：");
            titleLabel.setFont(totlaFont);
            
            x = marginLeft;
            w = titileLabelWidth;
            h = titleHeight;
            bodyPanel.add(titleLabel, new XYConstraints(x, y, w, h));

            x += marginL+w;
            w = slitWidth;
            
            nightSlider = createSlider(0, 100, 10, volume.getNightVolume(), font12);
            bodyPanel.add(nightSlider, new XYConstraints(x, y-spl1, w, spl));
            
            y += titleHeight+marginxTop;
            
            JButton button = new JButton();
            button.setText("取消");
            button.setActionCommand("cancel");
            button.setFont(totlaFont);
            button.addActionListener(this);
            button.setCursor(new Cursor(Cursor.HAND_CURSOR));

            int buttonH = (int)Math.round(frame.rootSize.getHeight()*25.0/768.0);
            int buttonW = (int)Math.round(frame.rootSize.getHeight()*75.0/768.0);
            // The two buttons split the leftover width into three equal gaps. For example, at
            // width 385 and button width 75, the gap is (385-150)/3 = 78.
            int grap = (width-2*buttonW)/3;
            x = grap;
            w = buttonW;
            h = buttonH;
            bodyPanel.add(button, new XYConstraints(x, y, w, h));
            
            button = new JButton();
            button.setActionCommand("ok");
            button.setText("确定");
            button.setFont(totlaFont);
            button.addActionListener(this);
            button.setCursor(new Cursor(Cursor.HAND_CURSOR));
            
            x += w+grap;
            bodyPanel.add(button, new XYConstraints(x, y, w, h));
            this.getContentPane().add(bodyPanel);
            Point lo = frame.setVolumeLabel.getLocationOnScreen();
            
            // The dialog's right edge is aligned with the volume label's right edge, and it opens
            // 5 pixels above that label.
            Point show = new Point(lo.x-width+frame.setVolumeLabel.getWidth(), lo.y-height-5);
            this.setLocation(show);
        }
        /**
         * The label table always has 11 entries at 0, 10, ... 100, so it only fits a 0 to 100
         * range. The min, max and spacing arguments do not change the labels.
         */
        private JSlider createSlider(int min,int max,int spsce,int value,Font font) {
            JSlider s = new JSlider(JSlider.HORIZONTAL,min ,max ,value );  
            s.setPaintTicks(true);  
            s.setMajorTickSpacing(spsce);

            Hashtable<Integer,JLabel> labelTable = new Hashtable<>();    

            for(int i=0;i<=10;i++) {
                JLabel xl = new JLabel();
                xl.setFont(font);
                if(i == 0) {
                    xl.setText("禁音");
                    xl.setForeground(Color.decode("#FF2849"));
                } else if( i == 5){
                    xl.setText(""+i*10+"%");
                    xl.setForeground(Color.decode("#008467"));
                } else if(i == 10){
                    xl.setForeground(Color.decode("#0007F0"));
                    xl.setText("最大");
                } else {
                    xl.setText(""+i*10+"%");
                }
                labelTable.put(i*10, xl);
            }
            s.setLabelTable(labelTable);    
            s.setPaintLabels(true);
            s.setPaintTrack(true);
            return s;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            String cmd = e.getActionCommand();
            if("cancel".equals(cmd)) {
                this.dispose();
                instance = null;
            } else if("ok".equals(cmd)) {
                ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
                Volume volume = new Volume();
                // The spinner models were built from ints, so their values cast back to int. The
                // new Volume is saved as a whole, built only from these six fields.
                volume.setDayBeginHour((int)beginHour.getValue());
                volume.setDayBeginMins((int)beginMins.getValue());
                volume.setDayEndHour((int)endHour.getValue());
                volume.setDayEndMins((int)endMins.getValue());
                volume.setDayVolume(daySlider.getValue());
                volume.setNightVolume(nightSlider.getValue());
                appService.saveLocalConfigVolume(volume);
                this.dispose();
                instance = null;
            }
        }

    }

    /**
     * Stops playback on every type 33 device whose camera action is playing something. It then
     * waits up to 2 seconds for each stop from a properly working camera, so the wait is bounded
     * by the device count. All errors are swallowed, and the frame is always disposed.
     */
    private void onSystemExit0() {
        try {
            Collection<Equipment> eqs = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
            List<OperationFuture<Integer>> caslt = new LinkedList<>();
            if(eqs != null && !eqs.isEmpty()) {
                for(Equipment eq:eqs) {
                    Object obj = eq.getEquipmentAction();
                    if(obj != null && obj instanceof CameraAction) {
                        CameraAction action = (CameraAction)obj;
                        Long payingcid = action.getPlayingComponentID();
                        if(payingcid != null) {
                            OperationFuture<Integer> op = action.stopPlay(null);
                            if(action.isWorkingProperly()) {
                                caslt.add(op);
                            }
                        }
                    }
                }
            }
            if(caslt != null && !caslt.isEmpty()) {
                for(OperationFuture<Integer> f:caslt) {
                    try {
                        f.get(2L, TimeUnit.SECONDS);
                    }catch(Exception e) {}
                }
            }

        }catch(Exception e) {
        }
        finally {
            this.dispose();
        }
    }

    /**
     * Runs the shutdown on the event thread. A caller on another thread blocks until it finishes,
     * so disposal is complete before the caller goes on. An interrupt ends the wait early.
     */
    @Override
    public void onSystemExit() {
        if(!doDisponsed){
            if(SwingUtilities.isEventDispatchThread()){
                onSystemExit0();
            }else{
                final CountDownLatch l = new CountDownLatch(1);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            onSystemExit0();
                        }finally{
                            l.countDown();
                        }
                    }
                });
                try {
                    l.await();
                } catch (InterruptedException e) {
                }
            }
        }
    }

}
