/*
 * Turns a ticket name, a title, body lines and two footer texts into measured rows of text, then
 * draws them either to a printer or into an image. The constructor reads fonts and sizes from the
 * config and builds lineList once through getLineList, which wraps text with getLine and adds dash
 * rules with getHrLine. getTotalHeightHeight and printImage walk that same list with the same
 * spacing, so the paper height matches what is drawn. Printing runs on a shared single-thread
 * executor: Start must create it before doTicketPrint, or the returned future fails at once, and
 * stop tears it down. The print job has a single page sized to the whole ticket, and the future
 * receives 0 on success or the exception.
 */
package com.evrovex.carparking.fragment.ticketprinter;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.CancelAdvice;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.print.PrintService;

public class TicketPrinterAction implements Printable {
    /**
     * One drawn row: its text, the vertical advance it takes in pixels, its font and its left x
     * offset.
     */
    private static class Line {
        private String line;
        private int height;
        private Font font;
        private int x;
    }

    /**
     * Shared by every instance; null until Start runs and again after stop.
     */
    private static ExecutorService treadPool;

    /**
     * Calling it again keeps the existing executor; synchronized with stop so the two cannot
     * interleave.
     */
    public static synchronized void Start() {
        if (treadPool == null) {
            treadPool = Executors.newSingleThreadExecutor();
        }
    }

    public static synchronized void stop() {
        if (treadPool != null) {
            try {
                // shutdown stops new submissions, then shutdownNow interrupts a print in progress;
                // exceptions are ignored and the finally clears the field so a later Start builds
                // a fresh pool.
                treadPool.shutdown();
                treadPool.shutdownNow();
            } catch (Exception ex) {
                ;// ignore
            } finally {
                treadPool = null;
            }
        }
    }

    /**
     * Returns at once; the result arrives later on the executor thread.
     */
    public static OperationFuture<Integer> doTicketPrint(TicketPrinterConfig config, String ticketName, String title, String footText1, String footText2, String... lines) {
        TicketPrinterAction action = new TicketPrinterAction(ticketName, title, footText1, footText2, lines, config);
        return action.dotPrintTicket();
    }


    private String ticketName;
    private String title;
    private String footText1;
    private String footText2;
    private TicketPrinterConfig config;

    /**
     * Assigned on the worker thread in doPrintX; the cancel advice registered there reads it.
     */
    private PrinterJob job;

    private Font titileFont;
    private Font contentFont;

    private int paperWidth;
    private int lineMarginHeight;
    private int marginRL;
    /**
     * Each entry is the group of wrapped rows from one source text; a group is followed by
     * lineMarginHeight of spacing.
     */
    private List<Line[]> lineList; // 每一行


    public TicketPrinterAction(String ticketName, String title, String footText1, String footText2, String[] lines, TicketPrinterConfig config) {
        this.ticketName = ticketName;
        this.title = title;
        this.footText1 = footText1;
        this.footText2 = footText2;
        this.config = config;

        //=====create font
        String fontName = config.getTicketPrintFontName();
        // An empty or null name uses DIALOG, and a failure with a named font falls back to the
        // same defaults, so both fonts are always set.
        if (fontName == null || fontName.length() == 0) {
            // 默认字体
            titileFont = new Font(Font.DIALOG, Font.BOLD, config.getTicketPrintFontSize());
            contentFont = new Font(Font.DIALOG, Font.PLAIN, config.getTicketPrintFontSize());
        } else {
            try {
                titileFont = new Font(fontName, Font.BOLD, config.getTicketPrintFontSize());
                contentFont = new Font(fontName, Font.PLAIN, config.getTicketPrintFontSize());
            } catch (Exception ex) {
                titileFont = new Font(Font.DIALOG, Font.BOLD, config.getTicketPrintFontSize());
                contentFont = new Font(Font.DIALOG, Font.PLAIN, config.getTicketPrintFontSize());
            }
        }
        //=====create font end

        paperWidth = config.getTicketPrintPaperWidth();
        lineMarginHeight = config.getTicketPrintLineMarginHeight();
        marginRL = config.getTicketPrintMarginLR();
        // Must run last, because row layout uses the fonts, paperWidth and marginRL assigned
        // above.
        this.lineList = getLineList(lines);
    }


    /**
     * Uses the same layout as printing: the image is paperWidth wide and as tall as
     * getTotalHeightHeight, drawn from origin 0,0.
     */
    public BufferedImage createImage() {
        BufferedImage newImage = new BufferedImage(paperWidth, getTotalHeightHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = newImage.createGraphics();
        g.setBackground(Color.WHITE);
        printImage(g, 0.0f, 0.0f);
        g.dispose();
        return newImage;
    }

    /**
     * Problems are reported through the handler rather than thrown; do/while(false) lets each
     * break skip the submission.
     */
    private OperationFuture<Integer> dotPrintTicket() {
        final OperationFutureHandler<Integer> handler = ServiceUtil.getServiceContext().createOperationFuture();
        try {
            do {
                if (lineList == null || lineList.isEmpty()) {
                    handler.setException(new Exception(L.get("errorTipNoDataToPrint")));
                    break;
                }
                if (treadPool == null) {
                    handler.setException(new Exception("The thread pool is not initialized"));
                    break;
                }
                // Anything doPrintX throws on the worker becomes the future's exception.
                treadPool.submit(new Runnable() {
                    public void run() {
                        try {
                            doPrintX(handler);
                        } catch (Exception ex) {
                            handler.setException(ex);
                        }
                    }
                });

            } while (false);
        } catch (Throwable ex) {
            handler.setException(ex);
        }
        return handler;
    }

    private void doPrintX(OperationFutureHandler<Integer> handler) throws Exception {
        // With no print services at all, the future fails with the no-device message and nothing
        // is printed.
        final PrintService[] printServices = PrinterJob.lookupPrintServices();
        if (printServices == null || printServices.length == 0) {
            handler.setException(new Exception(L.get("errorTipNoPrintingDevice")));
            return;
        }
        // 获取默认打印设备
        job = PrinterJob.getPrinterJob();
        // The default job has no service when the system has no default printer; this throw is
        // caught by the runnable.
        if (job.getPrintService() == null) {
            throw new Exception(L.get("errorTipNoPrintingDevice"));
        }

        // 查找配置的名称
        // 如果有 ，而且不相等，查找指定名称 。 如果未找到，抛出异常
        String printName = config.getTicketPrintDeviceName();
        // A search runs only when a name is configured and differs from the default printer's
        // name; matching is exact, and a name that is not found fails with that name in the
        // message.
        if (printName != null && printName.length() > 0 && !printName.equals(job.getPrintService().getName())) {
            // 查找指定设备
            boolean found = false;
            for (PrintService sr : printServices) {
                if (printName.equals(sr.getName())) {
                    found = true;
                    job.setPrintService(sr);
                    break;
                }
            }
            if (!found) {
                throw new Exception(L.get("errorTipNoPrintingDeviceByName", printName));
            }
        }
        // Cancelling the returned future cancels the printer job.
        handler.setCancelAdvice(new CancelAdvice() {
            public void cancel(boolean mayInterruptIfRunning) {
                job.cancel();
            }
        });
        // The pixel sizes are reused as paper units (1/72 inch), and the imageable area covers the
        // whole sheet, so there are no margins and the single page holds the full ticket.
        int pageWidth = paperWidth;
        int pageHegiht = getTotalHeightHeight();

        Book book = new Book();
        PageFormat pf = new PageFormat();
        pf.setOrientation(PageFormat.PORTRAIT);//设置纵向
        Paper p = new Paper();
        p.setSize(pageWidth, pageHegiht);               //根据需要设置打印纸张的大小
        p.setImageableArea(0.0, 0.0, p.getWidth(), p.getHeight()); //根据需要设置打印区域
        pf.setPaper(p);
        book.append(TicketPrinterAction.this, pf);
        job.setPageable(book);
        // Returns after the job is handed to the print service; only then is the result set to 0.
        job.print();
        handler.setResult(0);
    }

    /**
     * One dash is taken as half the width of "--". The count of dashes is the usable width divided
     * by that width, truncated; for example, paperWidth 200 and marginRL 10 give 180, and a dash
     * of 6.4 truncated to 6 gives 30 dashes.
     */
    private Line[] getHrLine(Font font) {
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        Rectangle2D r = font.getStringBounds("--", frc);
        double width = r.getWidth() / 2;// "--" 是两个字符
        double height = r.getHeight();
        int w = paperWidth - 2 * marginRL;
        int count = w / (int) width;
        StringBuilder sbr = new StringBuilder(count);
        char dash = '-';
        for (int i = 0; i < count; i++) {
            sbr.append(dash);
        }
        Line line = new Line();
        line.font = font;
        line.line = sbr.toString();
        line.height = (int) height;
        line.x = marginRL;
        return new Line[]{line};
    }


    // 拆成多行
    private Line[] getLine(String line, Font font, boolean alignCenter) {
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
        Rectangle2D r = font.getStringBounds(line, frc);
        int w = paperWidth - 2 * marginRL;
        int width = (int) r.getWidth();
        int lineHeight = (int) r.getHeight();
        if (width <= w) {
            Line line1 = new Line();
            line1.font = font;
            line1.line = line;
            line1.height = lineHeight;
            if (alignCenter) {
                line1.x = marginRL + (w - width) / 2;
            } else {
                line1.x = marginRL;
            }
            return new Line[]{line1};
        }

        double maxW = w;
        char[] oneChar = new char[1];
        List<Line> lines = new LinkedList<Line>();

        double w0 = 0;
        StringBuilder sbr = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            oneChar[0] = line.charAt(i);
            r = font.getStringBounds(oneChar, 0, oneChar.length, frc);
            w0 += r.getWidth();
            if (w0 > maxW) {
                Line line1 = new Line();
                line1.font = font;
                line1.line = sbr.toString();
                line1.height = lineHeight + 2;
                line1.x = marginRL;
                lines.add(line1);
                sbr = new StringBuilder();
                w0 = r.getWidth();
            }
            sbr.append(oneChar[0]);
        }

        Line line1 = new Line();
        line1.font = font;
        line1.line = sbr.toString();
        line1.height = lineHeight;
        if (alignCenter) {
            line1.x = (int) (marginRL + (maxW - w0) / 2);
        } else {
            line1.x = marginRL;
        }

        lines.add(line1);
        return lines.toArray(new Line[lines.size()]);

    }

    // 计算行
    private List<Line[]> getLineList(String[] lines) {
        List<Line[]> list = new LinkedList<Line[]>();
        // 小票第一行
        if (ticketName != null && ticketName.length() > 0) {
            list.add(getLine(ticketName, titileFont, true));
        }
        // 小票标题
        if (title != null && title.length() > 0) {
            list.add(getLine(title, titileFont, true));
        }
        do {
            if (lines == null || lines.length <= 0) {
                break;
            }
            // 小票内容
            list.add(getHrLine(contentFont));
            for (String line : lines) {
                if (line != null && line.length() > 0) {
                    list.add(getLine(line, contentFont, false));
                }
            }
            list.add(getHrLine(contentFont));
        } while (false);
        // 尾部固定文本1,2
        if (footText1 != null && footText1.length() > 0) {
            list.add(getLine(footText1, contentFont, false));
        }
        if (footText2 != null && footText2.length() > 0) {
            list.add(getLine(footText2, contentFont, false));
        }
        // 行尾走纸
        int tailLineCout = config.getTicketPrintTailLineCount();
        if (tailLineCout > 0) {
            Line[] linex = getLine("-", contentFont, false);
            for (int i = 0; i < tailLineCout; i++) {
                list.add(linex);
            }
            return list;

        } else {
            return list;
        }
    }

    /**
     * The first row is counted twice, once as top space above its baseline and once as its own
     * height. lineMarginHeight goes between groups and once at the end. For groups [20] and
     * [15,15] with margin 4, the height is 40 + 4 + 30 + 4 = 78.
     */
    private int getTotalHeightHeight() {
        int height = 0;
        for (Line[] lines : lineList) {
            if (height > 0) {
                height += lineMarginHeight;
            }
            for (Line line : lines) {
                if (height == 0) {
                    height += 2 * line.height;
                } else {
                    height += line.height;
                }
            }
        }
        height += lineMarginHeight;
        return height;
    }

    /**
     * y is a baseline for drawString, so the first row first advances y by its height. With the
     * example above, the baselines fall at 20, 44 and 59, and the final y is 78, matching
     * getTotalHeightHeight.
     */
    private void printImage(Graphics graphics, float x, float y) {
        Graphics2D g2 = (Graphics2D) graphics;
        g2.setColor(Color.black);
        int lineIndex = 0;
        for (Line[] lines : lineList) {
            for (Line line : lines) {
                if (lineIndex == 0) {
                    y += line.height;
                }
                g2.setFont(line.font);
                g2.drawString(line.line, x + line.x, y);
                y += line.height;
                lineIndex++;
            }
            y += lineMarginHeight;
        }
    }

    /**
     * Only page 0 exists, since the book holds one page; drawing is offset by the imageable
     * origin, which is 0,0 here.
     */
    public int print(Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {
        switch (pageIndex) {
            case 0:
                // 绘制区域
                float x = (float) pf.getImageableX() + 0;
                float y = (float) pf.getImageableY() + 0;
                printImage(graphics, x, y);
                return Printable.PAGE_EXISTS;
            default:
                return NO_SUCH_PAGE;
        }


    }
}
