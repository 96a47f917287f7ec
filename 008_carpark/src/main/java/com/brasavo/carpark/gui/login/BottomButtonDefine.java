package com.brasavo.carpark.gui.login;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 主界面底部状态栏的自定义按钮. The collection that {@link #getBottomButtons()} returns is the
 * registry itself: a button added to it shows on the next main window.
 */
public class BottomButtonDefine {

	/**
	 * 底部自定义按钮
	 */
	public interface BottomButton {
		/**
		 * @return 按钮命令, unique among the bottom buttons
		 */
		String getActionCmd();

		/**
		 * @return 按钮名称
		 */
		String getBottomName();

		/**
		 * @return 快捷键 (a KeyEvent.VK_ code), null for none
		 */
		Integer getKeyEventType();

		/**
		 * @param context
		 *            主界面
		 */
		void onClick(Object context);

		/**
		 * 主界面关闭
		 */
		void oncarparkMainFrameDisponse();
	}

	private final Collection<BottomButton> bottomButtons = new CopyOnWriteArrayList<BottomButton>();

	public Collection<BottomButton> getBottomButtons() {
		return bottomButtons;
	}

	/**
	 * @return the button with this command, null when none
	 */
	public BottomButton getBottomButton(String actionCmd) {
		if (actionCmd == null)
			return null;
		for (BottomButton b : bottomButtons) {
			if (actionCmd.equals(b.getActionCmd()))
				return b;
		}
		return null;
	}
}
