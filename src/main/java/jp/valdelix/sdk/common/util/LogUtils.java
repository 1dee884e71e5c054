/*
 * Wraps android.util.Log with level methods that all funnel into log(). log() drops everything
 * outside a debug environment, which isDebugEnvironment decides from ValdelixSettings, and then
 * filters by level. debug() adds a time prefix and builds its tag from logLabel, which reads the
 * current thread's stack at a fixed depth. The stack trace helpers either send each frame through
 * debug() or hand the throwable to Throwable.printStackTrace, again only in a debug environment.
 */
package jp.valdelix.sdk.common.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixSettings;

public class LogUtils {
    /**
     * Only i, w and e have a branch in log(); v and d fall to its default case and return 0.
     */
    protected static enum LogLevel {
        v,
        d,
        i,
        w,
        e
    }

	/**
	 * デバッグログのラベル取得
	 *
	 * @return ラベル文字列
	 */
	public static String logLabel() {
	    // index of the caller's frame in the stack trace
	    return logLabel(5);
	}

	/**
	 * Counts frames from the top of Thread.getStackTrace, so which frame names the caller depends
	 * on how many wrapper calls sit in between. A position past the bottom falls back to the last,
	 * outermost frame, and outside a debug environment the stack is not read at all.
	 */
	public static String logLabel(int entryPosition) {
	    if (!isDebugEnvironment()) { // only on debug.
	        return "";
	    }
	    StackTraceElement callerStack = null;
	    StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	    if (traces.length == 0) {
	        return "";
	    } else if (traces.length <= entryPosition) {
	        callerStack = traces[traces.length - 1];
	    } else {
	        callerStack = traces[entryPosition];
	    }
	    if (callerStack == null) return "";

	    // callerStack から、namespace なしのクラス名を取得
        String className = callerStack.getClassName();
        String methodName = callerStack.getMethodName();

        // Keeps only the simple class name: "jp.valdelix.sdk.Foo" with method "bar" gives
        // "Foo.bar". With no dot, lastIndexOf gives -1 and the whole name is kept; nested classes
        // keep their "$" part.
        return className.substring(className.lastIndexOf(".") + 1) + "." + methodName;
	}

    /***
     * デバッグ出力
     *
     * タグは呼び出し元の (クラス名).(メソッド名)、メッセージは [現在時刻] (message) の形式です。
     *
     * @param str
     */
	public static void debug(String str) {
        // Keep debug() calling logLabel() directly: the fixed depth of 5 counts this call chain,
        // so an extra wrapper in between shifts which frame becomes the tag.
        StringBuilder sb = new StringBuilder("");
	    sb.append("[").append(Utils.getTimeString()).append("] ").append(str);

	    // CHECKSTYLE:OFF
	    d(LogUtils.logLabel(), sb.toString());
	    // CHECKSTYLE:ON
	}

    /**
     * RELEASE always disables output, even when the debug flag is set. DEVELOP and SANDBOX always
     * enable it. Any other environment follows ValdelixSettings.isDebug().
     */
    protected static boolean isDebugEnvironment() {
        if(ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.RELEASE) {
            return false;
        }else if(ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.DEVELOP) {
            return true;
        } else if(ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.SANDBOX) {
            return true;
        }
        // Reached only for environments other than these three, so here the debug flag alone
        // decides.
        return ValdelixSettings.isDebug();
    }

    /**
     * Every level method returns log()'s result: the value android.util.Log returns when the line
     * is written, else 0.
     */
    public static int v(String tag, String msg) {
        return log(LogLevel.v, tag, msg, null);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return log(LogLevel.v, tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        return log(LogLevel.d, tag, msg, null);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return log(LogLevel.d, tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return log(LogLevel.i, tag, msg, null);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return log(LogLevel.i, tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return log(LogLevel.w, tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return log(LogLevel.w, tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return log(LogLevel.e, tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return log(LogLevel.e, tag, msg, tr);
    }

    protected static int log(LogLevel level, String tag, String msg, Throwable tr) {
        int res = 0;
        if (!isDebugEnvironment()) {
            return res;
        }
        // verbose and debug levels are not written out
        switch (level) {
        case i:
            // Having passed isDebugEnvironment, info is skipped only in SANDBOX with the debug
            // flag off. DEVELOP passes the second test, and any other environment got here only
            // because isDebug() was true.
            if (ValdelixSettings.isDebug() || ValdelixSettings.getEnvironment() != ValdelixConsts.Environment.SANDBOX) {
                if (tr == null) {
                    res = Log.i(tag, msg);
                }
                else {
                    res = Log.i(tag, msg, tr);
                }
            }
            break;
        case w:
            // Warnings and errors need nothing beyond the debug-environment check.
            if (tr == null) {
                res = Log.w(tag, msg);
            }
            else {
                res = Log.w(tag, msg, tr);
            }
            break;
        case e:
            if (tr == null) {
                res = Log.e(tag, msg);
            }
            else {
                res = Log.e(tag, msg, tr);
            }
            break;
        default:
            break;
        }
        return res;
    }



    /***
	 * スタックトレースの出力
	 * @param tr
	 */
	 public static
	 void printStackTrace(Throwable tr) {
	    // This overload logs line by line through debug(), while the other two hand the throwable
	    // to printStackTrace on a stream or writer.
	    debugStackTrace(tr);
	 }

	 public static
	 void printStackTrace(Throwable tr, PrintStream ps) {
	     // The null writer takes no branch in the three-argument method, so passing a null stream
	     // here ends in the plain printStackTrace() to System.err.
	     printStackTrace(tr, ps, null);
	 }

	 public static
	 void printStackTrace(Throwable tr, PrintWriter pw) {
	     printStackTrace(tr, null, pw);
	 }

	protected static void debugStackTrace(Throwable tr) {
	    if (!isDebugEnvironment()) {
	        return;
	    }
        // Emits a header "Name: message", then one "   at Class.method(File:line)" line per frame,
        // each through debug() so each gets its own time prefix. A frame with no file name becomes
        // "   at Foo.bar(unknown source)".
        StackTraceElement[] traces = tr.getStackTrace();
        debug(tr.getClass().getName() + ": " + tr.getMessage());
        for (StackTraceElement elem : traces) {
            String className          = elem.getClassName();
            String methodName         = elem.getMethodName();
            String fileName           = elem.getFileName();
            int lineNumber            = elem.getLineNumber();

            StringBuilder stackLog = new StringBuilder("   at ");
            stackLog.append(className);

            if (!TextUtils.isEmpty(methodName)) {
                stackLog.append(".").append(methodName);
            }
            stackLog.append("(");
            // getLineNumber can be negative when the line is unknown, and it is printed as is.
            if (!TextUtils.isEmpty(fileName)) {
                stackLog.append(fileName).append(":").append(lineNumber);
            }
            else {
                stackLog.append("unknown source");
            }
            stackLog.append(")");

            debug(stackLog.toString());
        }
	}

	protected static void printStackTrace(Throwable tr, PrintStream ps, PrintWriter pw) {
        if (!isDebugEnvironment()) {
            return;
        }

        // The stream wins when both are given; with neither, output goes to System.err through
        // Throwable.printStackTrace().
        if (ps != null) {
            tr.printStackTrace(ps);
            return;
        }
        else if (pw != null) {
            tr.printStackTrace(pw);
            return;
        }
        tr.printStackTrace();
        return;
	}

}
