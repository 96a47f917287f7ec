/*
 * Manual exercise of the realtime text mode: it reloads the SDK ini file when present, clears card
 * types 1 and 2, then starts one thread per card. Every second each thread connects, sends an
 * incrementing number as GBK text into a 96 by 16 area, and disconnects. The two threads share the
 * indexs and nums arrays and do all SDK work inside synchronized(nums), so they never call the
 * library at the same time. The main thread then sleeps for a very long time to keep the process
 * alive.
 */
package com.brasavo.screen.eq.drive;

import com.sun.jna.Memory;
import com.brasavo.screen.eq.drive.sdk.EQ2008LibraryFactory;
import com.brasavo.screen.eq.drive.sdk.User_FontSet;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class Test6 {

    public static void main(String[] args) throws Exception {
        //设置ini文件
        File file = EQ2008LibraryFactory.getIniFile();
        if (file.exists() && file.isFile()) {
            EQ2008LibraryFactory.getSDKLibrary().User_ReloadIniFile(file.getAbsolutePath());
        }

        // Per-thread counters: thread 0 starts at 0 and thread 1 at 100000, so the two displays
        // show separate number ranges.
        final int[] indexs = new int[]{0, 100000};
        final int[] nums = new int[]{1, 2};
        for (int i = 0; i < nums.length; i++) {
            int num = nums[i];
            boolean a = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeScreenClear(num);
            System.out.println("User_RealtimeScreenClear:" + a);

            // A final copy of the loop index lets the anonymous Runnable capture it; it picks this
            // thread's slot in nums and indexs.
            final int ind = i;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        synchronized (nums) {
                            int num = nums[ind];
                            boolean ax = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeConnect(num);
                            System.out.println("ax:" + ax);
                            if (ax) {
                                // The trailing \0 makes the encoded bytes a NUL-terminated C
                                // string for the native side.
                                String strFont = "宋体\0";
                                byte[] data;
                                try {
                                    data = strFont.getBytes("GBK");
                                } catch (UnsupportedEncodingException e) {
                                    // Falls back to the platform default charset if GBK is
                                    // unavailable.
                                    data = strFont.getBytes();
                                }
                                // The font name is copied into native memory because User_FontSet
                                // holds a Pointer, not a Java string.
                                final Memory mem = new Memory(data.length);
                                mem.write(0, data, 0, data.length);
                                final User_FontSet FontInfo = new User_FontSet();

                                FontInfo.colorFont = 0x00FFFFFF;
                                FontInfo.iAlignStyle = 1;
                                FontInfo.iVAlignerStyle = 1;
                                FontInfo.iFontSize = 5;
                                FontInfo.strFontName = mem;
                                // Read-then-increment happens under the nums lock and only after a
                                // successful connect, so thread 0 sends 0, 1, 2 and thread 1 sends
                                // 100000, 100001.
                                int sequence = indexs[ind];
                                indexs[ind]++;
                                String textStr = sequence + "\0";
                                byte[] textData;
                                try {
                                    textData = textStr.getBytes("GBK");
                                } catch (UnsupportedEncodingException e) {
                                    throw new RuntimeException(e);
                                }
                                final Memory textMem = new Memory(textData.length);
                                textMem.write(0, textData, 0, textData.length);
                                // Draws the text with its origin at (0,0) in a region 96 wide and
                                // 16 high.
                                boolean a = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeSendText(num, 0, 0, 96, 16, textMem, FontInfo);
                                System.out.println("a:" + a);
                                ax = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeDisConnect(num);
                                System.out.println("ax1:" + ax);
                            }
                        }
                        // The sleep is outside the lock, so the other thread can take its turn
                        // during the pause.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            t.start();
        }
        Thread.sleep(100000000000000L);
    }

}
