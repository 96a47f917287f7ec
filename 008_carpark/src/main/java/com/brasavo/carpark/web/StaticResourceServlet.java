/*
 * Serves static web resources for paths resolved by the shared request action manager. The favicon
 * may be swapped for a no-logo icon or served from skin bytes, the date picker's English script is
 * generated, and the root path redirects to a configured default path. Other paths are looked up
 * as resources and streamed with a MIME type guessed from the path. A missing resource or an
 * unknown type yields a 404.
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

/**
 * 提供web静态资源访问功能
 */
public class StaticResourceServlet extends HttpServlet {

	private static final long serialVersionUID = -4685413997022578765L;

	private static final Logger logger = Logger.getLogger(StaticResourceServlet.class.getName());

	private static final String FAVICON_FILE_NAME = "favicon.ico";
	
	private static final String EN_LANG_JS_PATH= "/My97DatePicker/lang/en.js";

	/**
	 * Redirect target for the root path, relative to the context path; null disables the redirect.
	 */
	private String defaultServlertPath;

	/**
	 * Trims the path and adds a leading slash when missing, so "index.action" becomes
	 * "/index.action"; null, empty and "/" are kept as they are.
	 */
	public StaticResourceServlet(String defaultServlertPath) {
		if (defaultServlertPath != null) {
			defaultServlertPath = defaultServlertPath.trim();
			if (defaultServlertPath.length() > 0 && !"/".equals(defaultServlertPath) && !defaultServlertPath.startsWith("/")) {
				defaultServlertPath = "/" + defaultServlertPath;
			}
		}
		this.defaultServlertPath = defaultServlertPath;
	}

	protected void writeData(HttpServletResponse resp, byte[] data, String mime) throws IOException {
		resp.setStatus(200);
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
		final String favicon_name=FAVICON_FILE_NAME;
		String uri=ServiceUtil.getServiceContext().getRequestActionManager().getRequestPath(req);
		URL resource=null;
		// Runs once; each special case either returns or falls through to the resource lookup
		// below.
		do {

			if (uri.endsWith(favicon_name)) {
				// With no_logo set to 1, the requested icon is replaced by nologo.ico, which is
				// then looked up as a normal resource.
				String noLogoValue = System.getProperty("no_logo", "0");
				if ("1".equals(noLogoValue)) {
					uri = uri.replaceAll(favicon_name, "nologo.ico");
				} else {
					Map<String, Object> skinInfo = CarparkGuiSkinUtil.getCarparkGuiSkin().getDefineSkinInfo();
					if (skinInfo != null) {
						Object skinValue = skinInfo.get(favicon_name);
						if (skinValue != null && skinValue instanceof byte[]) {
							byte[] icoData = (byte[]) skinValue;
							// An empty skin icon is ignored, and the request falls through to the
							// regular favicon resource.
							if (icoData.length > 0) {
								String mime = MimeType.getByFilename(favicon_name);
								writeData(resp, icoData, mime);
								return;
							}
						}
					}
				}
			} else if(uri.endsWith(EN_LANG_JS_PATH)){
				WebUtil.printFinshText(resp, WebUtil.getMy97DatePickerLanguage());
				return;
			}
			String path;
			// Without a default path, the root leaves resource null, which leads to the 404
			// handling below.
			if ("/".equals(uri)) {
				if (defaultServlertPath != null) {
					resp.sendRedirect(req.getContextPath() + defaultServlertPath);
					return;
				}
			} else {
				path = uri;
				resource = ServiceUtil.getServiceContext().getRequestActionManager().getResource(path);
			}

		} while (false);

		if (resource == null) {
			// A request with an ajax parameter of any value gets a bare 404 status; other requests
			// are forwarded to the 404 page.
			String ajax = req.getParameter("ajax");
			if (ajax != null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				WebUtil.dispath("/pages/page404.html", req, resp);
			}
			return;
		}

		// A MIME type that cannot be derived from the path is answered like a missing resource, in
		// the else branch below.
		String mime = MimeType.getByFilename(uri);

		resp.setStatus(HttpServletResponse.SC_OK);
		if (mime != null) {
			resp.setContentType(mime);

			OutputStream os = null;
			try {
				URLConnection urlConnection = resource.openConnection();
				// Used only to log a warning when the copied byte count differs, as happens when
				// the connection reports -1 for an unknown length.
				int length = urlConnection.getContentLength();
				InputStream input = urlConnection.getInputStream();
				try {
					os = resp.getOutputStream();
					byte[] buff = new byte[8192];
					int read;
					int total = 0;
					while ((read = input.read(buff)) != -1) {
						total += read;
						os.write(buff, 0, read);
					}
					if (total != length) {
						logger.warning("Was supposed to send " + length + ", but sent " + total);
					}
				} finally {
					input.close();
				}
			} finally {
				if (os != null) {
					os.close();
				}
			}
		} else {
			String ajax = req.getParameter("ajax");
			if (ajax != null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				WebUtil.dispath("/pages/page404.html", req, resp);
			}

		}
	}

}
