/*
 * Shows a car picture in a JLabel, with the plate picture optionally drawn over its lower-left
 * corner. loadPic first looks for a cached local file through RecordSaveService, then treats the
 * given path as a file path. Failing both, and only when remote loading is allowed and a host is
 * given, it sets a loading state and fetches both pictures asynchronously through
 * ApplicationService. createImage does the composing for the local path and the remote path alike.
 * Every path that yields no picture shows the skin's no-picture image, resized to picSize.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.gui.GuiLog;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.OperationCompleteListener;
import com.brasavo.framework.OperationFuture;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * 图片处理.
 */
public class PicLoadUtil {
    /**
     * 加载图片.
     */
    public static void loadPic(final JLabel imageLabel, final String picHost, final String imagePath, final Dimension picSize, final String platePicPath,
            final Dimension rootSize, final boolean onlyLocal) {
        try {
            String enterCarPic = imagePath;
            String enterPlatePic = platePicPath;

            // Without a car picture path nothing can be shown, and the plate path is ignored.
            if (enterCarPic == null || enterCarPic.length() == 0) {
                imageLabel.setIcon(getNoPicImage(picSize));
                imageLabel.setText(null);
                return;
            }

            final RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext()
                    .getService(RecordSaveService.class);

            String path = recordSaveService.getLocalPicPath(enterCarPic);
            String localCarPath = null;
            String localPlatePath = null;
            //尝试检查本地是否有缓存文件
            File f1 = new File(path);
            // The cache path from RecordSaveService is tried first. The raw path is tried only
            // when no cached file exists, so a stale absolute path never wins over the cache.
            if (f1.exists() && f1.isFile()) {
                localCarPath = f1.getAbsolutePath();
            } else {
                //尝试检查是否是绝对路径
                f1 = new File(enterCarPic);
                if (f1.exists() && f1.isFile()) {
                    localCarPath = f1.getAbsolutePath();
                }
            }
            // The plate lookup is optional and uses the same cache-then-raw order. Finding no
            // plate only leaves localPlatePath null.
            if (enterPlatePic != null && enterPlatePic.length() > 0) {
                path = recordSaveService.getLocalPicPath(enterPlatePic);
                f1 = new File(path);
                if (f1.exists() && f1.isFile()) {
                    localPlatePath = f1.getAbsolutePath();
                } else {
                    f1 = new File(enterPlatePic);
                    if (f1.exists() && f1.isFile()) {
                        localPlatePath = f1.getAbsolutePath();
                    }
                }
            }

            // A local car file decides the outcome by itself: no remote fetch is made, even when
            // the plate exists only remotely.
            if (localCarPath != null) {
                //找到本地缓存文件,进行简单处理
                final Image image = loadImage(localCarPath, localPlatePath, picSize, rootSize);
                if (image == null) {
                    imageLabel.setIcon(getNoPicImage(picSize));
                    imageLabel.setText(null);
                    return;
                }
                imageLabel.setIcon(new ImageIcon(image));
                imageLabel.setText(null);
                return;
            }

            // onlyLocal stops here before any network call, so the label gets the no-picture image
            // rather than the loading state.
            if (onlyLocal) {
                imageLabel.setIcon(getNoPicImage(picSize));
                imageLabel.setText(null);
                return;
            }

            if (picHost == null || picHost.length() == 0) {
                imageLabel.setIcon(getNoPicImage(picSize));
                imageLabel.setText(null);
                return;
            }

            //从远程加载.
            final ApplicationService appservice = (ApplicationService) ServiceUtil.getServiceContext()
                    .getService(ApplicationService.class);
            // The car path is always first. The plate path is added only when non-empty, so the
            // request holds one or two paths.
            final List<String> picPaths = new ArrayList<String>(2);
            picPaths.add(enterCarPic);
            if (enterPlatePic != null && enterPlatePic.length() > 0) {
                picPaths.add(enterPlatePic);
            }

            // The loading text and icon are set before the request starts. The completion handler
            // later replaces them, or leaves the text unreadable-image message on error.
            setLoading(imageLabel, "正在加载图片...");

            OperationFuture<Map<String, java.awt.image.BufferedImage>> op = appservice.asynLoadRemotePic(picHost,
                    picPaths.toArray(new String[picPaths.size()]));

            op.addCompleteListener(new OperationCompleteListener<Map<String, java.awt.image.BufferedImage>>() {

                // Completion may not run on the Swing thread, so the label is changed on it; a
                // missing car picture yields null from createImage and shows the no-picture image.
                @Override
                public void operationComplete(final OperationFuture<Map<String, java.awt.image.BufferedImage>> future) {
                    SwingUtil.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Image im = null;
                            try {
                                Map<String, java.awt.image.BufferedImage> imgs = future.getResult();
                                // The result map is keyed by the same path strings that were
                                // requested, so imagePath and platePicPath look the entries up
                                // directly.
                                java.awt.image.BufferedImage carImage = imgs.get(imagePath);
                                java.awt.image.BufferedImage plateImage = null;
                                if (platePicPath != null && platePicPath.length() > 0) {
                                    plateImage = imgs.get(platePicPath);
                                }
                                im = createImage(carImage, plateImage, picSize, rootSize);
                                if (im == null) {
                                    imageLabel.setIcon(getNoPicImage(picSize));
                                    imageLabel.setText(null);
                                    return;
                                }
                                imageLabel.setIcon(new ImageIcon(im));
                                imageLabel.setText(null);
                            } catch (Exception e) {
                                // Any failure while building the composite, including a null
                                // result map, is logged. Only the label text changes, so the
                                // loading icon may stay.
                                GuiLog.getLog().warn("处理图片异常,可能是图片不完整.", e);
                                imageLabel.setText("图片不可见");
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            // Errors in the synchronous part fall back to the no-picture image. A second failure
            // is swallowed so the caller never sees an exception.
            GuiLog.getLog().warn("", ex);
            try {
                imageLabel.setIcon(getNoPicImage(picSize));
                imageLabel.setText(null);
                return;
            } catch (Exception ex2) {
                //吞掉异常.
            }
        }
    }

    /**
     * Returns null for an empty path, a missing or non-regular file, or any Throwable while
     * reading. ImageIO.read itself returns null when no reader fits the format.
     */
    public static BufferedImage loadImage(String path) {
        try {
            if (path == null || path.length() <= 0) {
                return null;
            }
            File f1 = new File(path);
            if (!f1.exists() || !f1.isFile()) {
                return null;
            }
            return ImageIO.read(f1);
        } catch (Throwable ex) {
            GuiLog.getLog().warn("加载图片异常! 路径：" + path + ", 原因:" + ex.getMessage());
            return null;
        }
    }

    /**
     * A missing car image makes the whole result null. A missing plate image only means no overlay
     * is drawn.
     */
    public static BufferedImage loadImage(String bigPath, String smallPath, Dimension picSize, Dimension rootSize) {
        BufferedImage bigImage = loadImage(bigPath);
        if (bigImage == null) {
            return null;
        }
        BufferedImage smallImage = loadImage(smallPath);
        return createImage(bigImage, smallImage, picSize, rootSize);
    }

    /**
     * Scales the car image to picSize and draws the plate scaled into its lower-left corner. A
     * null picSize returns the car image unchanged without any overlay.
     */
    public static BufferedImage createImage(BufferedImage bigImage, BufferedImage smallImage, Dimension picSize, Dimension rootSize) {
        if (bigImage == null) {
            return null;
        }

        if (picSize == null) {
            return bigImage;
        }

        int bigWith = picSize.width;
        int bigHeight = picSize.height;
        try {

            // The BufferedImage constructor throws for a zero or negative size or a custom image
            // type. The outer catch then turns this into a plain resize of the car image.
            BufferedImage newImage = new BufferedImage(bigWith, bigHeight, bigImage.getType());
            Graphics g = newImage.getGraphics();
            try {
                Image image = bigImage.getScaledInstance(bigWith, bigHeight, Image.SCALE_SMOOTH);
                g.drawImage(image, 0, 0, null);

                if (smallImage != null) {

                    int smallWidth;
                    int smallHeight;

                    // The plate is capped at 110x45 source pixels and then scaled by rootSize
                    // against 1280x768. Example: with rootSize 1920x1080 and a 200x60 plate, the
                    // width is round(1920*110/1280)-10 = 155 and the height is round(1080*45/768)
                    // = 63.
                    if (rootSize != null) {
                        //计算定标
                        int smallImageWidth = smallImage.getWidth();
                        if (smallImageWidth > 110) {
                            smallImageWidth = 110;
                        }

                        int smallImageHegiht = smallImage.getHeight();
                        if (smallImageHegiht > 45) {
                            smallImageHegiht = 45;
                        }

                        // 以标准分辨率1280*768计算
                        smallWidth = (int) Math.round(rootSize.getWidth() * smallImageWidth / 1280D) - 10;
                        smallHeight = (int) Math.round(rootSize.getHeight() * smallImageHegiht / 768D);
                    } else {
                        // 以标准分辨率计算就是110*44
                        smallWidth = 110;
                        smallHeight = 44;
                    }

                    // The overlay is clamped to the target size, so it never grows wider or taller
                    // than the car picture.
                    if (smallWidth > bigWith) {
                        smallWidth = bigWith;
                    }
                    if (smallHeight > bigHeight) {
                        smallHeight = bigHeight;
                    }
                    Image resizedSmall = SwingUtil.resizeImage((Image) smallImage, smallWidth, smallHeight);
                    int marginLeft = 0;// 默认没有左下角边距
                    int marginBottom = 3;// 默认底边距为3
                    int x = marginLeft;
                    // The plate sits 3 pixels above the bottom edge. For a 300-pixel-high picture
                    // and a 63-pixel plate, y = 300-3-63 = 234.
                    int y = bigHeight - marginBottom - smallHeight;
                    // When the picture is shorter than plate plus margin, the plate is pinned to
                    // the top instead of starting above the image.
                    if (y < 0) {
                        y = 0;
                    }
                    g.drawImage(resizedSmall, x, y, null);
                }

            } finally {
                //释放资源
                g.dispose();
            }
            return newImage;
        } catch (Throwable ex) {
            //合成图组织不起来,直接缩放大图.
            try {
                // The fallback drops the overlay. If resizing also fails, the original unscaled
                // car image is returned, so the result is non-null whenever bigImage was.
                return SwingUtil.resizeImage(bigImage, bigWith, bigHeight);
            } catch (Throwable ex2) {
                //只好直接返回大图了.
                return bigImage;
            }
        }
    }

    /**
     * Puts the label in the loading state: centred content with the icon before the text, the
     * skin's "loading1" image as icon or no icon when the skin lacks it, and the given text. Each
     * layout property is written only when it differs from the current value.
     */
    public static void setLoading(JLabel imageLabel, String text) {
        // 设置图片在文字前面
        int h1 = imageLabel.getHorizontalTextPosition();
        if (h1 != SwingConstants.TRAILING)
            imageLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
        // 设置文本垂直居中
        h1 = imageLabel.getVerticalTextPosition();
        if (h1 != SwingConstants.CENTER)
            imageLabel.setVerticalTextPosition(SwingConstants.CENTER);
        // 设置内容水平居中
        h1 = imageLabel.getHorizontalAlignment();
        if (h1 != SwingConstants.CENTER)
            imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        Image load = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("loading1");
        if (load == null) {
            imageLabel.setIcon(null);
        } else {
            imageLabel.setIcon(new ImageIcon(load));
        }
        imageLabel.setText(text);
    }

    /**
     * Returns null when the skin has no "no_pic" image. With a null picSize the skin image is
     * returned unscaled.
     */
    public static Image getNoPicImage0(Dimension picSize) {
        //取皮肤文件
        Image loading = CarparkGuiSkinUtil.getCarparkGuiSkin().getImage("no_pic");
        if (loading != null) {
            if (picSize == null) {
                return loading;
            }
            return SwingUtil.resizeImage(loading, picSize.width, picSize.height);
        }
        return null;
    }

    /**
     * Passes a null image through as a null icon, so callers' setIcon clears the label's icon
     * instead of failing.
     */
    public static ImageIcon getNoPicImage(Dimension picSize) {
        Image image = getNoPicImage0(picSize);
        if (image != null) {
            return new ImageIcon(image);
        }
        return null;
    }
}
