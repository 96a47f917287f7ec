/*
 * Callback told when a delete, compress, unpack or copy succeeds on a target.
 */
package com.brasavo.carpark.gui.install;

public interface FileOptionHandler {

	public enum FileOption {

		DELETE, COMPRESS, UNPACK, COPY;

	}

	void onSuccess(FileOption option, String target);
}
