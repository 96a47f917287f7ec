/*
 * Opens a maximized, always-on-top JavaFX window with a WebView that shows the web management
 * page, and reuses that window while it is still showing. getUrl and getLogoutUrl pick the host in
 * the same way: the local host when its host use is 2 or 3, otherwise the configured server host
 * if it is connected, otherwise a lost-host page on the local host. getHostPath turns a host
 * record into a base address. start0 builds the window and loads the logout address into the same
 * engine when the user closes it.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.WebUtil;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

@Deprecated
public class MainBrowerWindow {
	private Stage stage;
	private static Image logo = null;
	
	/**
	 * Both addresses are computed on the calling thread, and the stage is read and written only
	 * inside runLater on the FX thread; a stage that is still showing is brought to the front
	 * instead of opening a second one.
	 */
	public void showManagerUrl() {
		final String showUrl = getUrl();
		final String logoutUrl = getLogoutUrl();
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if(stage!=null && stage.isShowing()){
					stage.setMaximized(true);
					stage.toFront();
					stage.requestFocus();
				}else{
					stage = new Stage();
					stage.setAlwaysOnTop(true);
					start0(stage,showUrl,logoutUrl);
				}
			}
		});
	}
	
	private String getHostPath(CarparkHost host){
		String hostIp;
		if(host.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			hostIp = "127.0.0.1";
		}else{
			hostIp = host.getHost_ip();
		}
		if(hostIp==null || hostIp.length()==0){
			hostIp = "127.0.0.1";
		}
		String path = "http://"+hostIp;
		if(host.getHost_port()!=null&&host.getHost_port()!=80){
			path = path+":"+host.getHost_port();
		}
		return path;
	}
	protected String getUrl(){
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost==null){
			return "http://127.0.0.1";
		}
		String path;
		if(localHost.getHost_use()==2||localHost.getHost_use()==3){
			path = getHostPath(localHost);
		}else{
			// Any host use other than 2 or 3 goes through the server host from the database
			// config, and only while the service context reports it as connected.
			CarparkHost serverhost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
			if(serverhost!=null&&ServiceUtil.getServiceContext().isConected(serverhost.getHost_no())){
				path = getHostPath(serverhost);
			}else{
				// Returned directly, so the lost-host page gets neither the manage path nor a
				// token.
				return getHostPath(localHost)+"/pages/pageLostHost.html";
			}
		}
		path = path+"/manage/index.action";
		String vtocken = WebUtil.createVtocken();
		// The token is appended only when it is non-empty; otherwise the bare index address is
		// used.
		if(vtocken!=null&&vtocken.length()>0){
			path=path+"?vtocken="+vtocken;
		}
		return path;
	}
	protected String getLogoutUrl(){
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost==null){
			return "http://127.0.0.1";
		}
		String path;
		if(localHost.getHost_use()==2||localHost.getHost_use()==3){
			path = getHostPath(localHost);
		}else{
			CarparkHost serverhost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
			if(serverhost!=null&&ServiceUtil.getServiceContext().isConected(serverhost.getHost_no())){
				path = getHostPath(serverhost);
			}else{
				// With no connected server, the logout address is the lost-host page, so a close
				// in that state just loads that page again.
				return getHostPath(localHost)+"/pages/pageLostHost.html";
			}
		}
		return path+"/manage/login/logout.action";
	}

	/**
	 * The window fills the primary screen's visual bounds; if the logo fails to load it stays
	 * null, so the next window tries again.
	 */
	private static void start0(Stage stage,final String showUrl,final String logoutUrl) {
		Rectangle2D  primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.setX(primaryScreenBounds.getMinX());
        stage.setY(primaryScreenBounds.getMinY());
        stage.setWidth(primaryScreenBounds.getWidth());
        stage.setHeight(primaryScreenBounds.getHeight());
		WebView browser = new WebView();
		final WebEngine webEngine = browser.getEngine();
		Scene scene = new Scene(browser);
		stage.setTitle("后台管理系统");
		if(logo==null) {
			Image logoImage = null;
			try {
				logoImage = new Image(CarparkGuiSkinUtil.getCarparkGuiSkin().getImgURL("logo").openStream());
			} catch (IOException e) {
				logoImage = null;
			}
			logo = logoImage;
		}
		if(logo!=null) {
			stage.getIcons().add(logo);
		}
		stage.setScene(scene);
		if(logoutUrl!=null&&logoutUrl.length()>0) {
			// The handler does not consume the event, so the window still closes after the logout
			// load has started.
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					webEngine.load(logoutUrl);
				}
			});
		}
		stage.show();
		// The page is loaded only after the stage is shown.
		webEngine.load(showUrl);
	}
}
