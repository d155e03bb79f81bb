// Stand-in for the Umeng share SDK: its work-queue setting (the stand-in shares on the calling thread).
package com.umeng.socialize.common;

public class QueuedWork {
    public static boolean isUseThreadPool;
}
