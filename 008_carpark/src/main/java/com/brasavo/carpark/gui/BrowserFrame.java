/*
 * Swing frame that embeds a JavaFX WebView through a JFXPanel and shows web pages in it. The
 * constructor builds the scene on the JavaFX thread and waits up to 60 seconds for it. loadURL
 * shows the frame on the Swing event thread and then loads the page on the JavaFX thread. The
 * title is copied from each loaded page, and a volatile flag records disposal.
 */
package com.brasavo.carpark.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@Deprecated
public class BrowserFrame extends JFrame  {
	
	public static BrowserFrame  instance = null;
	private static final long serialVersionUID = -9151184576029915720L;

	private final JFXPanel jfxPanel = new JFXPanel();
	private WebEngine webEngine;
	private WebView browser ;

	public BrowserFrame(int width, int height) {
		super();
		this.initComponents(width, height);
	}
	
	private void initComponents(int width, int height){
		// On timeout or interrupt, construction goes on anyway, so webEngine may still be unset
		// when the frame is packed.
		CountDownLatch l = this.createScene(width, height);
		try {
			l.await(60, TimeUnit.SECONDS);// timeout.
		} catch (InterruptedException ex) {
		}
		getContentPane().add(jfxPanel,  BorderLayout.CENTER );
		setPreferredSize(new Dimension(width, height));
		pack();
		
	}

	private CountDownLatch createScene(final int width, final int height) {
		final CountDownLatch l = new CountDownLatch(1);
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				try {
					browser = new WebView();
					webEngine = browser.getEngine();
					// The view is sized slightly smaller than the frame, for example 800 by 600
					// gives 790 by 570.
					browser.setPrefSize(width - 10, height - 30); 
					ScrollPane scrollPane = new ScrollPane(); 
					scrollPane.setContent(browser);
					jfxPanel.setScene(new Scene(scrollPane));
					webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
						@Override
						public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
							// The title is read on the JavaFX thread and applied through
							// invokeLater because setTitle is a Swing call.
							if (newState == Worker.State.SUCCEEDED) {
								//加载完成,设置标题
								final String title = webEngine.getTitle();
								SwingUtilities.invokeLater(new Runnable(){
									@Override
									public void run() {
										if(title != null){
											setTitle(title);
										}
									}
								});
							}
						}
					});
				} finally {

					// Counted down in finally so a failure while building the scene does not hold
					// the constructor for the full 60 seconds.
					l.countDown();
				}
			}
		});
		return l;
	}


	public void loadURL(final String url){
		Runnable r = new Runnable(){

			@Override
			public void run() {
				// Runs on the Swing thread and makes the frame visible first; the load itself is
				// posted to the JavaFX thread, which owns the WebEngine.
				if(BrowserFrame.this.isVisible() == false){
					BrowserFrame.this.setVisible(true);
				}
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						webEngine.load(url);
					}
				});
			}
			
		};
		// Already on the event thread, the task runs at once instead of being queued.
		if(EventQueue.isDispatchThread()){
			r.run();
		}else{
			SwingUtilities.invokeLater(r);
		}
	}
	
	/**
	 * Volatile so isDisposed callers on other threads see the flag set by dispose.
	 */
	private volatile boolean disposed = false;
	@Override
	public void dispose() {
		disposed = true;
		super.dispose();
	}
	
	public boolean isDisposed(){
		return disposed;
	}
	
}
