/*
 * Shows a tabbed dialog for editing the local receipt-printer settings: the printer and font,
 * temporary-fee receipts, shift-handover receipts and, when its panel exists, monthly receipts.
 * showConfigDialog brings a still-visible dialog held in a static field to the front rather than
 * opening a second one, and it sizes a new dialog from a reference size. init0 places only the tab
 * pane and the Cancel and OK buttons. The tab contents are built in windowOpened, once the
 * selected tab has a real size, and are filled from TicketPrinterConfig.getLocalTicketConfig().
 * getTicketPrinterConfig reads every widget back into a fresh config, which OK stores and the
 * test-print buttons send to TicketPrinterAction, with the outcome reported as an
 * InformationEvent.
 */
package com.evrovex.carparking.fragment.ticketprinter;

import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.ComboBoxEntry;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.XYConstraints;
import com.brasavo.carpark.gui.XYLayout;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.OperationFuture;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PrinterJob;
import java.math.BigDecimal;
import java.util.Vector;

import javax.print.PrintService;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog is its own listener for three kinds of event. It receives button clicks, which it
 * tells apart by action command, tab switches from tabPane, and window events, of which only
 * windowOpened does any work.
 */
public class TicketPrinterConfigDialog extends MacDialog implements
        ActionListener, ChangeListener, WindowListener {

    private static final long serialVersionUID = 2289835197311243253L;

    /**
     * Holds the dialog most recently opened through showConfigDialog. dispose sets it back to
     * null, but only when the dialog being disposed is still the one stored here, so disposing an
     * older dialog leaves a newer one registered.
     */
    private static TicketPrinterConfigDialog instance;

    /**
     * Reads the field once into a local, so the null check and the dispose call act on the same
     * object. A dialog that exists but is hidden is left alone, and it stays in the static field
     * until something disposes it.
     */
    public static void closeIfShow() {
        TicketPrinterConfigDialog d = instance;
        if (d != null && d.isVisible()) {
            d.dispose();
        }
    }

    /**
     * When rootSize or dialogSize is null, a default is derived. A null parentComponent, or one
     * with no enclosing window, gives an ownerless dialog built by the no-argument constructor; in
     * that case no title string is passed to the constructor, although init0 still sets the title
     * info.
     */
    public static void showConfigDialog(Component parentComponent,
                                        Dimension rootSize, boolean modal, Dimension dialogSize) {
        // A dialog that is still visible is brought to the front, and the sizes passed in this
        // call are ignored. A stored dialog that is no longer visible is not reused: a new dialog
        // is built below and replaces it in the static field.
        if (instance != null && instance.isVisible()) {
            instance.toFront();
            return;
        }
        TicketPrinterConfigDialog dialog;
        // The owner window is passed to the constructor of its most specific type, Frame or
        // Dialog. Other kinds of window go to the generic Window constructor. In every case the
        // dialog gets the same localized title and modality.
        Window window = SwingUtil.getWindowForComponent(parentComponent);
        if (window != null) {
            if (window instanceof Frame) {
                dialog = new TicketPrinterConfigDialog((Frame) window,
                        L.get("menuReceiptSettings"), modal);
            } else if (window instanceof Dialog) {
                dialog = new TicketPrinterConfigDialog((Dialog) window,
                        L.get("menuReceiptSettings"), modal);
            } else {
                dialog = new TicketPrinterConfigDialog(window,
                        L.get("menuReceiptSettings"), modal);
            }
        } else {
            dialog = new TicketPrinterConfigDialog();
        }
        // rootSize is the reference size that every pixel metric in this class is scaled against.
        // The metrics are designed for a 1280x768 layout, and the screen size is used when the
        // caller gives no reference size.
        if (rootSize == null) {
            rootSize = SwingUtil.getScreenSize();
        }
        // The default dialog size keeps a 600x400 box on a 1280x768 reference. For a 1920x1080
        // screen this gives a width of 1920*600/1280 = 900 and a height of 1080*400/768 = 562.5,
        // which Math.round turns into 563.
        if (dialogSize == null) {
            int width = (int) Math.round(rootSize.getWidth() * 600d / 1280d);
            int height = (int) Math.round(rootSize.getHeight() * 400d / 768d);
            dialogSize = new Dimension(width, height);
        }
        // rootSize must be set before init is called, because init0 and every panel builder read
        // it to scale fonts, margins and buttons. A null rootSize there would make those methods
        // fail.
        dialog.rootSize = rootSize;
        dialog.init(dialogSize, parentComponent);
        // The static field is assigned before setVisible. For a modal dialog, setVisible(true)
        // does not return until the dialog closes, so this order lets closeIfShow and later calls
        // to showConfigDialog see the open dialog in the meantime.
        instance = dialog;
        dialog.setVisible(true);
    }

    /**
     * Reference size copied from showConfigDialog. It is the base for all the width/1280 and
     * height/768 scaling, and it is never changed after init.
     */
    private Dimension rootSize;
    /**
     * Size of the tab content area. It stays null until windowOpened measures the selected tab. It
     * also serves as the flag that the tab panels have been built, and stateChanged and
     * windowOpened both check it.
     */
    private Dimension contentSize;

    private JTabbedPane tabPane;

    private JPanel printerSettingPannel;
    /**
     * Each FirstShow flag records whether its panel has already been validated and repainted by
     * doSelectTab. The flags start false and are set the first time that tab is selected after the
     * contents are built.
     */
    private boolean printerSettingPannelFirstShow;

    private JPanel tempFeeSettingPannel;
    private boolean tempFeeSettingPannelFirstShow;

    private JPanel shiftHandSettingPannel;
    private boolean shiftHandSettingPannelFirstShow;

    // 为 null 时不显示月票小票设置
    private JPanel monthSettingPannel;
    private boolean monthSettingPannelFirstShow;

    private JComboBox<ComboBoxEntry<String>> printerSelect;
    private JComboBox<ComboBoxEntry<String>> fontFamilySelect;

    private JTextField fontSizeText;
    private JTextField paperWithText;
    private JTextField lineMarginHeightText;
    private JTextField leftRightMarginText;
    private JTextField tailLineCountText;

    private JTextField tempFeeTicketNameText;
    private JTextField tempFeeTitleText;
    private JTextField tempFeeFoot1Text;
    private JTextField tempFeeFoot2Text;
    private JCheckBox tempFeeBoxCash;
    private JCheckBox tempFeeBoxScanPay;
    private JCheckBox tempFeeSelfPay;
    private JCheckBox tempFeeCenterPay;
    private JCheckBox tempFeeNosensePay;
    private JCheckBox tempFeeDecutPay; // 抵扣

    private JComboBox<ComboBoxEntry<String>> tempPrintNumbersSelect;

    private JTextField shiftTicketNameText;
    private JTextField shiftTitleText;
    private JTextField shiftFoot1Text;
    private JTextField shiftFoot2Text;
    private JCheckBox shiftPrinterFun;

    private JTextField monthFeeTicketNameText;
    private JTextField monthFeeTitleText;
    private JTextField monthFeeFoot1Text;
    private JTextField monthFeeFoot2Text;
    private JCheckBox monthFeePrinterFun;

    public TicketPrinterConfigDialog() {
        super();
    }

    public TicketPrinterConfigDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public TicketPrinterConfigDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public TicketPrinterConfigDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * The static field is cleared only when it still points to this dialog. Without that check,
     * disposing a replaced dialog would lose track of the current one, and closeIfShow could then
     * no longer close it.
     */
    @Override
    public void dispose() {
        super.dispose();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Builds only the outer frame of the dialog. The body gets an XYLayout, the three tabs are
     * added as empty white panels, and Cancel and OK sit in a row along the bottom. The fields
     * inside the tabs are added later, in windowOpened, because they are sized from the measured
     * tab area.
     */
    protected void init0(JPanel body, Dimension panelSize,
                         Component parentComponent) {
        body.setLayout(new XYLayout());
        setTitleInfo(L.get("menuReceiptSettings"));

        // Both sizes use the same ratio of 12 on a height of 768, so the tab titles and the
        // buttons end up with the same font size. For a reference height of 1080, the size is
        // 1080*12/768 = 16.875, which rounds to 17.
        int font13Size = (int) Math.round(rootSize.getHeight() * 12 / 768);
        Font font13 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),
                Font.PLAIN, font13Size);
        int font12Size = (int) Math.round(rootSize.getHeight() * 12 / 768);
        Font font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),
                Font.PLAIN, font12Size);

        tabPane = new JTabbedPane();
        tabPane.setFont(font13);
        tabPane.setCursor(new Cursor(Cursor.HAND_CURSOR));
        tabPane.setBackground(body.getBackground());

        Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

        printerSettingPannel = new JPanel();
        printerSettingPannel.setBackground(Color.WHITE);
        printerSettingPannel.setCursor(defaultCursor);
        tabPane.addTab(L.get("receiptPrinterSettings"), null,
                printerSettingPannel);

        tempFeeSettingPannel = new JPanel();
        tempFeeSettingPannel.setBackground(Color.WHITE);
        tempFeeSettingPannel.setCursor(defaultCursor);
        tabPane.addTab(L.get("tabTemporaryFeePrint"), null,
                tempFeeSettingPannel);

        shiftHandSettingPannel = new JPanel();
        shiftHandSettingPannel.setBackground(Color.WHITE);
        shiftHandSettingPannel.setCursor(defaultCursor);
        tabPane.addTab(L.get("tabHandOverShiftPrint"), null,
                shiftHandSettingPannel);

        // The button size and bottom margin scale with height only. At a height of 768 a button is
        // 80x25 with 15 pixels below it, and at a height of 1080 it is 113x35 with 21 pixels below
        // it.
        int buttonW = (int) Math.round(rootSize.getHeight() * 80 / 768);
        int buttonH = (int) Math.round(rootSize.getHeight() * 25 / 768);
        int marginBootom = (int) Math.round(rootSize.getHeight() * 15 / 768);

        JButton cancelButton = new JButton(L.get("buttonCancel"));
        cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        cancelButton.setFont(font12);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        JButton okButton = new JButton(L.get("buttonOk"));
        okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        okButton.setFont(font12);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        // Splits the width left over beside the two buttons into three equal gaps: left of Cancel,
        // between the buttons, and right of OK. With a panel width of 900 and a button width of
        // 80, the gap is (900-160)/3 = 246, so Cancel starts at x=246 and OK at 246+80+246 = 572.
        int butGrap = (int) ((panelSize.width - buttonW - buttonW) / 3);

        int x = butGrap;
        int w = buttonW;
        int h = buttonH;
        // The buttons are anchored to the bottom edge: their top is the panel height minus the
        // bottom margin and the button height.
        int y = panelSize.height - marginBootom - h;

        h = buttonH;
        body.add(cancelButton, new XYConstraints(x, y, w, h));

        x += w + butGrap;
        w = buttonW;
        body.add(okButton, new XYConstraints(x, y, w, h));

        int marginButton = (int) Math.round(rootSize.getHeight() * 10 / 768);
        int marginTop = (int) Math.round(rootSize.getHeight() * 10 / 768);

        int marginLeft = (int) Math.round(rootSize.getHeight() * 10 / 768);
        int marginRight = (int) Math.round(rootSize.getHeight() * 10 / 768);

        x = marginLeft;
        w = panelSize.width - marginLeft - marginRight;
        // The tab-pane height must be computed while y still holds the top of the buttons. y is
        // reset to marginTop only afterwards, so the tab pane fills the space from the top margin
        // down to 10 scaled pixels above the buttons.
        h = y - marginButton - marginTop;
        y = marginTop;

        // The change listener is added only after the first tab is selected, so building the
        // dialog does not pass a tab-change event into stateChanged. Before windowOpened,
        // stateChanged would also ignore the event, because contentSize is still null.
        tabPane.setSelectedIndex(0);
        tabPane.addChangeListener(this);

        body.add(tabPane, new XYConstraints(x, y, w, h));

        // Registers the window listener whose windowOpened builds the tab contents. Without it the
        // three tabs would stay empty panels.
        addWindowListener(this);
    }

    /**
     * Called from windowOpened, after contentSize has been measured, because every builder sizes
     * its fields as contentSize.width minus the right margin. The monthly panel is built only when
     * monthSettingPannel is non-null, and getTicketPrinterConfig and doSelectTab make the same
     * check before they touch it.
     */
    private void initTabPanel() {
        initPrinterSettingPannel();
        initTempFeeSettingPannel();
        initShiftHandSettingPannelPannel();
        if (monthSettingPannel != null) {
            initMothSettingPannelPannel();
        }
    }

    private void initPrinterSettingPannel() {
        // Entry 0 is always a "default" choice with the key "". The name of each print service
        // found follows it, with the name used as both key and label, so the stored value is a
        // printer name and "" stands for the default printer.
        Vector<ComboBoxEntry<String>> sl = new Vector<ComboBoxEntry<String>>(10);
        sl.add(new ComboBoxEntry<String>("", L.get("labelReceiptDefault")));
        PrintService[] printServices = PrinterJob.lookupPrintServices();
        if (printServices != null && printServices.length > 0) {
            for (PrintService s : printServices) {
                sl.add(new ComboBoxEntry<String>(s.getName(), s.getName()));
            }
        }
        int font12Size = (int) Math.round(rootSize.getHeight() * 12 / 768);
        Font font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),
                Font.PLAIN, font12Size);

        printerSettingPannel.setLayout(new XYLayout());

        printerSelect = new JComboBox<ComboBoxEntry<String>>(sl);
        printerSelect.setBackground(Color.WHITE);
        printerSelect.setFont(font12);

        // Selects the first entry whose key equals the stored device name. If nothing matches, for
        // example because the stored printer is gone or the stored value is null, the selection
        // stays at index 0, the default entry. If two services have the same name, the first one
        // wins because of the break.
        int selectIndex = 0;
        String selsectV = TicketPrinterConfig.getLocalTicketConfig()
                .getTicketPrintDeviceName();
        for (int i = 0; i < sl.size(); i++) {
            if (sl.get(i).getKey().equals(selsectV)) {
                selectIndex = i;
                break;
            }
        }
        printerSelect.setSelectedIndex(selectIndex);

        int marginLeft = (int) Math.round(rootSize.getWidth() * 30 / 1280);
        int marginRight = (int) Math.round(rootSize.getWidth() * 30 / 1280);

        int marginTop = (int) Math.round(rootSize.getHeight() * 10 / 768);
        int selectHeight = (int) Math.round(rootSize.getHeight() * 22 / 768);
        int lebelHeight = selectHeight;
        int marginHeight = (int) Math.round(rootSize.getHeight() * 10 / 768);
        // One label column width serves every row on this tab. It is measured from a single label
        // string plus four spaces, so all value fields start at the same x, whatever the length of
        // each row's own label.
        int labelWidth = SwingUtil.getStringFontSize(
                L.get("labelSelectPrinter") + ":    ", font12).width;

        JLabel label;
        int x, y, w, h;

        label = new JLabel(L.get("labelPrinterDevice") + ":");
        label.setFont(font12);
        x = marginLeft;
        y = marginTop;
        w = labelWidth;
        h = lebelHeight;
        printerSettingPannel.add(label, new XYConstraints(x, y, w, h));

        x += w;
        // Each value field stretches from the end of the label column to the right margin. For
        // example, with contentSize.width 860, a margin of 30 and a label column ending at x=150,
        // the field is 860-30-150 = 680 pixels wide.
        w = contentSize.width - marginRight - x;
        h = selectHeight;
        printerSettingPannel.add(printerSelect, new XYConstraints(x, y, w, h));

        // Font choices follow the same pattern as printers: entry 0 has the key "" and means
        // default, and it is followed by every font family the local graphics environment reports.
        // The stored font name selects the entry by key, and index 0 is the fallback when no key
        // matches.
        sl = new Vector<ComboBoxEntry<String>>(10);
        sl.add(new ComboBoxEntry<String>("", L.get("labelReceiptDefault")));
        {
            String[] vs = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getAvailableFontFamilyNames();
            if (vs != null && vs.length > 0) {
                for (String s : vs) {
                    sl.add(new ComboBoxEntry<String>(s, s));
                }
            }
        }
        fontFamilySelect = new JComboBox<ComboBoxEntry<String>>(sl);
        fontFamilySelect.setBackground(Color.WHITE);
        fontFamilySelect.setFont(font12);

        selectIndex = 0;
        selsectV = TicketPrinterConfig.getLocalTicketConfig()
                .getTicketPrintFontName();
        for (int i = 0; i < sl.size(); i++) {
            if (sl.get(i).getKey().equals(selsectV)) {
                selectIndex = i;
                break;
            }
        }
        fontFamilySelect.setSelectedIndex(selectIndex);

        label = new JLabel(L.get("lablePrinterFontStyle") + ":");
        label.setFont(font12);
        // Each row sits selectHeight + marginHeight below the previous one. At a height of 768
        // that is 22 + 10 = 32 pixels per row, starting 10 pixels from the top.
        y += selectHeight + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lebelHeight;
        printerSettingPannel.add(label, new XYConstraints(x, y, w, h));

        x += w;
        w = contentSize.width - marginRight - x;
        h = selectHeight;
        printerSettingPannel.add(fontFamilySelect, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelPrinterFontSize") + ":");
        label.setFont(font12);
        y += selectHeight + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lebelHeight;
        printerSettingPannel.add(label, new XYConstraints(x, y, w, h));

        // The numeric settings appear as free text. The field shows String.valueOf of the stored
        // value, and getTicketPrinterConfig passes whatever text was typed straight to the config
        // setters, with no parsing in this dialog.
        fontSizeText = new JTextField(String.valueOf(TicketPrinterConfig
                .getLocalTicketConfig().getTicketPrintFontSize()));
        fontSizeText.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        h = selectHeight;
        printerSettingPannel.add(fontSizeText, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelPrinterPaperWidth") + ":");
        label.setFont(font12);
        y += selectHeight + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lebelHeight;
        printerSettingPannel.add(label, new XYConstraints(x, y, w, h));

        paperWithText = new JTextField(String.valueOf(TicketPrinterConfig
                .getLocalTicketConfig().getTicketPrintPaperWidth()));
        paperWithText.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        h = selectHeight;
        printerSettingPannel.add(paperWithText, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelPrinterLineSpacing") + ":");
        label.setFont(font12);
        y += selectHeight + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lebelHeight;
        printerSettingPannel.add(label, new XYConstraints(x, y, w, h));

        lineMarginHeightText = new JTextField(String.valueOf(TicketPrinterConfig
                .getLocalTicketConfig().getTicketPrintLineMarginHeight()));
        lineMarginHeightText.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        h = selectHeight;
        printerSettingPannel.add(lineMarginHeightText, new XYConstraints(x, y,
                w, h));

        label = new JLabel(L.get("labelPrinterSideMargin") + ":");
        label.setFont(font12);
        y += selectHeight + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lebelHeight;
        printerSettingPannel.add(label, new XYConstraints(x, y, w, h));

        leftRightMarginText = new JTextField(String.valueOf(TicketPrinterConfig
                .getLocalTicketConfig().getTicketPrintMarginLR()));
        leftRightMarginText.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        h = selectHeight;
        printerSettingPannel.add(leftRightMarginText, new XYConstraints(x, y, w,
                h));

        label = new JLabel(L.get("labelPrinterBottomMargin") + ":");
        label.setFont(font12);
        y += selectHeight + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lebelHeight;
        printerSettingPannel.add(label, new XYConstraints(x, y, w, h));

        tailLineCountText = new JTextField(String.valueOf(TicketPrinterConfig
                .getLocalTicketConfig().getTicketPrintTailLineCount()));
        tailLineCountText.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        h = selectHeight;
        printerSettingPannel.add(tailLineCountText, new XYConstraints(x, y, w,
                h));
    }

    /**
     * Lays out the temporary-fee tab: four text rows (receipt name, title and two footnotes), two
     * rows of three payment-type check boxes, a selector for the number of copies, and a
     * test-print button centred in the space that is left. Every value starts from the local
     * ticket config.
     */
    private void initTempFeeSettingPannel() {
        JPanel panel = tempFeeSettingPannel;
        int font12Size = (int) Math.round(rootSize.getHeight() * 12 / 768);
        Font font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),
                Font.PLAIN, font12Size);

        panel.setLayout(new XYLayout());

        int marginLeft = (int) Math.round(rootSize.getWidth() * 30 / 1280);
        int marginRight = (int) Math.round(rootSize.getWidth() * 30 / 1280);
        int marginTop = (int) Math.round(rootSize.getHeight() * 15 / 768);
        int lineHeight = (int) Math.round(rootSize.getHeight() * 22 / 768);
        int marginHeight = (int) Math.round(rootSize.getHeight() * 10 / 768);

        JLabel label;

        Dimension labelFontSize = SwingUtil.getStringFontSize(
                L.get("labelSelectPrinter") + ":    ", font12);
        int labelWidth = labelFontSize.width;
        int labelFontHeight = labelFontSize.height;
        // The check-box icons are made slightly taller than the label text: the font height plus 4
        // scaled pixels. At a height of 1080 that adds 1080*4/768 = 5.625, which rounds to 6, so a
        // font height of 17 gives icons 23 pixels high.
        int labelcheckImageHeight = labelFontHeight
                + (int) Math.round(rootSize.getHeight() * 4 / 768);
        ImageIcon checkUnSelectImageIcon = new ImageIcon(
                this.getClass().getResource("checkboxUnselect.jpg"));
        // The icon width keeps the aspect ratio of the unselected image, using integer division. A
        // 40x40 image scaled to a height of 23 gives 40*23/40 = 23, and a 60x40 image gives
        // 60*23/40 = 34.
        int unselectCheckBoxImageWidth = checkUnSelectImageIcon.getIconWidth()
                * labelcheckImageHeight / checkUnSelectImageIcon.getIconHeight();
        ImageIcon checkSelectedImageIcon = new ImageIcon(
                this.getClass().getResource("checkboxSelect.jpg"));
        // Both images are resized to the width and height taken from the unselected image. A box
        // therefore has the same size whether it is checked or not, and its label does not move
        // when it is toggled.
        ImageIcon unselectCheckboxIncon = new ImageIcon(SwingUtil.resizeImage(
                checkUnSelectImageIcon.getImage(),
                unselectCheckBoxImageWidth, labelcheckImageHeight));
        ImageIcon selectedCheckboxIncon = new ImageIcon(SwingUtil.resizeImage(
                checkSelectedImageIcon.getImage(),
                unselectCheckBoxImageWidth, labelcheckImageHeight));

        int x, y, w, h;

        label = new JLabel(L.get("labelReceiptName") + ":");
        label.setFont(font12);
        x = marginLeft;
        y = marginTop;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        x += w;
        w = contentSize.width - marginRight - x;
        tempFeeTicketNameText = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getTempFeeTicketName());
        tempFeeTicketNameText.setFont(font12);
        panel.add(tempFeeTicketNameText, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelReceiptTitle") + ":");
        label.setFont(font12);
        y += h + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        tempFeeTitleText = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getTempFeeTicketTitle());
        tempFeeTitleText.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        panel.add(tempFeeTitleText, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelReceiptFootNote1") + ":");
        label.setFont(font12);
        y += h + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        tempFeeFoot1Text = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getTempFeeTicketFootTxt1());
        tempFeeFoot1Text.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        panel.add(tempFeeFoot1Text, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelReceiptFootNote2") + ":");
        label.setFont(font12);
        y += h + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        tempFeeFoot2Text = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getTempFeeTicketFootTxt2());
        tempFeeFoot2Text.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        panel.add(tempFeeFoot2Text, new XYConstraints(x, y, w, h));

        Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

        tempFeeBoxCash = new JCheckBox(L.get("receiptCashPayment"));
        tempFeeBoxCash.setFont(font12);
        tempFeeBoxCash.setSelectedIcon(selectedCheckboxIncon);
        tempFeeBoxCash.setIcon(unselectCheckboxIncon);
        // The rollover icons are set to the same images as the normal states, so hovering over a
        // check box does not change how it looks.
        tempFeeBoxCash.setRolloverIcon(unselectCheckboxIncon);
        tempFeeBoxCash.setRolloverSelectedIcon(selectedCheckboxIncon);
        tempFeeBoxCash.setCursor(handCursor);
        tempFeeBoxCash.setSelected(TicketPrinterConfig.getLocalTicketConfig()
                .isTempFeeTicketCash());

        tempFeeBoxScanPay = new JCheckBox(
                L.get("labelPrintElectronicPayment"));
        tempFeeBoxScanPay.setFont(font12);
        tempFeeBoxScanPay.setSelectedIcon(selectedCheckboxIncon);
        tempFeeBoxScanPay.setIcon(unselectCheckboxIncon);
        tempFeeBoxScanPay.setRolloverIcon(unselectCheckboxIncon);
        tempFeeBoxScanPay.setRolloverSelectedIcon(selectedCheckboxIncon);
        tempFeeBoxScanPay.setCursor(handCursor);
        tempFeeBoxScanPay.setSelected(TicketPrinterConfig
                .getLocalTicketConfig().isTempFeeTicketScanPay());

        tempFeeSelfPay = new JCheckBox(L.get("receiptSelfPayment"));
        tempFeeSelfPay.setFont(font12);
        tempFeeSelfPay.setSelectedIcon(selectedCheckboxIncon);
        tempFeeSelfPay.setIcon(unselectCheckboxIncon);
        tempFeeSelfPay.setRolloverIcon(unselectCheckboxIncon);
        tempFeeSelfPay.setRolloverSelectedIcon(selectedCheckboxIncon);
        tempFeeSelfPay.setCursor(handCursor);
        tempFeeSelfPay.setSelected(TicketPrinterConfig.getLocalTicketConfig()
                .isTempFeeTicketSelfPay());

        // A GridLayout(1, 3) row divides the full content width into three equal cells, one for
        // each check box. This row and the next one are each placed as a single XYLayout child of
        // height h.
        JPanel panel1 = new JPanel();
        panel1.setBackground(panel.getBackground());
        panel1.setLayout(new GridLayout(1, 3));
        panel1.add(tempFeeBoxCash);
        panel1.add(tempFeeBoxScanPay);
        panel1.add(tempFeeSelfPay);
        y += h + marginHeight;
        x = marginLeft;
        w = contentSize.width - marginRight - x;
        panel.add(panel1, new XYConstraints(x, y, w, h));

        tempFeeNosensePay = new JCheckBox(L.get("labelPrintPwdfreePayment"));
        tempFeeNosensePay.setFont(font12);
        tempFeeNosensePay.setSelectedIcon(selectedCheckboxIncon);
        tempFeeNosensePay.setIcon(unselectCheckboxIncon);
        tempFeeNosensePay.setRolloverIcon(unselectCheckboxIncon);
        tempFeeNosensePay.setRolloverSelectedIcon(selectedCheckboxIncon);
        tempFeeNosensePay.setCursor(handCursor);
        tempFeeNosensePay.setSelected(TicketPrinterConfig
                .getLocalTicketConfig().isTempFeeTicketNosensePay());

        tempFeeDecutPay = new JCheckBox(L.get("labelExitDeduction"));
        tempFeeDecutPay.setFont(font12);
        tempFeeDecutPay.setSelectedIcon(selectedCheckboxIncon);
        tempFeeDecutPay.setIcon(unselectCheckboxIncon);
        tempFeeDecutPay.setRolloverIcon(unselectCheckboxIncon);
        tempFeeDecutPay.setRolloverSelectedIcon(selectedCheckboxIncon);
        tempFeeDecutPay.setCursor(handCursor);
        tempFeeDecutPay.setSelected(TicketPrinterConfig
                .getLocalTicketConfig().isTempFeeTicketDecutPay());

        tempFeeCenterPay = new JCheckBox(L.get("receiptCentralPayment"));
        tempFeeCenterPay.setFont(font12);
        tempFeeCenterPay.setSelectedIcon(selectedCheckboxIncon);
        tempFeeCenterPay.setIcon(unselectCheckboxIncon);
        tempFeeCenterPay.setRolloverIcon(unselectCheckboxIncon);
        tempFeeCenterPay.setRolloverSelectedIcon(selectedCheckboxIncon);
        tempFeeCenterPay.setCursor(handCursor);
        tempFeeCenterPay.setSelected(TicketPrinterConfig
                .getLocalTicketConfig().isTempFeeTicketCenterPay());

        panel1 = new JPanel();
        panel1.setBackground(panel.getBackground());
        panel1.setLayout(new GridLayout(1, 3));
        panel1.add(tempFeeNosensePay);
        panel1.add(tempFeeDecutPay);
        panel1.add(tempFeeCenterPay);
        y += h + marginHeight;
        x = marginLeft;
        w = contentSize.width - marginRight - x;
        panel.add(panel1, new XYConstraints(x, y, w, h));

        // Offers 1, 2 or 3 copies. The keys are the digit strings "1" to "3", and each label is
        // the localized text with the count filled in. The Vector starts with a capacity of 1 and
        // grows as entries are added.
        Vector<ComboBoxEntry<String>> sl = new Vector<ComboBoxEntry<String>>(1);
        for (int i = 1; i <= 3; i++) {
            sl.add(new ComboBoxEntry<String>(String.valueOf(i), L.get(
                    "labelNumberOfPrints",
                    new Object[]{String.valueOf(i)})));
        }
        tempPrintNumbersSelect = new JComboBox<ComboBoxEntry<String>>(sl);
        tempPrintNumbersSelect.setBackground(Color.WHITE);
        tempPrintNumbersSelect.setFont(font12);

        // Matches the stored copy count by its string key: a stored "2" selects index 1. A value
        // outside "1" to "3", or null, leaves the selection on one copy.
        int selectIndex = 0;
        String selsectV = TicketPrinterConfig.getLocalTicketConfig()
                .getTempNumPrintPages();
        for (int i = 0; i < sl.size(); i++) {
            if (sl.get(i).getKey().equals(selsectV)) {
                selectIndex = i;
                break;
            }
        }
        tempPrintNumbersSelect.setSelectedIndex(selectIndex);

        // The blank label fills the second grid cell, so the selector takes only the left half of
        // the row.
        panel1 = new JPanel();
        panel1.setBackground(panel.getBackground());
        panel1.setLayout(new GridLayout(1, 2));
        panel1.add(tempPrintNumbersSelect);
        panel1.add(new JLabel(" "));
        y += h + marginHeight;
        x = marginLeft;
        w = contentSize.width - marginRight - x;
        panel.add(panel1, new XYConstraints(x, y, w, h));

        JButton button = new JButton(L.get("labelPrintTest"));
        button.setActionCommand("tempFeePrintTest");
        button.setFont(font12);
        button.setForeground(new Color(255, 255, 255));
        button.setBackground(new Color(20, 138, 224));
        button.setCursor(handCursor);
        button.addActionListener(this);

        int buttonWidth = (int) Math.round(rootSize.getWidth() * 80 / 1024);
        int buttonHeight = (int) Math.round(rootSize.getHeight() * 20 / 768);

        // Centres the test button vertically in the space under the last row. With
        // contentSize.height 400, a last row at y=250 and h=22, the remaining space is 128, so y =
        // 250 + 22 + (128-20)/2 = 326. x centres the button horizontally. Its width is scaled
        // against 1024 rather than 1280.
        int remian = contentSize.height - y - h;
        y += h + (remian - buttonHeight) / 2;
        w = buttonWidth;
        h = buttonHeight;
        x = (contentSize.width - buttonWidth) / 2;
        panel.add(button, new XYConstraints(x, y, w, h));
    }

    /**
     * Same construction as the temporary-fee tab, but with a single check box that switches
     * printing of the shift receipt. The test button sends the "shiftPrintTest" command.
     */
    private void initShiftHandSettingPannelPannel() {
        JPanel panel = shiftHandSettingPannel;
        int font12Size = (int) Math.round(rootSize.getHeight() * 12 / 768);
        Font font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),
                Font.PLAIN, font12Size);

        panel.setLayout(new XYLayout());

        int marginLeft = (int) Math.round(rootSize.getWidth() * 30 / 1280);
        int marginRight = (int) Math.round(rootSize.getWidth() * 30 / 1280);
        // This tab starts 30 scaled pixels from the top, where the temporary-fee tab starts at 15.
        // It has fewer rows, so there is more room above them.
        int marginTop = (int) Math.round(rootSize.getHeight() * 30 / 768);
        int lineHeight = (int) Math.round(rootSize.getHeight() * 22 / 768);
        int marginHeight = (int) Math.round(rootSize.getHeight() * 10 / 768);

        JLabel label;

        Dimension labelFontSize = SwingUtil.getStringFontSize(
                L.get("labelSelectPrinter") + ":    ", font12);
        int labelWidth = labelFontSize.width;
        int labelFontHeight = labelFontSize.height;
        int labelcheckImageHeight = labelFontHeight
                + (int) Math.round(rootSize.getHeight() * 4 / 768);
        ImageIcon checkUnSelectImageIcon = new ImageIcon(
                this.getClass().getResource("checkboxUnselect.jpg"));
        int unselectCheckBoxImageWidth = checkUnSelectImageIcon.getIconWidth()
                * labelcheckImageHeight / checkUnSelectImageIcon.getIconHeight();
        ImageIcon checkSelectedImageIcon = new ImageIcon(
                this.getClass().getResource("checkboxSelect.jpg"));
        ImageIcon unselectCheckboxIncon = new ImageIcon(SwingUtil.resizeImage(
                checkUnSelectImageIcon.getImage(),
                unselectCheckBoxImageWidth, labelcheckImageHeight));
        ImageIcon selectedCheckboxIncon = new ImageIcon(SwingUtil.resizeImage(
                checkSelectedImageIcon.getImage(),
                unselectCheckBoxImageWidth, labelcheckImageHeight));

        int x, y, w, h;

        label = new JLabel(L.get("labelReceiptName") + ":");
        label.setFont(font12);
        x = marginLeft;
        y = marginTop;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        x += w;
        w = contentSize.width - marginRight - x;
        shiftTicketNameText = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getShiftTicketName());
        shiftTicketNameText.setFont(font12);
        panel.add(shiftTicketNameText, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelReceiptTitle") + ":");
        label.setFont(font12);
        y += h + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        shiftTitleText = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getShiftTicketTitle());
        shiftTitleText.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        panel.add(shiftTitleText, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelReceiptFootNote1") + ":");
        label.setFont(font12);
        y += h + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        shiftFoot1Text = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getShiftTicketFootTxt1());
        shiftFoot1Text.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        panel.add(shiftFoot1Text, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelReceiptFootNote2") + ":");
        label.setFont(font12);
        y += h + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        shiftFoot2Text = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getShiftTicketFootTxt2());
        shiftFoot2Text.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        panel.add(shiftFoot2Text, new XYConstraints(x, y, w, h));

        Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

        shiftPrinterFun = new JCheckBox(L.get("labelPrintReceiptForShift"));
        shiftPrinterFun.setFont(font12);
        shiftPrinterFun.setSelectedIcon(selectedCheckboxIncon);
        shiftPrinterFun.setIcon(unselectCheckboxIncon);
        shiftPrinterFun.setRolloverIcon(unselectCheckboxIncon);
        shiftPrinterFun.setRolloverSelectedIcon(selectedCheckboxIncon);
        shiftPrinterFun.setCursor(handCursor);
        shiftPrinterFun.setSelected(TicketPrinterConfig.getLocalTicketConfig()
                .isShiftPrintEnable());

        // The blank label in the second cell keeps the check box to half the row width, as on the
        // temporary-fee tab.
        JPanel panel1 = new JPanel();
        panel1.setBackground(panel.getBackground());
        panel1.setLayout(new GridLayout(1, 2));
        panel1.add(shiftPrinterFun);
        panel1.add(new JLabel());
        y += h + marginHeight;
        x = marginLeft;
        w = contentSize.width - marginRight - x;
        panel.add(panel1, new XYConstraints(x, y, w, h));

        JButton button = new JButton(L.get("labelPrintTest"));
        button.setActionCommand("shiftPrintTest");
        button.setFont(font12);
        button.setForeground(new Color(255, 255, 255));
        button.setBackground(new Color(20, 138, 224));
        button.setCursor(handCursor);
        button.addActionListener(this);

        int buttonWidth = (int) Math.round(rootSize.getWidth() * 80 / 1024);
        int buttonHeight = (int) Math.round(rootSize.getHeight() * 20 / 768);

        int remian = contentSize.height - y - h;
        y += h + (remian - buttonHeight) / 2;
        w = buttonWidth;
        h = buttonHeight;
        x = (contentSize.width - buttonWidth) / 2;
        panel.add(button, new XYConstraints(x, y, w, h));
    }

    /**
     * Builds the monthly-receipt tab on the same pattern as the shift tab: name, title and two
     * footnotes, one check box that switches printing of the recharge receipt, and a test button
     * with the "monthPrintTest" command. initTabPanel calls it only when monthSettingPannel is
     * non-null.
     */
    private void initMothSettingPannelPannel() {
        JPanel panel = monthSettingPannel;
        int font12Size = (int) Math.round(rootSize.getHeight() * 12 / 768);
        Font font12 = new Font(SwingUtil.getFontFamily(SwingUtil.DEFAULT_FONT_NAME),
                Font.PLAIN, font12Size);

        panel.setLayout(new XYLayout());

        int marginLeft = (int) Math.round(rootSize.getWidth() * 30 / 1280);
        int marginRight = (int) Math.round(rootSize.getWidth() * 30 / 1280);
        int marginTop = (int) Math.round(rootSize.getHeight() * 30 / 768);
        int lineHeight = (int) Math.round(rootSize.getHeight() * 22 / 768);
        int marginHeight = (int) Math.round(rootSize.getHeight() * 10 / 768);

        JLabel label;

        Dimension labelFontSize = SwingUtil.getStringFontSize(
                L.get("labelSelectPrinter") + ":    ", font12);
        int labelWidth = labelFontSize.width;
        int labelFontHeight = labelFontSize.height;
        int labelcheckImageHeight = labelFontHeight
                + (int) Math.round(rootSize.getHeight() * 4 / 768);
        ImageIcon checkUnSelectImageIcon = new ImageIcon(
                this.getClass().getResource("checkboxUnselect.jpg"));
        int unselectCheckBoxImageWidth = checkUnSelectImageIcon.getIconWidth()
                * labelcheckImageHeight / checkUnSelectImageIcon.getIconHeight();
        ImageIcon checkSelectedImageIcon = new ImageIcon(
                this.getClass().getResource("checkboxSelect.jpg"));
        ImageIcon unselectCheckboxIncon = new ImageIcon(SwingUtil.resizeImage(
                checkUnSelectImageIcon.getImage(),
                unselectCheckBoxImageWidth, labelcheckImageHeight));
        ImageIcon selectedCheckboxIncon = new ImageIcon(SwingUtil.resizeImage(
                checkSelectedImageIcon.getImage(),
                unselectCheckBoxImageWidth, labelcheckImageHeight));

        int x, y, w, h;

        label = new JLabel(L.get("labelReceiptName") + ":");
        label.setFont(font12);
        x = marginLeft;
        y = marginTop;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        x += w;
        w = contentSize.width - marginRight - x;
        monthFeeTicketNameText = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getMonthTicketName());
        monthFeeTicketNameText.setFont(font12);
        panel.add(monthFeeTicketNameText, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelReceiptTitle") + ":");
        label.setFont(font12);
        y += h + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        monthFeeTitleText = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getMonthTicketTitle());
        monthFeeTitleText.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        panel.add(monthFeeTitleText, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelReceiptFootNote1") + ":");
        label.setFont(font12);
        y += h + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        monthFeeFoot1Text = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getMonthTicketFootTxt1());
        monthFeeFoot1Text.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        panel.add(monthFeeFoot1Text, new XYConstraints(x, y, w, h));

        label = new JLabel(L.get("labelReceiptFootNote2") + ":");
        label.setFont(font12);
        y += h + marginHeight;
        x = marginLeft;
        w = labelWidth;
        h = lineHeight;
        panel.add(label, new XYConstraints(x, y, w, h));

        monthFeeFoot2Text = new JTextField(TicketPrinterConfig
                .getLocalTicketConfig().getMonthTicketFootTxt2());
        monthFeeFoot2Text.setFont(font12);
        x += w;
        w = contentSize.width - marginRight - x;
        panel.add(monthFeeFoot2Text, new XYConstraints(x, y, w, h));

        Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

        monthFeePrinterFun = new JCheckBox(
                L.get("labelPrintReceiptForRecharge"));
        monthFeePrinterFun.setFont(font12);
        monthFeePrinterFun.setSelectedIcon(selectedCheckboxIncon);
        monthFeePrinterFun.setIcon(unselectCheckboxIncon);
        monthFeePrinterFun.setRolloverIcon(unselectCheckboxIncon);
        monthFeePrinterFun.setRolloverSelectedIcon(selectedCheckboxIncon);
        monthFeePrinterFun.setCursor(handCursor);
        monthFeePrinterFun.setSelected(TicketPrinterConfig
                .getLocalTicketConfig().isMonthPrintEnable());

        JPanel panel1 = new JPanel();
        panel1.setBackground(panel.getBackground());
        panel1.setLayout(new GridLayout(1, 2));
        panel1.add(monthFeePrinterFun);
        panel1.add(new JLabel());
        y += h + marginHeight;
        x = marginLeft;
        w = contentSize.width - marginRight - x;
        panel.add(panel1, new XYConstraints(x, y, w, h));

        JButton button = new JButton(L.get("labelPrintTest"));
        button.setActionCommand("monthPrintTest");
        button.setFont(font12);
        button.setForeground(new Color(255, 255, 255));
        button.setBackground(new Color(20, 138, 224));
        button.setCursor(handCursor);
        button.addActionListener(this);

        int buttonWidth = (int) Math.round(rootSize.getWidth() * 80 / 1024);
        int buttonHeight = (int) Math.round(rootSize.getHeight() * 20 / 768);

        int remian = contentSize.height - y - h;
        y += h + (remian - buttonHeight) / 2;
        w = buttonWidth;
        h = buttonHeight;
        x = (contentSize.width - buttonWidth) / 2;
        panel.add(button, new XYConstraints(x, y, w, h));

    }

    /**
     * Builds a new config from the current state of the widgets rather than from the stored
     * config, so both saving and test printing use the edits not yet saved. It reads every tab's
     * fields, so it needs windowOpened to have built them first; before that the fields are null.
     */
    private TicketPrinterConfig getTicketPrinterConfig() {
        TicketPrinterConfig config = new TicketPrinterConfig();
        // Each selector holds ComboBoxEntry items and always has at least one entry, selected by
        // index during setup. The cast therefore gets an entry, and its key is what gets stored:
        // "" for the default choice.
        config.setTicketPrintDeviceName((String) ((ComboBoxEntry<?>) printerSelect
                .getSelectedItem()).getKey());
        config.setTicketPrintFontName((String) ((ComboBoxEntry<?>) fontFamilySelect
                .getSelectedItem()).getKey());

        config.setTicketPrintFontSize(fontSizeText.getText());
        config.setTicketPrintPaperWidth(paperWithText.getText());
        config.setTicketPrintLineMarginHeight(lineMarginHeightText.getText());
        config.setTicketPrintMarginLR(leftRightMarginText.getText());
        config.setTicketPrintTailLineCount(tailLineCountText.getText());

        config.setTempFeeTicketName(tempFeeTicketNameText.getText());
        config.setTempFeeTicketTitle(tempFeeTitleText.getText());
        config.setTempFeeTicketFootTxt1(tempFeeFoot1Text.getText());
        config.setTempFeeTicketFootTxt2(tempFeeFoot2Text.getText());
        config.setTempFeeTicketCash(tempFeeBoxCash.isSelected());
        config.setTempFeeTicketScanPay(tempFeeBoxScanPay.isSelected());
        config.setTempFeeTicketSelfPay(tempFeeSelfPay.isSelected());
        config.setTempFeeTicketCenterPay(tempFeeCenterPay.isSelected());
        config.setTempFeeTicketNosensePay(tempFeeNosensePay.isSelected());
        config.setTempFeeTicketDecutPay(tempFeeDecutPay.isSelected());
        config.setTempNumPrintPages((String) ((ComboBoxEntry<?>) tempPrintNumbersSelect
                .getSelectedItem()).getKey());

        config.setShiftTicketName(shiftTicketNameText.getText());
        config.setShiftTicketTitle(shiftTitleText.getText());
        config.setShiftTicketFootTxt1(shiftFoot1Text.getText());
        config.setShiftTicketFootTxt2(shiftFoot2Text.getText());
        config.setShiftPrintEnable(shiftPrinterFun.isSelected());

        // When there is no monthly panel, its widgets were never created. The monthly settings are
        // then skipped and keep whatever a new TicketPrinterConfig starts with.
        if (monthSettingPannel != null) {
            config.setMonthTicketName(monthFeeTicketNameText.getText());
            config.setMonthTicketTitle(monthFeeTitleText.getText());
            config.setMonthTicketFootTxt1(monthFeeFoot1Text.getText());
            config.setMonthTicketFootTxt2(monthFeeFoot2Text.getText());
            config.setMonthPrintEnable(monthFeePrinterFun.isSelected());
        }
        return config;
    }

    /**
     * Dispatches on the action command set on each button. Cancel closes the dialog without
     * saving, and OK saves and then closes. Each test command builds a config from the current
     * widgets and prints a sample receipt with that tab's name, title and footnotes, followed by
     * fixed sample lines. Only the test commands produce a future to watch.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        OperationFuture<Integer> testOp = null;
        String cmd = e.getActionCommand();
        if ("cancel".equals(cmd)) {
            this.dispose();
        } else if ("ok".equals(cmd)) {
            doSave();
            this.dispose();
        } else if ("tempFeePrintTest".equals(cmd)) {
            TicketPrinterConfig config = getTicketPrinterConfig();
            testOp = TicketPrinterAction.doTicketPrint(
                    config,
                    config.getTempFeeTicketName(),
                    config.getTempFeeTicketTitle(),
                    config.getTempFeeTicketFootTxt1(),
                    config.getTempFeeTicketFootTxt2(),
                    L.get("receiptParkingLicensePlate") + ": TB1234",
                    L.get("receiptParkingType") + ": "
                            + L.get("panelLabelTemporary"),
                    L.get("receiptEntryTime") + ": 2022-01-01 07:31:15",
                    L.get("receiptLeavingTime") + ": 2022-01-01 19:05:03",
                    L.get("receiptCashPayment") + ": "
                            + ServiceUtil.getMoneyStr(new BigDecimal("50.00")),
                    L.get("receiptPaymentTime") + ": 2022-01-01 19:06:03",
                    L.get("receiptOperator") + ": Administrator");
        } else if ("shiftPrintTest".equals(cmd)) {
            TicketPrinterConfig config = getTicketPrinterConfig();
            testOp = TicketPrinterAction.doTicketPrint(config,
                    config.getShiftTicketName(), config.getShiftTicketTitle(),
                    config.getShiftTicketFootTxt1(),
                    config.getShiftTicketFootTxt2(),
                    L.get("receiptShiftComputer") + ": TEST", L.get("receiptShiftUser") + ": TEST USER",
                    L.get("shiftStartTime") + ": 2022-05-10 11:58:36",
                    L.get("handOverTime") + ": 2022-05-10 07:55:41",
                    L.get("currentShitCashReceived") + ": "
                            + ServiceUtil.getMoneyStr(new BigDecimal("2000.00")),
                    L.get("nextShiftUser") + ": Admin");
        } else if ("monthPrintTest".equals(cmd)) {
            TicketPrinterConfig config = getTicketPrinterConfig();
            testOp = TicketPrinterAction.doTicketPrint(config,
                    config.getMonthTicketName(), config.getMonthTicketTitle(),
                    config.getMonthTicketFootTxt1(),
                    config.getMonthTicketFootTxt2(), "test: test");
        }
        // The listener turns the test-print result into a user notice. An exception reports the
        // error with its message; a null or non-zero result reports a plain error; only a result
        // of exactly 0 counts as success. Errors are sent with level 4 and success with level 1.
        if (testOp != null) {
            testOp.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

                @Override
                public void operationComplete(OperationFuture<Integer> f) {
                    if (f.getException() != null) {
                        // Inside the anonymous class, this is the CompleteListener instance, not
                        // the dialog, so the listener is the event's source.
                        ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                                new InformationEvent(this, L.get(
                                        "errorTipReceiptPrintError") + "："
                                        + f.getException().getMessage(),
                                        4));
                    } else if (f.getResult() == null
                            || f.getResult().intValue() != 0) {
                        ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                                new InformationEvent(this, L.get(
                                        "errorTipReceiptPrintError") + "! ",
                                        4));
                    } else {
                        ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
                                new InformationEvent(
                                        this,
                                        L.get("tipReceiptPrintSuccess"),
                                        1));
                    }
                }

                // A wait timeout is not reported to the user.
                @Override
                public void waitCompleteTimeout() {
                }
            });
        }
    }

    /**
     * Saves everything in the dialog, including the text fields exactly as typed, through
     * storeToLocalConfig on a freshly built config.
     */
    private void doSave() {
        getTicketPrinterConfig().storeToLocalConfig();
    }

    /**
     * Builds the tab contents the first time the window opens, when the selected tab has its final
     * size. That size becomes contentSize for all tabs. Setting contentSize before initTabPanel
     * also makes later calls skip this block, so the widgets are built only once.
     */
    @Override
    public void windowOpened(WindowEvent e) {
        if (contentSize == null) {
            // Before the window is shown, the tab component's width and height would still be 0,
            // and every field sized from contentSize would collapse. That is why the measurement
            // waits for this event.
            int w = tabPane.getSelectedComponent().getWidth();
            int h = tabPane.getSelectedComponent().getHeight();
            contentSize = new Dimension(w, h);
            initTabPanel();
            doSelectTab();
        }
    }

    /**
     * The remaining window callbacks are required by WindowListener and do nothing.
     */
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

    /**
     * Validates and repaints a tab the first time it is shown after its contents were added, so
     * that children added after the window opened are laid out and drawn. The null check on
     * monthSettingPannel stops a null selected component from matching the absent monthly panel.
     */
    private void doSelectTab() {
        Component c = tabPane.getSelectedComponent();
        if (c == printerSettingPannel) { // 打印机相关设置
            if (!printerSettingPannelFirstShow) {
                printerSettingPannelFirstShow = true;
                printerSettingPannel.validate();
                printerSettingPannel.updateUI();
            }
        } else if (c == tempFeeSettingPannel) { // 临时停车收费小条小票打印设置
            if (!tempFeeSettingPannelFirstShow) {
                tempFeeSettingPannelFirstShow = true;
                tempFeeSettingPannel.validate();
                tempFeeSettingPannel.updateUI();
            }
        } else if (c == shiftHandSettingPannel) { // 交班收费打印设置
            if (!shiftHandSettingPannelFirstShow) {
                shiftHandSettingPannelFirstShow = true;
                shiftHandSettingPannel.validate();
                shiftHandSettingPannel.updateUI();
            }
        } else if (monthSettingPannel != null
                && c == monthSettingPannel) { // 月票小票打印设置
            if (!monthSettingPannelFirstShow) {
                monthSettingPannelFirstShow = true;
                monthSettingPannel.validate();
                monthSettingPannel.updateUI();
            }
        }
    }

    /**
     * Reacts only to tab switches on tabPane. A switch before windowOpened is ignored, because the
     * panels are still empty and marking them as shown would skip their one validate and repaint
     * later.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        Object souce = e.getSource();
        if (souce == tabPane) {
            if (contentSize == null) {
                return;
            }
            doSelectTab();
        }
    }
}
