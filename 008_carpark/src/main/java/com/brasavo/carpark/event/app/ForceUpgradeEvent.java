/*
 * Announces a forced application upgrade with event code 5116. It carries the target version, a
 * handler that runs the upgrade, and a countdown in seconds. All three are fixed at construction
 * because the class has no setters.
 */
package com.brasavo.carpark.event.app;

import com.brasavo.carpark.event.DefaultCarparkEvent;
import com.brasavo.framework.OperationFutureHandler;

/**
 * 应用程序强制更新事件
 * <p>
 * EventCode：5116<br/>
 */
public class ForceUpgradeEvent extends DefaultCarparkEvent<Object> {

	private static final long serialVersionUID = 6756591484700475703L;

	private String upgradeVersion;
	/**
	 * Handler that receives a Boolean result for the upgrade. This class only stores it and
	 * returns it.
	 */
	private OperationFutureHandler<Boolean> doUpgradeHandler;
	private int remainAutoRunSec;
	
	private ForceUpgradeEvent(Object source) {
		super(source, 5116);
	}
	
	public ForceUpgradeEvent(Object source, OperationFutureHandler<Boolean> doUpgradeHandler, String upgradeVersion, 
							int remainAutoRunSec) {
		this(source);
		this.doUpgradeHandler = doUpgradeHandler;
		this.upgradeVersion = upgradeVersion;
		this.remainAutoRunSec = remainAutoRunSec;
	}

	public String getUpgradeVersion() {
		return upgradeVersion;
	}

	public OperationFutureHandler<Boolean> getDoUpgradeHandler() {
		return doUpgradeHandler;
	}

	public int getRemainAutoRunSec() {
		return remainAutoRunSec;
	}
}
