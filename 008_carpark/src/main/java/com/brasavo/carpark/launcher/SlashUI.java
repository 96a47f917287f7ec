package com.brasavo.carpark.launcher;

import java.util.concurrent.CountDownLatch;

public interface SlashUI extends ProcessMessageUI {

    /**
     * Shows the slash window using the given look and feel.
     */
    public CountDownLatch showSlashWindow(String laf);
 
    /**
     * The latch is counted down once the user has dismissed the message; main waits on it before
     * exiting.
     */
    public CountDownLatch alert(String message, String title);

    public CountDownLatch disposeWindow();

    public void addProcessCount(int count, String message);

    /**
     * Receives the number of bundles to be started, fragments excluded, for progress display.
     */
    public void setTotalPlugins(int totalPlugins);

    public Object getSlashWindow();

}
