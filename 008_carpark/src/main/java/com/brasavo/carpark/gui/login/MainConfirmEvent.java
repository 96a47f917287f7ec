/*
 * Holds the data for one confirmation request on the main panel: a title, an event id, the source
 * object, the confirm panel class to use, an optional attachment and a show-now flag. The creation
 * time is taken from the service context clock when the object is built.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.internel.ServiceUtil;

/**
 * 主面板操作确认事件
 */
public class MainConfirmEvent {
	private String titleName;
	private String eventId;
	private Object source;
	/**
	 * Restricted to MainPassConfirmPanel subtypes.
	 */
	private Class<? extends MainPassConfirmPanel> comClass;
	private Object attachment;  //附件，可以为null

	/**
	 * Set once per instance from the service context clock rather than the system clock, and there
	 * is no setter, so it always marks when the event was created.
	 */
	private long timeMills = ServiceUtil.getServiceContext().currentTimeMillis();
	private boolean showNow;
	
	public MainConfirmEvent(){
		
	}
	public MainConfirmEvent(String titleName, String eventId, Object source,
			Class<? extends MainPassConfirmPanel> comClass,
			Object attachment,boolean showNow) {
		this();
		this.titleName = titleName;
		this.eventId = eventId;
		this.source = source;
		this.comClass = comClass;
		this.attachment = attachment;
		this.showNow = showNow;
	}

	public boolean isShowNow() {
		return showNow;
	}
	public void setShowNow(boolean showNow) {
		this.showNow = showNow;
	}
	public long getTimeMills() {
		return timeMills;
	}

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public Class<? extends MainPassConfirmPanel> getComClass() {
		return comClass;
	}

	public void setComClass(Class<? extends MainPassConfirmPanel> comClass) {
		this.comClass = comClass;
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

}
