package net.norvonor.jlib;

import android.util.Log;

import java.util.regex.Pattern;

/**
 * Logging wrapper.
 */

public class MsgUtils {

    /**
     * The logging site: the first frame past these helpers (frame 3 on Android, 2 on a plain JVM),
     * so they must be called directly from it. Wrapping them shifts the frame.
     */
    private static StackTraceElement caller() {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        int i = 0;
        while (!st[i].getClassName().equals(MsgUtils.class.getName())) i++;
        while (st[i].getClassName().equals(MsgUtils.class.getName())) i++;
        return st[i];
    }

    public static void d(String msg) {
        String cn = (caller().getClassName());
        String[] s = cn.split(Pattern.quote("."));
        // Fourth dot segment of the caller's class: net.norvonor.norvonor.AppSettings gives
        // "AppSettings". Anonymous classes give e.g. "AppSettings$1". Names with fewer than four
        // segments throw.
        cn = s[3];
        String cm = (caller().getMethodName());
        Log.d(cn+":"+cm,msg);
    }

    public static void v(String msg) {
        String cn = (caller().getClassName());
        String[] s = cn.split(Pattern.quote("."));
        cn = s[3];
        String cm = (caller().getMethodName());
        Log.v(cn+":"+cm,msg);
    }

    public static void e(String msg) {
        String cn = (caller().getClassName());
        String[] s = cn.split(Pattern.quote("."));
        cn = s[3];
        String cm = (caller().getMethodName());
        Log.e(cn+":"+cm,msg);
    }

    public static void w(String msg) {
        String cn = (caller().getClassName());
        String[] s = cn.split(Pattern.quote("."));
        cn = s[3];
        String cm = (caller().getMethodName());
        Log.w(cn+":"+cm,msg);
    }

    public static void wtf(String msg) {
        String cn = (caller().getClassName());
        String[] s = cn.split(Pattern.quote("."));
        cn = s[3];
        String cm = (caller().getMethodName());
        Log.wtf(cn+":"+cm,msg);
    }

    public static void i(String msg) {
        String cn = (caller().getClassName());
        String[] s = cn.split(Pattern.quote("."));
        cn = s[3];
        String cm = (caller().getMethodName());
        Log.i(cn+":"+cm,msg);
    }
}
