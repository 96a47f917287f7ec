package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkRecordSearchAction {

	// Returns a record's picture as a JPEG, loading it locally or from a
	// remote host and optionally resizing it.
	@SuppressWarnings("unchecked")
	@Path("/obtainRecordPic.action")
	public void obtainRecordPic(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 尝试装载记录图片
		BufferedImage image = null;
		try {
			String picPath = request.getParameter("p");
			// 如果图片路径存在
			if (picPath != null && picPath.length() > 0 && !"nopic".equals(picPath)) {
				picPath = new String(BytesTool.unCompress(picPath), "UTF-8");
				// 如果图片路径依然有效
				if (!"nopic".equals(picPath)) {
					ApplicationService apps = (ApplicationService) ServiceUtil
							.getServiceContext().getService(
									ApplicationService.class);
					// 装载本地图片，如果失败就说明有可能应该是远程图片
					image = apps.loadLocalPic(picPath);
					if (image == null) {
						String host = request.getParameter("t");
						if (host != null && host.length() > 0) {
							host = new String(BytesTool.unCompress(host),
									"UTF-8");
							if (!host.equals(ServiceUtil.getServiceContext()
									.getLocalHostNo())) {
								Map<String, BufferedImage> map = (Map<String, BufferedImage>) apps
										.asynLoadRemotePic(host, picPath)
										.get(5L, TimeUnit.SECONDS);
								if (map != null) {
									image = map.get(picPath);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		if (image == null) {
			image = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage(
					"no_pic");
		}
		// 尝试调整图片大小
		String w = request.getParameter("w");
		String h = request.getParameter("h");
		if (w != null && w.length() > 0 && h != null && h.length() > 0) {
			try {
				int width = Integer.parseInt(w);
				int height = Integer.parseInt(h);
				if (width > 0 && height > 0) {
					image = SwingUtil.resizeImage(image, width, height);
				}
			} catch (Exception e) {
			}
		}
		response.setContentType("image/jpeg");
		OutputStream out = response.getOutputStream();
		ImageIO.write(image, "JPEG", out);
		out.close();
	}
}
