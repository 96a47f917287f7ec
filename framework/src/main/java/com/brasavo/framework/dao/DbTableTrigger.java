package com.brasavo.framework.dao;

/**
 * Told by {@link CommonDaoService} after each insert (op 1), update (op 2) or delete (op 4) on one
 * of the tables it names, when the op is in its mask.
 */
public interface DbTableTrigger {
	int OP_INSERT = 1;
	int OP_UPDATE = 2;
	int OP_DELETE = 4;

	/**
	 * @return the mask of the ops wanted (1 insert | 2 update | 4 delete)
	 */
	int getInterestedOps();

	String[] getInterestedTableNames();

	/**
	 * @param paramData the {@link CommonParam} of the insert or update, the {@link SearchParam} of
	 *            the delete
	 */
	void onUpdate(int op, String physicalTableName, Object paramData, int updateCount) throws Exception;
}
