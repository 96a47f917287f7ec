/*
 * Serves and receives car park images over HTTP. obtainlocalpic turns an encoded path parameter
 * into a stored picture on disk and streams it, and getSystemImage streams a skin image by name.
 * Both rescale the image only when w and h are both positive, and otherwise copy the bytes
 * unchanged. uploadPic accepts a multipart upload whose target path comes from a parsed token,
 * checked against the configured hosts and kept under the local picture directory by isInsideDir.
 * Upload failures are answered as plain error: text through printError, while the download paths
 * answer 404 or return with no body.
 */
package com.brasavo.carpark.web.action;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.UploadPicToken;
import com.brasavo.carpark.web.WebLog;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.http.MimeType;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@Action
public class PicAction {
	@Path("/obtainlocalpic.action")
	public void obtainlocalpic(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing or empty path answers 404 before any decoding is attempted.
		String picPath = request.getParameter("path");
		if (picPath == null || picPath.isEmpty()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			// The parameter is turned into bytes by BytesTool.unCompress and read as UTF-8 to get
			// the stored path, which getLocalPicPath then maps to a file on this machine; any
			// exception in these steps reaches the outer catch and becomes 404.
			byte[] b = BytesTool.unCompress(picPath);
			// 得到本地路径
			String dbpath = new String(b, "UTF-8");
			RecordSaveService s = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			String path = s.getLocalPicPath(dbpath);
			File f1 = new File(path);
			// Directories and missing files both answer 404.
			if (!f1.exists() || !f1.isFile()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String mime = MimeType.getByFilename(path);
			response.setContentType(mime);
			try {
				// A w or h that is absent, empty or not a number leaves the image unscaled: for
				// w=200 and h=abc, parseInt throws, the empty catch swallows it and the file is
				// streamed as is; for w=200 with no h, height stays 0 and the same raw path is
				// taken.
				String w = request.getParameter("w");
				String h = request.getParameter("h");
				int width = 0;
				int height = 0;
				if (w != null && w.length() > 0)
					width = Integer.parseInt(w);
				if (h != null && h.length() > 0)
					height = Integer.parseInt(h);
				if (width > 0 && height > 0) {
					// The rescaled image is encoded as JPEG, and the method returns whether or not
					// the resize and write succeed, so a failed resize never falls back to the raw
					// copy.
					BufferedImage image = ImageIO.read(f1);
					try {
						image = CarparkGuiSkinUtil.resizeImage(image, width, height);
						OutputStream out = response.getOutputStream();
						try {
							ImageIO.write(image, "JPEG", out);
						} finally {
							out.close();
						}
						return;
					} catch (Exception e) {
						return;
					}

				}
			} catch (Exception e) {
			}
			// Raw copy in 8 KB blocks; the file stream is closed in the inner finally and the
			// response stream in the outer one, so both are closed even when a read or write
			// throws.
			OutputStream os = null;
			try {
				// 使用原始模式
				InputStream is = new FileInputStream(f1);
				try {
					os = response.getOutputStream();
					byte[] buff = new byte[8192];
					int read = 0;
					while ((read = is.read(buff)) != -1) {
						os.write(buff, 0, read);
					}
				} finally {
					is.close();
				}
			} finally {
				if (os != null)
					os.close();
			}
		} catch (Exception ex) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	@Path("/uploadlocalpic.action")
	public void uploadPic(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// Checks run in this order: the token is present, it parses, its host number is in the
			// configured hosts map, it carries a save path, and that path stays under the local
			// picture directory. The first failure prints an error line and stops before the
			// request body is read.
			String upToken = request.getParameter("upToken");
			if (upToken == null || upToken.length() == 0) {
				printError(response, "缺少token");
				return;
			}
			UploadPicToken token = UploadPicToken.parseToken(upToken);
			if (token == null) {
				printError(response, "无效token");
				return;
			}
			
			//验证主机号
			if(ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(token.getHostNo()) == null){
				printError(response, new StringBuilder("无效主机:").append(token.getHostNo()).toString());
				return;
			}

			if (token.getSavePath() == null || token.getSavePath().length() == 0) {
				printError(response, "无效token");
				return;
			}
			// Both files hang off the same directory so isInsideDir can compare their canonical
			// forms; a savePath such as ../x resolves outside it and is refused.
			File picDir = new File(PathFinder.findLocalPicDir(), ".");
			File saveFile = new File(PathFinder.findLocalPicDir(), token.getSavePath());
			if (!isInsideDir(picDir, saveFile)) {
				printError(response, "无效token");
				return;
			}
			DiskFileItemFactory f = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(f);
			// 配置此请求允许的最大大小。如果未指定，则使用 getSizeMax() 的当前值。
			upload.setSizeMax(20 * 1024 * 1024l);
			boolean uploadSuccess = false;
			List<?> fileItemList = upload.parseRequest(request);
			for (Object obj : fileItemList) {
				FileItem fileItem = (FileItem) obj;
				// Form fields are ignored, and every file part is written to the same saveFile
				// after any missing parent directories are created, so uploadSuccess is true once
				// at least one file part was written.
				if (fileItem.isFormField()) {
					// 表单字段

				} else {
					File file = saveFile;
					File pf = file.getParentFile();
					if (!pf.exists() || !pf.isDirectory())
						pf.mkdirs();
					fileItem.write(file);
					uploadSuccess = true;
				}
			}

			// The reply is upload:true or upload:false; a request with no file part gets
			// upload:false rather than an error line.
			try {
				response.setContentType("text/html");
				response.setCharacterEncoding("UTF-8");
				PrintWriter httpWriter = response.getWriter();
				httpWriter.print("upload:" + uploadSuccess);
				httpWriter.close();
			} catch (Exception ex) {
				WebLog.getLog().warn("", ex);
			}
		} catch (Throwable ex) {
			printError(response, ex.getMessage());
			WebLog.getLog().warn("", ex);
		}
	}

	@Path("/getSystemImage.action")
	public void getSystemImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// obtainImageInput returns the stream and fills exten with its extension; a non-empty ext
		// parameter overrides that extension.
		String name = request.getParameter("name");
		StringBuilder exten = new StringBuilder();
		final InputStream is;
		// 判断是否使用dnct定制界面的图片
		if ("dnct".equals("ui")) {
			try {
				Class<?> cl = Class.forName("com.brasavo.carparj.fragment.dnct.ui.DnctImageUtil");
				is = (InputStream) cl.getMethod("obtainImageInput", new Class<?>[] { String.class, StringBuilder.class })
						.invoke(cl, name, exten);
			} catch (Exception ex) {
				WebLog.getLog().error(ex.toString());
				return;
			}
		} else {
			is = CarparkGuiSkinUtil.getCarparkGuiSkin().obtainImageInput(name, exten);
		}
		// With no image for the name, the response is left with no body rather than a 404.
		if (is == null)
			return;
		String ext = request.getParameter("ext");
		if (ext == null || ext.length() == 0)
			ext = exten.toString();
		// An extension that is empty or unknown to MimeType falls back to image/png, and ext is
		// reset to png so a rescaled image is encoded to match the declared type.
		String contentType;
		if (ext == null || ext.length() == 0) {
			contentType = "image/png";
			ext = "png";
		} else {
			contentType = MimeType.get(ext, null);
			if (contentType == null || contentType.length() == 0) {
				contentType = "image/png";
				ext = "png";
			}
		}
		response.setContentType(contentType);
		try {
			String w = request.getParameter("w");
			String h = request.getParameter("h");
			int width = 0;
			int height = 0;
			if (w != null && w.length() > 0)
				width = Integer.parseInt(w);
			if (h != null && h.length() > 0)
				height = Integer.parseInt(h);
			// Scaling needs both sizes positive, as in obtainlocalpic. An unreadable image returns
			// with no body, and a failed resize writes the image at its original size in the
			// chosen format.
			if (width > 0 && height > 0) {
				BufferedImage image;
				try {
					image = ImageIO.read(is);
				} catch (Exception ex) {
					return;
				} finally {
					is.close();
				}
				try {
					image = CarparkGuiSkinUtil.resizeImage(image, width, height);

				} catch (Exception e) {
				}
				OutputStream out = response.getOutputStream();
				try {
					ImageIO.write(image, ext, out);
				} finally {
					out.close();
				}
				return;
			}
		} catch (Exception e) {
		}
		// Unscaled output copies the skin stream in 8 KB blocks and closes both streams.
		OutputStream os = null;
		try {
			try {
				os = response.getOutputStream();
				byte[] buff = new byte[8192];
				int read = 0;
				while ((read = is.read(buff)) != -1) {
					os.write(buff, 0, read);
				}
			} finally {
				is.close();
			}
		} finally {
			if (os != null)
				os.close();
		}
	}

	/**
	 * Canonical paths resolve . and .. and links before the comparison. The separator added to the
	 * directory stops a sibling such as /data/pic2/a from matching /data/pic. A file equal to the
	 * directory itself, as from savePath ".", has no trailing separator and is rejected.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Writes error: plus the message as UTF-8 text and closes the writer; a failure here is only
	 * logged, and callers return right after calling it.
	 */
	private void printError(HttpServletResponse response, String errmsg) {
		try {
			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			PrintWriter httpWriter = response.getWriter();
			httpWriter.println("error:" + errmsg);
			httpWriter.close();
		} catch (Exception ex) {
			WebLog.getLog().warn("", ex);
		}
	}
}
