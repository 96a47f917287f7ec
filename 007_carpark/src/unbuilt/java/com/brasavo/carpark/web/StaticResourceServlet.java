/*
 * Serves static resources that the request action manager resolves. A favicon request may be
 * renamed to a no-logo icon, or answered from skin-defined icon bytes. A request for / redirects
 * to the default path if one is set. Otherwise, and for a missing resource or an unknown MIME
 * type, it answers 404: a plain error for ajax requests, or the 404 page for others. Found
 * resources are streamed in 8 KB chunks.
 */
package com.brasavo.carpark.web;

import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.http.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticResourceServlet extends HttpServlet{
	private static final long serialVersionUID = -4685413997022578765L;
	
	private final static Logger logger = Logger.getLogger(StaticResourceServlet.class.getName());

	private static final String faviconico = "favicon.ico";
	
	private String defaultServlertPath;
	
	public StaticResourceServlet(String defaultServlertPath) {
		super();
		if(defaultServlertPath != null){
			defaultServlertPath = defaultServlertPath.trim();
			// Adds a leading slash, so admin/index becomes /admin/index. An empty trimmed value
			// stays empty and redirects to the bare context path.
			if(defaultServlertPath.length() > 0
					&& !"/".equals(defaultServlertPath)
					&& !defaultServlertPath.startsWith("/")){
				defaultServlertPath = "/" + defaultServlertPath;
			}
		}
		this.defaultServlertPath = defaultServlertPath;
	}
	
	protected void writeData(HttpServletResponse resp, byte[] data, String mime) throws IOException{
		resp.setStatus(HttpServletResponse.SC_OK);
		if (mime != null) {
			resp.setContentType(mime);
		}
		OutputStream os = null;
		try {
			os = resp.getOutputStream();
			os.write(data);
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}



	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String uri = ServiceUtil.getServiceContext().getRequestActionManager().getRequestPath(req);
		URL resource = null;
		if(uri.endsWith(faviconico)){
			String noLogo = System.getProperty("no_logo", "0");
			if("1".equals(noLogo)){
				// Applies only when the no_logo system property is 1. For example,
				// /static/favicon.ico becomes /static/nologo.ico and is then looked up like any
				// other resource.
				uri = uri.replaceAll(faviconico, "nologo.ico");
			}else {
				Map<String, Object> skinInfo =  CarparkGuiSkinUtil.getCarparkGuiSkin().getDefineSkinInfo();
				if(skinInfo != null){
					Object faviconValue = skinInfo.get(faviconico);
					// Skin bytes are used only when present and non-empty; otherwise the normal
					// lookup follows.
					if(faviconValue != null && (faviconValue instanceof byte[]) ){
						byte[] icoData = (byte[]) faviconValue;
						if(icoData.length > 0){
							String mime = MimeType.getByFilename(faviconico);
							writeData(resp, icoData, mime);
							return;
						}
					}
				}
			}
		}
		String path = uri;
		if("/".equals(uri)){
			if(this.defaultServlertPath != null){
				// For example, context /app and default path /index redirect to /app/index.
				resp.sendRedirect(new StringBuilder(String.valueOf(req.getContextPath())).append(defaultServlertPath).toString());
				return;
			}
		}else {
			resource = ServiceUtil.getServiceContext().getRequestActionManager().getResource(path);
		}
		
		
		if (resource == null) {
			String ajax = req.getParameter("ajax");
			if(ajax != null){
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}else {
				WebUtil.dispath("/pages/page404.html", req, resp);
			}
			return;
		}
		
		String mime = MimeType.getByFilename(path);
		
		resp.setStatus(HttpServletResponse.SC_OK);
		if (mime != null) {
			resp.setContentType(mime);

		
			OutputStream os = null;
			try {
				URLConnection urlConnection = resource.openConnection();
			    // This is -1 when the length is unknown, so the size check after copying logs a
			    // warning.
			    int length = urlConnection.getContentLength();
				InputStream input = urlConnection.getInputStream();
				try {
					os = resp.getOutputStream();
					byte[] buff = new byte[8192];
					int total = 0;
					int read;
					while ((read = input.read(buff)) != -1) {
						total += read;
						os.write(buff, 0, read);
					}
					if (total != length) {
						logger.warning("Was supposed to send " + length
								+ ", but sent " + total);
					}
				} finally {
					input.close();
				}
			} finally {
				if (os != null) {
					os.close();
				}
			}
		}else{
			String ajax = req.getParameter("ajax");
			if(ajax != null){
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}else {
				WebUtil.dispath("/pages/page404.html", req, resp);
			}
		}
	}
}
