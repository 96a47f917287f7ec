/*
 * Shows the newest carpark pass record as a left-hand picture area and eight text rows on the
 * right. Records enter through setPassRecord: while the panel is deselected only the newest one by
 * pass time is held in needUpdateRef and replayed by onSelect, and while selected it is rendered
 * on the Swing event thread under setRecordLock. A record with an exit time shows the enter and
 * exit pictures stacked in two halves plus fee rows, and one with only an enter time shows a
 * single enter picture. Pictures are resolved to local files, scaled to their slot and overlaid
 * with the plate picture, and refreshPic retries slots that have not loaded yet. init builds every
 * component, so it must run before the other public methods.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

/**
 * selected starts true, so records render at once until onDisSelect is called; all rendering state
 * is touched only inside event-thread runnables that hold setRecordLock.
 */
public class MainPassRecordPanel extends JPanel {
    private static final long serialVersionUID = -5340416092495993752L;
    
    // 通行图片
    private JLayeredPane     picLayer;
    /**
     * Layer used for records that have only an enter time; it holds one picture label filling the
     * whole left half.
     */
    private JPanel           onePicPanel;
    private PicLabel         onePicLabel;
    /**
     * Same object as the left-half size computed in init; used as the target size when scaling the
     * single picture.
     */
    private Dimension        onePicSize;
    
    /**
     * Layer used for records with an exit time: enter picture on top, exit picture below, split by
     * a one-pixel line.
     */
    private JPanel           halfPicPanel;
    private PicLabel         topPicLabel;
    private PicLabel         bottomPicLabel;
    /**
     * Size of the top image area, excluding the one-pixel bottom border of its panel.
     */
    private Dimension        halfTopPicSize;
    /**
     * Bottom area gets whatever height is left after the top panel and its border line, so odd
     * heights lose no pixel.
     */
    private Dimension        halfBottomPicSize;
    
    /**
     * Exactly eight labels, rows 0 to 7 top to bottom; the render methods address them by index
     * and use null text to mean a free row.
     */
    private List<JLabel>     infoLabelList;
    
    /**
     * Root window size taken from the frame; createImage scales the plate overlay relative to it,
     * so it must be set before any picture loads.
     */
    private Dimension        rootSize;
    
    /**
     * Layer currently in front of picLayer; starts null so the first render always restacks.
     */
    private volatile Component picSelectP = null;                                 // 当前选中的图片面板
    
    private volatile boolean selected    = true;                                  // 是否选中
    /**
     * Newest record received while deselected; onSelect takes it out and renders it.
     */
    private AtomicReference<CarparkPassRecord> needUpdateRef = new AtomicReference<CarparkPassRecord>();
    /**
     * Record most recently handed to the renderer; written only on the event thread while holding
     * setRecordLock.
     */
    private volatile CarparkPassRecord lastDisplayRecord;                         // 上一次显示记录
    
    /**
     * Guards lastDisplayRecord and the label updates so refreshPic never reads a record halfway
     * through being drawn.
     */
    private final Object setRecordLock = new Object();
    
    /**
     * Splits size into a left half for pictures and the remainder, minus a scaled gap, for text.
     * Example with size 800x400 and a 1280x768 root: halfWidth 400, topHeight (400-1)/2 = 199, top
     * panel 200 high including its border line, bottom panel at y 200 with height 200, gap
     * round(1280*8/1024) = 10, text column at x 410 with width 390.
     */
    public void init(Dimension size, final CarparkMainFrame frame){
        rootSize = frame.getRootSize();
        
        setLayout(new XYLayout());
        
        int halfWidth = size.width / 2;
        
        // Three full-size panels share the same bounds in this pane; which one shows is decided
        // only by z-order.
        picLayer = new JLayeredPane();
        
        Dimension halfSize = new Dimension(halfWidth, size.height);
        
        picLayer.setPreferredSize(halfSize);
        
        JPanel blankPanel0 = new JPanel();
        blankPanel0.setBackground(this.getBackground());
        blankPanel0.setBounds(0, 0, halfSize.width, halfSize.height);
        // Lower positions paint on top in a layered pane, so this blank panel added at position 0
        // covers both picture layers until setPicSelectedComponent brings one forward.
        picLayer.add(blankPanel0, 0);
        
        // 单个图片显示面板
        
        onePicPanel = new JPanel();
        onePicPanel.setLayout(new GridLayout(1, 1, 0, 0));
        onePicPanel.setBackground(this.getBackground());
        
        onePicSize = halfSize;
        onePicLabel = new PicLabel();
        onePicPanel.add(onePicLabel);
        
        onePicPanel.setBounds(0, 0, halfSize.width, halfSize.height);
        picLayer.add(onePicPanel, 1);
        
        //两个图片面板
        halfPicPanel = new JPanel();
        halfPicPanel.setLayout(new XYLayout());
        halfPicPanel.setBackground(this.getBackground());
        halfPicPanel.setBounds(0, 0, halfSize.width, halfSize.height);
        picLayer.add(halfPicPanel, 2);
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridLayout(1, 1, 0, 0));
        topPanel.setBackground(this.getBackground());
        topPicLabel = new PicLabel();
        topPanel.add(topPicLabel);
        
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayout(1, 1, 0, 0));
        bottomPicLabel = new PicLabel();
        bottomPanel.setBackground(this.getBackground());
        bottomPanel.add(bottomPicLabel);
        
        int topx = 0;
        int topy = 0;
        int topW = halfSize.width;
        final int lineH = 1;
        // Half of the height left after the one-pixel divider; with height 401 this gives 200, the
        // top constraint becomes 201 and the bottom gets 200.
        final int topHeight = (halfSize.height - lineH) / 2;
        
        // One-pixel bottom border on the top panel draws the divider between the two pictures; its
        // height is the lineH added to the constraint below.
        topPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.decode("#DBDBDB")));
        
        this.halfTopPicSize = new Dimension(topW, topHeight);
        XYConstraints topPanelCons = new XYConstraints(topx, topy, topW, topHeight + lineH);
        halfPicPanel.add(topPanel, topPanelCons);
        
        // Bottom panel starts right after the top panel and its border line.
        topy += topPanelCons.getHeight();
        halfBottomPicSize = new Dimension(topW, size.height - topy);
        halfPicPanel.add(bottomPanel, new XYConstraints(topx, topy, halfBottomPicSize.width, halfBottomPicSize.height));
        
        int x = 0, y = 0;
        add(picLayer, new XYConstraints(x, y, halfSize.width, halfSize.height));
        
        JPanel rightPanel = new JPanel();
        rightPanel.setBackground(this.getBackground());
        
        // Horizontal gap scaled from 8 pixels at a 1024-wide root.
        int marginLeft = (int) Math.round(frame.getRootSize().getWidth() * 8.0 / 1024.0);
        
        x += halfSize.width + marginLeft;
        int infoWidth = size.width - x;
        add(rightPanel, new XYConstraints(x, y, infoWidth, halfSize.height));
        
        {
            // Row count must stay eight: setExitRecord and setEnterRecord write rows up to index
            // 7.
            int count = 8;
            rightPanel.setLayout(new GridLayout(count, 1, 0, 0));
            this.infoLabelList = new ArrayList<JLabel>(count);
            
            // Font size scaled from 14 points at a 768-high root; a 1080-high root gives
            // round(19.6875) = 20.
            int fontSize = (int) Math.round(frame.getRootSize().getHeight() * 14.0 / 768.0);
            Font textFont = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN,
                    fontSize);
            Color color = Color.decode("#758697");
            for (int i = 0; i < count; i++) {
                JLabel inoLabel = new JLabel();
                inoLabel.setFont(textFont);
                inoLabel.setForeground(color);
                this.infoLabelList.add(inoLabel);
                rightPanel.add(inoLabel);
            }
        }
    }
    
    /**
     * Prefers the record already handed to the renderer and falls back to the pending one.
     * lastDisplayRecord changes only when the queued runnable runs, so right after setPassRecord
     * returns this can still give the previous record.
     */
    public CarparkPassRecord getLastDisplayRecord() {
        if(lastDisplayRecord != null) {
            return lastDisplayRecord;
        }
        return needUpdateRef.get();
    }

    /**
     * Retries picture slots that have not loaded for the displayed record, passing newSet false so
     * a file that is still missing leaves the current icon in place rather than resetting it. Does
     * nothing while deselected or before any record has been displayed.
     */
    public void refreshPic() {
        if(!selected) {
            return;
        }
        SwingUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Checked again on the event thread because onDisSelect may run between queuing
                // and execution.
                if(!selected) {
                    return;
                }
                synchronized (setRecordLock) {
                    final CarparkPassRecord passRecord = lastDisplayRecord;
                    if(passRecord == null) {
                        return ;
                    }
                    // Branches in the same order as setPassRecord, so the slots checked are the
                    // ones whose layer is in front.
                    if(passRecord.getExit_time() != null) {
                        // 进出图片
                        final String enterCarPic = passRecord.getEnter_car_pic();
                        final String enterPlatePic = passRecord.getEnter_plate_pic();
                        if (enterCarPic != null && enterCarPic.length() > 0 && !topPicLabel.loadImageOk) {
                            loadPic(enterCarPic, enterPlatePic, topPicLabel, halfTopPicSize, false);
                        }
                        
                        final String exitCarPic = passRecord.getExit_car_pic();
                        final String exitPlatePic = passRecord.getExit_plate_pic();
                        if (exitCarPic != null && exitCarPic.length() > 0 && !bottomPicLabel.loadImageOk) {
                            loadPic(exitCarPic, exitPlatePic, bottomPicLabel, halfBottomPicSize, false);
                        }
                    }else if(passRecord.getEnter_time() != null) {
                        // 一个图片, 只显示进场
                        final String enterCarPic = passRecord.getEnter_car_pic();
                        final String enterPlatePic = passRecord.getEnter_plate_pic();
                        if (enterCarPic != null && enterCarPic.length() > 0 && !onePicLabel.loadImageOk) {
                            loadPic(enterCarPic, enterPlatePic, onePicLabel, onePicSize, false);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Records without a pass time are dropped because every ordering decision compares pass times.
     * While deselected the record is only stored; while selected it is rendered unless it is older
     * than the one displayed.
     */
    public void setPassRecord(final CarparkPassRecord passRecord) {
        if(passRecord == null){
            return ;
        }
        if(passRecord.getPass_time() == null) {
            return ;
        }
        // Keeps one pending record: replaced when the incoming pass time is equal or later.
        // Example: pending at 10:05, incoming 10:03 is ignored, incoming 10:05 replaces it. With
        // nothing pending, the displayed record is the baseline instead.
        if(!selected) {
            CarparkPassRecord old =  needUpdateRef.get();
            if(old != null){
                if(old.getPass_time().getTime() <= passRecord.getPass_time().getTime()){
                    needUpdateRef.set(passRecord);
                }
            } else {
                CarparkPassRecord cur = lastDisplayRecord;
                if(cur == null || cur.getPass_time() == null){
                    needUpdateRef.set(passRecord);
                } else {
                    if(cur.getPass_time().getTime() <= passRecord.getPass_time().getTime()){
                        needUpdateRef.set(passRecord);
                    }
                }
            }
            return ;
        }
        {
            // Compared against what was displayed when this call runs; an equal pass time still
            // re-renders, so an updated copy of the same pass replaces the old view.
            CarparkPassRecord cur = lastDisplayRecord;
            if(cur != null && cur.getPass_time().getTime() > passRecord.getPass_time().getTime()){
                return;
            }
        }
        
        // Label and icon updates must run on the event thread; exceptions are logged here so a bad
        // record does not escape the runnable.
        SwingUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (setRecordLock) {
                        // Set before rendering so refreshPic and getLastDisplayRecord see this
                        // record even if rendering fails partway; a record with neither time is
                        // stored but changes nothing on screen.
                        lastDisplayRecord = passRecord;
                        
                        // An exit time takes precedence, so a full pass uses the two-picture
                        // layout even though it also has an enter time.
                        if (passRecord.getExit_time() != null) {
                            // 显示进出记录
                            setExitRecord(passRecord);
                        } else if(passRecord.getEnter_time() != null) {
                            // 显示进场记录
                            setEnterRecord(passRecord);
                        }
                    }
                } catch (Exception ex) {
                    GuiLog.getLog().warn("", ex);
                }
            }
        });
    }
    
    /**
     * Restacks only when the wanted layer changes, so repeated records of the same kind do not
     * reorder the pane.
     */
    private void setPicSelectedComponent(final Component c){
        if(picSelectP != c){
            picLayer.moveToFront(c);
            picSelectP = c;
        }
    }
    
    /**
     * Fills both halves and all eight rows for a record with an exit time. newSet true makes a
     * missing picture reset its slot to the placeholder and clear loadImageOk, so refreshPic can
     * retry it later.
     */
    private void setExitRecord(final CarparkPassRecord passRecord){
        final String enterCarPic = passRecord.getEnter_car_pic();
        final String enterPlatePic = passRecord.getEnter_plate_pic();
        final String exitCarPic = passRecord.getExit_car_pic();
        final String exitPlatePic = passRecord.getExit_plate_pic();
        
        loadPic(enterCarPic, enterPlatePic, topPicLabel, halfTopPicSize, true);
        loadPic(exitCarPic, exitPlatePic, bottomPicLabel, halfBottomPicSize, true);
        
        setPicSelectedComponent(halfPicPanel);
        
        // Owner name is passed through the sensitive-info filter before it can reach a label.
        final String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo()
                .getGuiSensitiveValue("car_owner_name", passRecord.getCar_owner_name());

        // Null state counts as 0, which maps to no text; any value not listed here also leaves
        // stateText null.
        int passStateValue = passRecord.getPass_state_value() == null ? 0 : passRecord.getPass_state_value().intValue();
        String stateText = null;
        if (passStateValue == 6) {
            stateText = "黑名单";
        } else if (passStateValue == 8) {
            stateText = "已停用";
        } else if (passStateValue == 7) {
            stateText = "未启用";
        } else if (passStateValue == 4) {
            stateText = "已过期";
        } else if (passStateValue == 1) {
            stateText = "无权限";
        } else if (passStateValue == 9) {
            stateText = "匹配上一入场记录";
        }
    
        // Appends the plate source as a suffix; an unknown source value leaves the plate
        // unchanged.
        String plate = passRecord.getExit_plate();
        
        if (plate != null && plate.length() > 0 && passRecord.getExit_plate_source() != null) {
            if (passRecord.getExit_plate_source().intValue() == 0) {
                plate += " 车牌识别";
            } else if (passRecord.getExit_plate_source().intValue() == 1) {
                plate += " 人工放行";
            } else if (passRecord.getExit_plate_source().intValue() == 2) {
                plate += " 人工修改";
            } else if (passRecord.getExit_plate_source().intValue() == 3) {
                plate += " OBU";
            } else if (passRecord.getExit_plate_source().intValue() == 4) {
                plate += " 模糊匹配";
            }
        }
        
        // Row 0 shows the plate; without one, a passport number with medium type 0 or 1 is shown
        // with a label chosen by its prefix, otherwise the bare plate caption.
        if (plate != null && plate.length() > 0) {
            infoLabelList.get(0).setText("车牌：" + plate);
        } else {
            if(passRecord.getMedium_type() != null && (passRecord.getMedium_type().intValue() == 0 || passRecord.getMedium_type().intValue() == 1)
                    && passRecord.getPassport_number() != null && passRecord.getPassport_number().length() > 0
                    && !passRecord.getPassport_number().equals(plate)) {
                String name;
                if(passRecord.getPassport_number().startsWith("WX_") || passRecord.getPassport_number().startsWith("wx-")) {
                    name = "微信ID：";
                }else if(passRecord.getPassport_number().startsWith("AL_") || passRecord.getPassport_number().startsWith("al-")) {
                    name = "支付宝ID：";
                }else {
                    name = "卡号：";
                }
                infoLabelList.get(0).setText(name + passRecord.getPassport_number());
            } else {
                infoLabelList.get(0).setText("车牌：");
            }
        }
        // Without an enter time, duration and fees cannot be computed, so rows 3 to 7 show
        // channel, types, area, owner and validity instead.
        if (passRecord.getEnter_time() == null){
            // 缺失入场时间, 只显示离场信息
            infoLabelList.get(1).setText("入场：无记录");
            infoLabelList.get(2).setText("离场："
                    + new SimpleDateFormat("yy年MM月dd日 HH:mm").format(passRecord.getExit_time()));
            infoLabelList.get(3).setText("通道：" + passRecord.getExit_channel_name());
            infoLabelList.get(4).setText("类型：" + passRecord.getPassport_type_name() + "、" + passRecord.getExit_car_type_name());
            
            infoLabelList.get(5).setText("场区：" + passRecord.getArea_name());
            if (car_owner_name != null && car_owner_name.length() > 0) {
                infoLabelList.get(6).setText("车主：" + car_owner_name);
            } else {
                infoLabelList.get(6).setText(null);
            }
            // 期限:
            if (passRecord.getPass_type() != null) {
                // Pass type 2 shows the validity date, pass type 1 the balance; any other type or
                // a missing value frees the row.
                if (passRecord.getExit_valid_date() != null && passRecord.getPass_type().intValue() == 2) {
                    infoLabelList.get(7).setText(
                            "期限：" + new SimpleDateFormat("yy年MM月dd日").format(passRecord.getExit_valid_date()));
                } else if (passRecord.getExit_balance() != null && passRecord.getPass_type().intValue() == 1) {
                    infoLabelList.get(7).setText("余额：" + passRecord.getExit_balance());
                }else {
                    infoLabelList.get(7).setText(null);                    
                }
            }else {
                infoLabelList.get(7).setText(null); 
            }
            
            // State text goes into the first free row of 6 and 7; if both are filled it is
            // appended to row 7.
            if(stateText != null) {
                if(infoLabelList.get(6).getText() == null) {
                    infoLabelList.get(6).setText("异常：" + stateText);
                }else if(infoLabelList.get(7).getText() == null) {
                    infoLabelList.get(7).setText("异常：" + stateText);
                }else {
                    String value = infoLabelList.get(7).getText();
                    infoLabelList.get(7).setText(value + " " + stateText);
                }
            }
        } else {
            infoLabelList.get(1).setText("入场："
                    + new SimpleDateFormat("yy年MM月dd日 HH:mm").format(passRecord.getEnter_time()));
            infoLabelList.get(2).setText("离场："
                    + new SimpleDateFormat("yy年MM月dd日 HH:mm").format(passRecord.getExit_time()));
            // Parking length in seconds; enter 10:00 and exit 12:30 give 9000 seconds.
            int parkLenSec = (int) TimeUnit.MILLISECONDS
                    .toSeconds(passRecord.getExit_time().getTime() - passRecord.getEnter_time().getTime());
            ApplicationService apps = (ApplicationService) ServiceUtil.getServiceContext()
                    .getService(ApplicationService.class);
            infoLabelList.get(3).setText("停车：" + apps.getTimeLenSecDes(parkLenSec));
            infoLabelList.get(4)
                    .setText("类型：" + passRecord.getPassport_type_name() + "、" + passRecord.getExit_car_type_name());
            // 期限:
            if (passRecord.getPass_type() != null) {
                if (passRecord.getExit_valid_date() != null && passRecord.getPass_type().intValue() == 2) {
                    infoLabelList.get(5).setText(
                            "期限：" + new SimpleDateFormat("yy年MM月dd日").format(passRecord.getExit_valid_date()));
                } else if (passRecord.getExit_balance() != null && passRecord.getPass_type().intValue() == 1) {
                    infoLabelList.get(5).setText("余额：" + passRecord.getExit_balance());
                } else {
                    infoLabelList.get(5).setText(null);
                }
            } else {
                infoLabelList.get(5).setText(null);
            }
            if(stateText != null){
                if(infoLabelList.get(5).getText() == null){
                    infoLabelList.get(5).setText("异常：" + stateText);
                }else {
                    String value = infoLabelList.get(5).getText();
                    infoLabelList.get(5).setText(value + " " + stateText);
                }
            }
            
            // Area level above 1 shows area and owner instead of fees: if row 5 is free they take
            // rows 5 and 6 and row 7 is cleared, otherwise they take rows 6 and 7.
            if(passRecord.getArea_level() != null && passRecord.getArea_level().intValue() > 1){
                if (infoLabelList.get(5).getText() == null) {
                    infoLabelList.get(5).setText("场区：" + passRecord.getArea_name());
                    if (car_owner_name != null && car_owner_name.length() > 0) {
                        infoLabelList.get(6).setText("车主：" + car_owner_name);
                    } else {
                        infoLabelList.get(6).setText(null);
                    }
                    infoLabelList.get(7).setText(null);
                } else {
                    infoLabelList.get(6).setText("场区：" + passRecord.getArea_name());
                    if (car_owner_name != null && car_owner_name.length() > 0) {
                        infoLabelList.get(7).setText("车主：" + car_owner_name);
                    } else {
                        infoLabelList.get(7).setText(null);
                    }
                }
            }else {
                // Otherwise rows 5 to 7 show fees; row 5 gets the billed length only if validity,
                // balance and state left it free, preferring the stored fee time length over the
                // computed parking length.
                if (infoLabelList.get(5).getText() == null) {
                    if (passRecord.getExit_fee_time_length() != null) {
                        infoLabelList.get(5).setText("计费：" + apps.getTimeLenDes(passRecord.getExit_fee_time_length().intValue()));
                    } else {
                        infoLabelList.get(5).setText("计费：" + apps.getTimeLenSecDes(parkLenSec));
                    }
                }
                
                StringBuilder sbr = new StringBuilder(32);
                // A null amount due is printed as "0.00".
                sbr.append("应收：").append(passRecord.getExit_should_charge() == null ? "0.00" : (Object) passRecord.getExit_should_charge());
                // Discount is the sum of the positive period-free and discount amounts; 5.00 and
                // 3.00 give "优惠：8.00", and it is omitted when the sum is not positive.
                BigDecimal totalDiscount = Constants.MONEY_ZERO;
                if(passRecord.getPeriod_multi_free() != null && passRecord.getPeriod_multi_free().doubleValue() > 0) {
                    totalDiscount = totalDiscount.add(passRecord.getPeriod_multi_free());
                }
                if(passRecord.getDiscount_money() != null && passRecord.getDiscount_money().doubleValue() > 0) {
                    totalDiscount = totalDiscount.add(passRecord.getDiscount_money());
                }
                if(totalDiscount.doubleValue() > 0) {
                    sbr.append(" 优惠：").append(totalDiscount);
                }
                infoLabelList.get(6).setText(sbr.toString());
                // Row 7 lists only positive deduction, cash and prepaid amounts, joined by single
                // spaces; with none of them the row gets an empty string rather than null.
                sbr = new StringBuilder(32);
                if(passRecord.getDeduct_money() != null && passRecord.getDeduct_money().doubleValue() > 0) {
                    sbr.append("扣费：").append(passRecord.getDeduct_money());
                }
                if(passRecord.getCash_pay() != null && passRecord.getCash_pay().doubleValue() > 0) {
                    if(sbr.length() > 0) {
                        sbr.append(' ');
                    }
                    sbr.append("现金：").append(passRecord.getCash_pay());
                }
                if(passRecord.getAlready_paid() != null && passRecord.getAlready_paid().doubleValue() > 0) {
                    if(sbr.length() > 0) {
                        sbr.append(' ');
                    }
                    // Prepaid caption comes from the configured pay-method map keyed by the
                    // record's pay method; a missing or empty name falls back to the generic
                    // caption.
                    String payMethod = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(passRecord.getAlready_paid_method());
                    if(payMethod == null || payMethod.length() == 0) {
                        sbr.append("已收：");
                    }else {
                        sbr.append(payMethod).append(' ');
                    }
                    sbr.append(passRecord.getAlready_paid());
                }
                infoLabelList.get(7).setText(sbr.toString());
            }
        }
    }
    
    /**
     * Shows one enter picture and fills rows 1 to 6 unconditionally, leaving row 7 to validity,
     * balance or state text. Unlike the exit path, state value 9 has no text here.
     */
    private void setEnterRecord(final CarparkPassRecord passRecord){
        final String enterCarPic = passRecord.getEnter_car_pic();
        final String enterPlatePic = passRecord.getEnter_plate_pic();
        loadPic(enterCarPic, enterPlatePic, onePicLabel, onePicSize, true);
        
        setPicSelectedComponent(onePicPanel);
        
        String plate = passRecord.getEnter_plate();
        if (plate != null && plate.length() > 0 && passRecord.getEnter_plate_source() != null) {
            if (passRecord.getEnter_plate_source().intValue() == 0) {
                plate += " 车牌识别";
            } else if (passRecord.getEnter_plate_source().intValue() == 1) {
                plate += " 人工放行";
            } else if (passRecord.getEnter_plate_source().intValue() == 2) {
                plate += " 人工修改";
            } else if (passRecord.getEnter_plate_source().intValue() == 3) {
                plate += " OBU";
            } else if (passRecord.getEnter_plate_source().intValue() == 4) {
                plate += " 模糊匹配";
            }
        }
        
        if (plate != null && plate.length() > 0) {
            infoLabelList.get(0).setText("车牌：" + plate);
        } else {
            if(passRecord.getMedium_type() != null && (passRecord.getMedium_type().intValue() == 0 || passRecord.getMedium_type().intValue() == 1)
                    && passRecord.getPassport_number() != null && passRecord.getPassport_number().length() > 0
                    && !passRecord.getPassport_number().equals(plate)) {
                String name;
                if(passRecord.getPassport_number().startsWith("WX_") || passRecord.getPassport_number().startsWith("wx-")) {
                    name = "微信ID：";
                }else if(passRecord.getPassport_number().startsWith("AL_") || passRecord.getPassport_number().startsWith("al-")) {
                    name = "支付宝ID：";
                }else {
                    name = "卡号：";
                }
                infoLabelList.get(0).setText(name + passRecord.getPassport_number());
            } else {
                infoLabelList.get(0).setText("车牌：");
            }
        }

        // Owner name goes through the same sensitive-info filter as in the exit view.
        final String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo()
                .getGuiSensitiveValue("car_owner_name", passRecord.getCar_owner_name());
        infoLabelList.get(1).setText("入场：" + passRecord.getEnter_channel_name());
        infoLabelList.get(2).setText("场区：" + passRecord.getArea_name());
        infoLabelList.get(3).setText("时间："
                + new SimpleDateFormat("yy年MM月dd日 HH:mm").format(passRecord.getEnter_time()));
        infoLabelList.get(4).setText("类型：" + passRecord.getPassport_type_name());
        
        infoLabelList.get(5).setText("车型：" + passRecord.getEnter_car_type_name());
        if (car_owner_name != null && car_owner_name.length() > 0) {
            infoLabelList.get(6).setText("车主：" + car_owner_name);
        } else {
            infoLabelList.get(6).setText(null);
        }
        // Validity and balance use the enter-side values here, with the same pass type rule: 2 for
        // a date, 1 for a balance.
        if (passRecord.getPass_type() != null) {
            if (passRecord.getEnter_valid_date() != null && passRecord.getPass_type().intValue() == 2) {
                infoLabelList.get(7).setText("期限：" + new SimpleDateFormat("yy年MM月dd日").format(passRecord.getEnter_valid_date()));
            } else if (passRecord.getEnter_balance() != null && passRecord.getPass_type().intValue() == 1) {
                infoLabelList.get(7).setText("余额：" + passRecord.getEnter_balance());
            } else {
                infoLabelList.get(7).setText(null);
            }
        } else {
            infoLabelList.get(7).setText(null);
        }
        
        int passStateValue = passRecord.getPass_state_value() == null ? 0 : passRecord.getPass_state_value().intValue();
        String stateText = null;
        if (passStateValue == 6) {
            stateText = "黑名单";
        } else if (passStateValue == 8) {
            stateText = "已停用";
        } else if (passStateValue == 7) {
            stateText = "未启用";
        } else if (passStateValue == 4) {
            stateText = "已过期";
        } else if (passStateValue == 1) {
            stateText = "无权限";
        }
        
        // Same placement rule as the exit view: first free row of 6 and 7, else appended to row 7.
        if(stateText != null) {
            if(infoLabelList.get(6).getText() == null) {
                infoLabelList.get(6).setText("异常：" + stateText);
            }else if(infoLabelList.get(7).getText() == null) {
                infoLabelList.get(7).setText("异常：" + stateText);
            }else {
                String value = infoLabelList.get(7).getText();
                infoLabelList.get(7).setText(value + " " + stateText);
            }
        }
    }
    
    /**
     * Label that remembers whether a real picture is shown; refreshPic reads the flag to skip
     * slots that already loaded.
     */
    private static class PicLabel extends JLabel{
        private static final long serialVersionUID = 1L;
        /**
         * True only after loadPic has set a decoded picture; placeholder and reset paths set it
         * back to false.
         */
        private volatile boolean loadImageOk = false;
    }
    
    /**
     * Resolves the car picture and optional plate picture to local files and sets the composed
     * picture on the label. A success always replaces the icon; a failure replaces it with the
     * placeholder only when newSet is true, so a retry from refreshPic never blanks what is
     * already shown.
     */
    private void loadPic(final String bigPath, final String smallPath, final PicLabel picLabel, final Dimension size, final boolean newSet){
        if(bigPath == null || bigPath.length() == 0){
            // 显示无图片
            if(newSet) {
                picLabel.setIcon(this.getNoPicImage(size));
                picLabel.setText(null);
                picLabel.loadImageOk = false;
            }
            return ;
        }
        
        RecordSaveService saveService = (RecordSaveService) ServiceUtil.getServiceContext()
                .getService(RecordSaveService.class);
        // Stored picture names are mapped to local paths by the record save service; only an
        // existing regular file is used.
        String path = saveService.getLocalPicPath(bigPath);
        String localCarPath = null;
        String localPlatePath = null;
        
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            localCarPath = file.getAbsolutePath();
        }
        
        // Plate picture is optional; when absent or missing the car picture is shown without an
        // overlay.
        if(smallPath != null && smallPath.length() > 0) {
            path = saveService.getLocalPicPath(smallPath);
            file = new File(path);
            if (file.exists() && file.isFile()) {
                localPlatePath = file.getAbsolutePath();
            }
        }
        if (localCarPath != null){
            final Image image = this.loadImage(localCarPath, localPlatePath, size);
            // A file that exists but cannot be read or decoded is handled the same way as a
            // missing one.
            if (image == null) {
                 if(newSet) {
                     picLabel.setIcon(this.getNoPicImage(size));
                     picLabel.setText(null);
                     picLabel.loadImageOk = false;
                 }
                 return ;
            }
            
            picLabel.setIcon(new ImageIcon(image));
            picLabel.setText(null);
            picLabel.loadImageOk = true;
        } else {
            if(newSet) {
                picLabel.setIcon(this.getNoPicImage(size));
                picLabel.setText(null);
                picLabel.loadImageOk = false;
            }
        }
    }
    
    /**
     * Returns null for an empty path, a missing, non-regular or unreadable file, or content
     * ImageIO cannot decode, and logs any thrown error instead of passing it on.
     */
    private BufferedImage loadImage(String path) {
        try {
            if (path == null || path.length() <= 0) {
                return null;
            }
            File file = new File(path);
            if (file.exists() && file.isFile() && file.canRead()) {
                return ImageIO.read(file);
            }
            return null;
        } catch (Throwable ex) {
            GuiLog.getLog().warn("加载图片异常! 路径：" + path + ", 原因:" + ex.getMessage());
            return null;
        }
    }
    
    /**
     * 加载车辆大图和车牌小图
     * @param bigPath     车辆大图
     * @param smallPath   车牌小图
     * @param picSize     输出图片大小
     * @return 合成后的图片, 大图加载失败时为 null
     */
    private BufferedImage loadImage(final String bigPath, final String smallPath, final Dimension picSize){
        final BufferedImage bigImage = this.loadImage(bigPath);
        if (bigImage == null) {
            return null;
        }
        
        // Plate image may be null; createImage then draws only the scaled car picture.
        final BufferedImage smallImage = this.loadImage(smallPath);
        return this.createImage(bigImage, smallImage, picSize);
    }
    
    /**
     * Gives null when the skin has no placeholder image, so setIcon then clears the label.
     */
    private ImageIcon getNoPicImage(Dimension picSize){
        Image image = this.getNoPicImage0(picSize);
        if(image != null){
            return new ImageIcon(image);
        }
        return null;
    }
    
    /**
     * Placeholder is resized to the slot so it fills the same area a real picture would.
     */
    private Image getNoPicImage0(Dimension picSize){
        Image image = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("no_pic");
        if(image != null){
            if(picSize == null){
                return image;
            } else {
                return SwingUtil.resizeImage(image, picSize.width, picSize.height);
            }
        }
        return null;
    }
    
    /**
     * Scales the car picture to exactly picSize and draws the plate picture in the lower-left
     * corner. A null picSize returns the car picture unscaled. Any error while composing falls
     * back to a plain resize of the car picture, and if that also fails, to the original.
     */
    private BufferedImage createImage(final BufferedImage bigImage, final BufferedImage smallImage, final Dimension picSize){
        if(bigImage == null){
            return null;
        } 
        if(picSize == null){
            return bigImage;
        } 
        
        final int bigWith = picSize.width;
        final int bigHeight = picSize.height;
        
        
        try {
            // A source whose type is TYPE_CUSTOM makes this constructor throw, which lands in the
            // fallback below.
            BufferedImage newImage = new BufferedImage(bigWith, bigHeight, bigImage.getType());
            Graphics g = newImage.getGraphics();
            try {
                Image image = bigImage.getScaledInstance(bigWith, bigHeight, java.awt.Image.SCALE_SMOOTH);
                g.drawImage(image, 0, 0, null);
                if(smallImage != null){
                    // 画车牌小图, 放到图片左下角
                    
                    int smallImageWidth = smallImage.getWidth();
                    // Plate source size is capped at 110x45 before scaling, so large plate crops
                    // do not cover the picture.
                    if(smallImageWidth > 110) {
                        smallImageWidth = 110;
                    }
                    int smallImageHegiht = smallImage.getHeight();
                    if(smallImageHegiht > 45) {
                        smallImageHegiht = 45;
                    }
                    
                    // Scaled from the capped size relative to a 1280x768 root, with 10 pixels
                    // taken off the width. Example: a 200x60 plate on a 1280x768 root becomes
                    // 100x45 and, in a 200-high slot, is drawn at y = 200 - 3 - 45 = 152.
                    int smallWidth = (int) Math.round(rootSize.getWidth() * smallImageWidth / 1280.0) - 10;
                    int smallHeight = (int) Math.round(rootSize.getHeight() * smallImageHegiht / 768.0);
                    
                    // Overlay is clamped to the slot so it never extends past the composed image.
                    if(smallWidth > bigWith) {
                        smallWidth = bigWith;
                    }
                    if(smallHeight > bigHeight) {
                        smallHeight = bigHeight;
                    }
                    
                    Image scaledSmall = SwingUtil.resizeImage((Image) smallImage, smallWidth, smallHeight);
                    
                    // 车牌小图的边距
                    int marginLeft = 0;
                    int marginBottom = 3;
                    
                    int x = marginLeft;
                    int y = bigHeight - marginBottom - smallHeight;
                    // Clamped so a very short slot still shows the top of the plate rather than
                    // drawing above the image.
                    if(y < 0) {
                        y = 0;
                    }
                    
                    g.drawImage(scaledSmall, x, y, null);
                }
            } finally {
                // Graphics is released even when drawing fails, before the fallback runs.
                g.dispose();
            }
            return newImage;
        } catch (Throwable ex) {
            try {
                return SwingUtil.resizeImage(bigImage, bigWith, bigHeight);
            } catch (Throwable ex1) {
                return bigImage;
            }
        }
    }
    
    /**
     * selected is set before replaying so setPassRecord takes the rendering path instead of
     * storing the record again; the pending slot is cleared first, and the replayed record still
     * must not be older than the displayed one.
     */
    public void onSelect() {
        this.selected = true;
        final CarparkPassRecord r = needUpdateRef.get();
        if(r != null){
            needUpdateRef.set(null);
            setPassRecord(r);
        }
    }

    /**
     * After this, setPassRecord only stores the newest record and refreshPic does nothing until
     * onSelect.
     */
    public void onDisSelect() {
        this.selected = false;
    }
}
