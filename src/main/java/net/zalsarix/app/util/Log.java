/*
 * v, w and e each write to logcat and append "level/tag: msg" to a bounded in-memory deque;
 * showDialogDebug joins that deque with newlines into an alert.
 */
package net.zalsarix.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;

/** Logs through android.util.Log and keeps the recent lines for the debug dialog. */
public class Log {

    private static final int MAX_LINES = 200;
    private static final Deque<String> lines = new ArrayDeque<>();

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        keep("V", tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        keep("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        keep("E", tag, msg);
    }

    /**
     * Synchronized on the class, like showDialogDebug, because logging can come from any thread
     * while the dialog reads the deque.
     */
    private static synchronized void keep(String level, String tag, String msg) {
        lines.addLast(level + "/" + tag + ": " + msg);
        // Only the oldest line is dropped, so the 201st line evicts the first and 200 remain.
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }

    public static synchronized void showDialogDebug(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Debug log")
                .setMessage(TextUtils.join("\n", lines))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
