/*
 * Serves two test pages. One answers "ok" so a client can check that the server responds. The
 * other scans the demo icon stylesheet, which it gets as a resource from the request action
 * manager, and renders an HTML table that shows each "demo-pli-" icon class beside its name.
 */
package com.brasavo.carpark.web.action;

import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action
public class TestAction {
	@Path("/testconected.action")
	public void testRestartServer(HttpServletRequest request, HttpServletResponse response) throws Exception {
		WebUtil.printFinshText(response, "ok");
		return;
	}
	
	@Path("/showDemonIcon.action")
	public void showDemonIcon(HttpServletRequest request, HttpServletResponse response) throws Exception {
		StringBuilder sbr = new StringBuilder(1024);
		// The page links the same stylesheet under the context path, so each generated <i> element
		// draws its icon.
		sbr.append("<html><head><link href='")
		.append(request.getContextPath()).append("/css/demo/nifty-demo-icons.min.css' rel='stylesheet'").append("></head><table>");
		URL url = ServiceUtil.getServiceContext().getRequestActionManager().getResource("/css/demo/nifty-demo-icons.min.css");
		BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()));
		try {
			char wait_d = '.';
			char wait_d1 = ':';
			String pf = "demo-pli-";
			int a;
			StringBuilder sbr1 = new StringBuilder();
			boolean add = false;
			// Reads one character at a time. A '.' clears the buffer and starts capturing, and the
			// next ':' ends the capture. For ".demo-pli-car:before" the trimmed text
			// "demo-pli-car" is captured and kept.
			while((a=r.read()) != -1) {
				char c = (char) a;
				if (c == wait_d) {
					sbr1.delete(0, sbr1.length());
					add = true;
					continue;
				}
				if (add) {
					if (c == wait_d1) {
						String className = sbr1.toString().trim();
						if (className.startsWith(pf)) {
							sbr.append("<tr><td><i class='").append(className).append("'></i></td><td>").append(className).append("</td></tr>");
						}
						add = false;
						continue;
					}
					sbr1.append(c);
				}
			}
		} finally {
			// Closing in finally releases the stream even when a read throws.
			r.close();
		}
		sbr.append("</table></html>");
		WebUtil.printFinshHtml(response, sbr.toString());
		return;
	}
}
