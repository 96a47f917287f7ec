package com.brasavo.framework.dao;

import java.util.concurrent.CopyOnWriteArrayList;

import com.brasavo.framework.LogUtil;

/**
 * The registered {@link DbTableTrigger}s, told of the writes of {@link CommonDaoService}.
 */
public class DbTableTriggerManager {
	private static final DbTableTriggerManager instance = new DbTableTriggerManager();
	private final CopyOnWriteArrayList<DbTableTrigger> triggers = new CopyOnWriteArrayList<DbTableTrigger>();

	public static DbTableTriggerManager getInstance() {
		return instance;
	}

	public void register(DbTableTrigger trigger) {
		triggers.addIfAbsent(trigger);
	}

	public void removeDbTableTrigger(DbTableTrigger trigger) {
		triggers.remove(trigger);
	}

	/**
	 * Tells each trigger that wants the op on the table; a trigger's exception is logged and the
	 * others are still told.
	 */
	void fire(int op, String tableName, Object paramData, int updateCount) {
		for (DbTableTrigger t : triggers) {
			if ((t.getInterestedOps() & op) == 0) {
				continue;
			}
			String[] names = t.getInterestedTableNames();
			if (names == null) {
				continue;
			}
			for (String n : names) {
				if (n != null && n.equals(tableName)) {
					try {
						t.onUpdate(op, tableName, paramData, updateCount);
					} catch (Exception ex) {
						LogUtil.getLog().error("db table trigger error! table:" + tableName, ex);
					}
					break;
				}
			}
		}
	}
}
