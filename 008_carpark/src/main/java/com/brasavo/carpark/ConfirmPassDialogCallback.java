package com.brasavo.carpark;

/**
 * The open pass confirm dialog, as the service context hands it to the pass handling: a
 * session handled elsewhere closes its confirm panel, a changed session refreshes it.
 */
public interface ConfirmPassDialogCallback {

	/**
	 * 关闭通行会话的确认界面
	 */
	void doClosePassDialog(PassSession passSession);

	/**
	 * 通行会话已更新,刷新确认界面
	 */
	void doUpdateSession(PassSession passSession);
}
