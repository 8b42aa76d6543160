package net.norvonor.jlib;

import android.util.Log;

import java.util.regex.Pattern;

/**
 * Logging wrapper.
 */

public class MsgUtils {

    /**
     * Frame 3 is the caller of this method on Android, so these helpers must be called directly
     * from the logging site. Wrapping them shifts the frame.
     */
    public static void d(String msg) {
        String cn = (Thread.currentThread().getStackTrace()[3].getClassName());
        String[] s = cn.split(Pattern.quote("."));
        // Fourth dot segment of the caller's class: net.norvonor.norvonor.AppSettings gives
        // "AppSettings". Anonymous classes give e.g. "AppSettings$1". Names with fewer than four
        // segments throw.
        cn = s[3];
        String cm = (Thread.currentThread().getStackTrace()[3].getMethodName());
        Log.d(cn+":"+cm,msg);
    }

    public static void v(String msg) {
        String cn = (Thread.currentThread().getStackTrace()[3].getClassName());
        String[] s = cn.split(Pattern.quote("."));
        cn = s[3];
        String cm = (Thread.currentThread().getStackTrace()[3].getMethodName());
        Log.v(cn+":"+cm,msg);
    }

    public static void e(String msg) {
        String cn = (Thread.currentThread().getStackTrace()[3].getClassName());
        String[] s = cn.split(Pattern.quote("."));
        cn = s[3];
        String cm = (Thread.currentThread().getStackTrace()[3].getMethodName());
        Log.e(cn+":"+cm,msg);
    }

    public static void w(String msg) {
        String cn = (Thread.currentThread().getStackTrace()[3].getClassName());
        String[] s = cn.split(Pattern.quote("."));
        cn = s[3];
        String cm = (Thread.currentThread().getStackTrace()[3].getMethodName());
        Log.w(cn+":"+cm,msg);
    }

    public static void wtf(String msg) {
        String cn = (Thread.currentThread().getStackTrace()[3].getClassName());
        String[] s = cn.split(Pattern.quote("."));
        cn = s[3];
        String cm = (Thread.currentThread().getStackTrace()[3].getMethodName());
        Log.wtf(cn+":"+cm,msg);
    }

    public static void i(String msg) {
        String cn = (Thread.currentThread().getStackTrace()[3].getClassName());
        String[] s = cn.split(Pattern.quote("."));
        cn = s[3];
        String cm = (Thread.currentThread().getStackTrace()[3].getMethodName());
        Log.i(cn+":"+cm,msg);
    }
}
