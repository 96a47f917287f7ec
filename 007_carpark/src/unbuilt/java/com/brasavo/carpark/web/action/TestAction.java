/*
 * Debug endpoints that exercise the running car park service by hand. They answer a liveness ping,
 * list the icon classes of a stylesheet as an HTML table, send a fixed scan-pass request to the
 * cloud message service and print its JSON result, and replay a plate recognition sequence on a
 * lane found by name. Each handler writes its reply through WebUtil and keeps no state between
 * requests, and the values it sends are set in the method itself.
 */
package com.brasavo.carpark.web.action;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.driver.ZSRGCameraAction;
import com.brasavo.carpark.event.equipment.CameraEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 调试用
 */
@Action
public class TestAction {
	@Path("/testconected.action")
	public void testRestartServer(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Fixed reply, usable to check that the action server answers.
		WebUtil.printFinshText(response, "ok");
	}
	
	@Path("/showDemonIcon.action")
	public void showDemonIcon(HttpServletRequest request, HttpServletResponse response) throws Exception {
		StringBuilder sbr = new StringBuilder(1024);
		sbr.append("<html><head><link href='").append(request.getContextPath()).append("/css/demo/nifty-demo-icons.min.css' rel='stylesheet'></head><table>");
		
		// The same stylesheet path is linked in the page head, so each listed class renders its
		// own icon next to its name.
		URL url = ServiceUtil.getServiceContext().getRequestActionManager().getResource("/css/demo/nifty-demo-icons.min.css");
		BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()));
		try {
			// Each '.' clears the buffer and starts collecting, and ':' ends it. From
			// .demo-pli-car:before, the text demo-pli-car is collected at the ':' and, since it
			// starts with demo-pli-, becomes a table row; collected text without that prefix, such
			// as from 0.5em, is dropped.
			char wait_d = '.';
			char wait_d1 = ':';
			String pf = "demo-pli-";
			
			StringBuilder sbr1 = new StringBuilder();
			boolean add = false;
			int a;
			while((a = r.read()) != -1){
				char c = (char) a;
				if(c == wait_d){
					sbr1.delete(0, sbr1.length());
					add = true;
				}else if(add){
					if(c == wait_d1){
						String className = sbr1.toString().trim();
						if(className.startsWith(pf)){
							sbr.append("<tr><td><i class='").append(className).append("'></i></td><td>").append(className).append("</td></tr>");
						}
						add = false;
					}else{
						sbr1.append(c);
					}
				}
			}
		}finally{
			r.close();
		}
		sbr.append("</table></html>");
		WebUtil.printFinshHtml(response, sbr.toString());
	}
	
	
	@Path("/testScanPass.action")
	public void testScanPass(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, String> tMap = new HashMap<String, String>();
		// Channel number and passport number are fixed test values and the image map is empty; the
		// returned map is printed as JSON.
		tMap.put("channelNo", "C1571041813531");
		tMap.put("passportNumber", "1234567890");
		CloudMsgService cloudMsgService = ServiceUtil.getServiceContext().getService(CloudMsgService.class);

		Map<String, Object> resultMap = cloudMsgService.scanCarPass(tMap, new HashMap<String, byte[]>());
		WebUtil.printFinshText(response, GsonBuilder.create().toJson(resultMap));
	}
	
	@Path("/testRgPlate.action")
	public void testRgPlate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The first channel whose name equals this label is used; without one the handler prints a
		// message and stops.
		String channlName = "大门出口";
		List<PassChannel> cls = ServiceUtil.getServiceContext().getPassChannelManager().getChannelList();
		PassChannel passChanel = null;
		for(PassChannel s : cls){
			if(channlName.equals(s.getChannel().getChannel_name())){
				passChanel = s;
				break;
			}
		}
		if(passChanel == null){
			WebUtil.printFinshHtml(response, new StringBuilder("车道未找到名为:  ").append(channlName).toString());
			return;
		}
		
		Equipment rg1 = null, pl1 = null;
		// Among equipment of type 33 bound to that channel, the RG camera and the plate camera are
		// told apart by their action class. The loop does not stop early, so when several match,
		// the last one of each kind wins.
		Collection<Equipment> cl = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentType(33);
		if(cl != null){
			for(Equipment eq : cl){
				if(eq.getChannelNos() == null || !eq.getChannelNos().contains(passChanel.getChannelNo()))
					continue;
				if(eq.getEquipmentAction() instanceof ZSRGCameraAction){
					rg1 = eq;
				}else if(eq.getEquipmentAction() instanceof PlateRegCameraAction){
					pl1 = eq;
				}
			}
		}
		if(rg1 == null){
			WebUtil.printFinshHtml(response, new StringBuilder("未找到RG相机在车道:  ").append(channlName).toString());
			return;
		}
		
		if(pl1 == null){
			WebUtil.printFinshHtml(response, new StringBuilder("未找到车牌识别相机在车道:  ").append(channlName).toString());
			return;
		}
		// The sequence is a pass event from the RG camera, a plate event from the plate camera
		// with the same plate and colour, a six-second pause, then a second pass event with the
		// same pass id 302 and plate. The request thread is held for the whole run, at least six
		// seconds.
		VehiclePassEvent e = new VehiclePassEvent(rg1, passChanel.getChannelNo());
		
		String plate2 = "粤B12345";
		e.setEventPassId(302L);
		e.setEventType(0);
		// Each pass event carries three times: the service context clock once, then the system
		// clock twice.
		e.setRevNonTimeMills(ServiceUtil.getServiceContext().currentTimeMillis());
		e.setRevSysTimeMills(System.currentTimeMillis());
		e.setRevDeviceMills(System.currentTimeMillis());
		e.setPlateNumber(plate2);
		e.setPlateColor("蓝");
		
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e);
		
		
		String plate1 = "粤B12345";
		// The plate event has no picture path, small plate path or vehicle colour, and is given
		// plate judge 0 with its description.
		CameraEvent e2 = new CameraEvent(pl1, plate1, "蓝", null);
		e2.setPlateSmallPath(null);
		e2.setVehicleColor(null);
		e2.setPlateJudge(0);
		e2.setPlateJudgeDes("真车牌");

		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e2);
		
		Thread.sleep(6000);
		
		// A new event object is built rather than reusing the first, with the same fields set
		// again.
		e = new VehiclePassEvent(rg1, passChanel.getChannelNo());
		
		e.setEventPassId(302L);
		e.setEventType(0);
		e.setRevNonTimeMills(ServiceUtil.getServiceContext().currentTimeMillis());
		e.setRevSysTimeMills(System.currentTimeMillis());
		e.setRevDeviceMills(System.currentTimeMillis());
		e.setPlateNumber(plate2);
		e.setPlateColor("蓝");
		
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e);

		WebUtil.printFinshHtml(response, "车牌事件已抛出");
	}
}
