/*
 * Static logging helpers that write to the platform log under one shared tag and prefix each
 * message with the simple class name and method name of the code that called them. Each level
 * method checks the mode flag or the platform's loggability of the tag, builds the text through
 * getFormattedLog, which reads the call stack to find the caller, sends it to Log, and in most
 * overloads then passes text to a writeLogOnSdCard hook. The tag and the mode flag are static,
 * process-wide state, so setTag and setLoggingMode change the behaviour of every later call.
 */
package kr.sylemex.btreader_common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * This class is the utility class for logging.
 *
 */
public class Logging {

    /**
     * Defaults to true, which makes every level method log whatever Log.isLoggable reports for the
     * tag. After setLoggingMode(false), output depends only on the platform's level setting for
     * sTag. printAppVersion checks this flag alone.
     */
    private static boolean sIsLoggingMode = true;

    /**
     * Tag passed to every Log call and to every Log.isLoggable check. getFormattedTag also puts it
     * in front of its result, and setTag replaces it.
     */
    private static String sTag = "ToneNTalk";

    /**
     * Format log with class, method name
     *
     * @param ste
     * @param prefix
     * @param postfix
     * @return
     */
    private static String getFormattedLog(StackTraceElement ste, String prefix, String postfix) {
        String classPath = getClassNameFrom(ste);
        String method = ste.getMethodName();
        // Example: a frame for method onCreate in class app.ui.MainActivity, with an empty prefix
        // and postfix "> start", gives "MainActivity::onCreate> start".
        return prefix + classPath + "::" + method + postfix;
    }

    /**
     * Extract a class name from StackTraceElement.
     *
     * @param ste
     * @return
     */
    public static String getClassNameFrom(StackTraceElement ste) {
        String name = ste.getClassName();
        // Keeps the text after the last dot. For a name with no dot, lastIndexOf returns -1, so
        // the +1 keeps the whole name. Nested classes keep their $ part, so "app.Outer$Inner"
        // gives "Outer$Inner".
        String simpleName = name.substring(name.lastIndexOf(".") + 1);

        // A simple name of one character or none becomes an empty string, so "app.ui.A" yields ""
        // and the log line starts directly with "::".
        if (1 >= simpleName.length()) {
            simpleName = "";
        }

        return simpleName;
    }

    /**
     * Format a log string.
     *
     * @param log
     * @return
     */
    public static String getFormattedLog(String log) {
        // Frame 0 is this method and frame 1 is whoever called it, so frame 2 is one level further
        // out. When called from a level method such as d(String), that is the application code
        // that called d. Calling this directly from application code reports the caller's caller
        // instead.
        StackTraceElement ste = new Throwable().getStackTrace()[2];

        // The postfix always starts with "> ", so an empty log still gives "Class::method> ".
        return getFormattedLog(ste, "", "> " + log);
    }

    public static String getFormattedTag() {
        // Frame 2 here is the caller of whoever called getFormattedTag. The result is sTag joined
        // straight to "Class::method" with no separator.
        StackTraceElement ste = new Throwable().getStackTrace()[2];
        return getFormattedLog(ste, sTag, "");
    }


    /**
     * Changes only the override flag, not the platform log level for sTag.
     */
    public static void setLoggingMode(boolean isLoggingMode) {
        sIsLoggingMode = isLoggingMode;
    }

    public static boolean getLoggingMode() {
        return sIsLoggingMode;
    }

    /**
     * Emit verbose log message
     */
    public static void v() {
        try {
            // A message is logged when either the platform allows VERBOSE for sTag or the mode
            // flag is on, so with the default flag of true the isLoggable result does not change
            // the outcome. Every level method below uses the same test with its own level.
            if (Log.isLoggable(sTag, Log.VERBOSE) || sIsLoggingMode) {
                Log.v(sTag, getFormattedLog(""));
            }
        } catch (NullPointerException npe) {
            // Only NullPointerException is caught, and it is printed to standard error. Any other
            // runtime exception from formatting or from Log reaches the caller.
            npe.printStackTrace();
        }
    }

    /**
     * Emit verbose log message
     *
     * @param message
     */
    public static void v(String message) {
        try {
            if (Log.isLoggable(sTag, Log.VERBOSE) || sIsLoggingMode) {
                Log.v(sTag, getFormattedLog(message));
                // getFormattedLog runs a second time for the hook. Both calls see the same caller
                // frame because each is made directly from this method.
                writeLogOnSdCard(getFormattedLog(message));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit verbose log message
     *
     * @param message
     * @param exception
     */
    public static void v(String message, Exception exception) {
        try {
            if (Log.isLoggable(sTag, Log.VERBOSE) || sIsLoggingMode) {
                Log.v(sTag, getFormattedLog(message), exception);
                writeLogOnSdCard(message);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit verbose log message
     *
     * @param objects
     */
    public static void v(Object... objects) {
        try {
            // A call with one String argument resolves to v(String), because Java prefers
            // fixed-arity overloads. Calls with other types or more arguments, such as v("a",
            // "b"), arrive here.
            if (Log.isLoggable(sTag, Log.VERBOSE) || sIsLoggingMode) {
                StringBuilder sb = new StringBuilder();
                for (Object object : objects) {
                    // Each element is followed by ", " and null elements print as "null", so v(1,
                    // "a", null) produces "1, a, null, " with a trailing separator. A null array
                    // makes the loop throw NullPointerException, which the catch below swallows.
                    sb.append(object).append(", ");
                }

                Log.v(sTag, getFormattedLog(sb.toString()));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit verbose log message
     *
     * @param prefix
     * @param objects
     */
    public static void pv(String prefix, Object... objects) {
        try {
            if (Log.isLoggable(sTag, Log.VERBOSE) || sIsLoggingMode) {
                StringBuilder sb = new StringBuilder();
                // The prefix is bracketed only when it is non-null and non-empty, so pv("BT", 3)
                // gives "[BT] 3, ".
                if (!TextUtils.isEmpty(prefix)) {
                    sb.append("[").append(prefix).append("] ");
                }

                for (Object object : objects) {
                    sb.append(object).append(", ");
                }

                Log.v(sTag, getFormattedLog(sb.toString()));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit the information log message
     */
    public static void i() {
        try {
            if (Log.isLoggable(sTag, Log.INFO) || sIsLoggingMode) {
                // Each of the no-argument forms v(), i(), w() and d() logs just the caller
                // location and does not call a write hook.
                Log.i(sTag, getFormattedLog(""));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit the information log message
     *
     * @param message
     */
    public static void i(String message) {
        try {
            if (Log.isLoggable(sTag, Log.INFO) || sIsLoggingMode) {
                Log.i(sTag, getFormattedLog(message));
                writeLogOnSdCard(message);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit information log message
     *
     * @param prefix
     * @param message
     */
    public static void i(String prefix, String message) {
        try {
            if (Log.isLoggable(sTag, Log.INFO) || sIsLoggingMode) {
                if (!TextUtils.isEmpty(prefix)) {
                    // Because Java prefers this fixed-arity overload, any call i(a, b) with two
                    // Strings lands here and treats the first String as a prefix. For example,
                    // i("Scan", "done") logs "[Scan] done".
                    message = "[" + prefix + "] " + message;
                }

                Log.i(sTag, getFormattedLog(message));
                writeLogOnSdCard(message);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit information log message
     *
     * @param message
     * @param exception
     */
    public static void i(String message, Exception exception) {
        try {
            if (Log.isLoggable(sTag, Log.INFO) || sIsLoggingMode) {
                Log.i(sTag, getFormattedLog(message), exception);
                // The exception goes both to Log, which appends its stack trace to the entry, and
                // to the two-argument hook.
                writeLogOnSdCard(getFormattedLog(message), exception);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit information log message
     *
     * @param objects
     */
    public static void i(Object... objects) {
        try {
            if (Log.isLoggable(sTag, Log.INFO) || sIsLoggingMode) {
                StringBuilder sb = new StringBuilder();
                for (Object object : objects) {
                    sb.append(object).append(", ");
                }

                Log.i(sTag, getFormattedLog(sb.toString()));
                writeLogOnSdCard(getFormattedLog(sb.toString()));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit information log message
     *
     * @param prefix
     * @param objects
     */
    public static void pi(String prefix, Object... objects) {
        try {
            if (Log.isLoggable(sTag, Log.INFO) || sIsLoggingMode) {
                StringBuilder sb = new StringBuilder();

                if (!TextUtils.isEmpty(prefix)) {
                    sb.append("[").append(prefix).append("] ");
                }

                for (Object object : objects) {
                    sb.append(object).append(", ");
                }

                Log.i(sTag, getFormattedLog(sb.toString()));
                writeLogOnSdCard(getFormattedLog(sb.toString()));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

    }

    /**
     * Emit warning log message
     */
    public static void w() {
        try {
            if (Log.isLoggable(sTag, Log.WARN) || sIsLoggingMode) {
                Log.w(sTag, getFormattedLog(""));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit warning log message
     *
     * @param message
     */
    public static void w(String message) {
        try {
            if (Log.isLoggable(sTag, Log.WARN) || sIsLoggingMode) {
                Log.w(sTag, getFormattedLog(message));
                writeLogOnSdCard(getFormattedLog(message));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit warning log message
     *
     * @param exception
     */
    public static void w(Exception exception) {
        try {
            if (Log.isLoggable(sTag, Log.WARN) || sIsLoggingMode) {
                // Logs the caller location with an empty message plus the exception's stack trace.
                // Nothing is sent to a write hook.
                Log.w(sTag, getFormattedLog(""), exception);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit warning log message
     *
     * @param message
     * @param exception
     */
    public static void w(String message, Exception exception) {
        try {
            if (Log.isLoggable(sTag, Log.WARN) || sIsLoggingMode) {
                Log.w(sTag, getFormattedLog(message), exception);
                writeLogOnSdCard(getFormattedLog(message), exception);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Handles Throwables that are not Exceptions, such as Errors. A call with an Exception
     * argument resolves to w(String, Exception) because that overload is more specific, and the
     * two act the same.
     */
    public static void w(String message, Throwable throwable) {
        try {
            if (Log.isLoggable(sTag, Log.WARN) || sIsLoggingMode) {
                Log.w(sTag, getFormattedLog(message), throwable);
                writeLogOnSdCard(getFormattedLog(message), throwable);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit warning log message
     *
     * @param objects
     */
    public static void w(Object... objects) {
        try {
            if (Log.isLoggable(sTag, Log.WARN) || sIsLoggingMode) {
                StringBuilder sb = new StringBuilder();
                for (Object object : objects) {
                    sb.append(object).append(", ");
                }

                Log.w(sTag, getFormattedLog(sb.toString()));
                writeLogOnSdCard(getFormattedLog(sb.toString()));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit warning log message
     *
     * @param prefix
     * @param objects
     */
    public static void pw(String prefix, Object... objects) {
        try {
            if (Log.isLoggable(sTag, Log.WARN) || sIsLoggingMode) {
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(prefix)) {
                    sb.append("[").append(prefix).append("] ");
                }
                for (Object object : objects) {
                    sb.append(object).append(", ");
                }

                Log.w(sTag, getFormattedLog(sb.toString()));
                writeLogOnSdCard(getFormattedLog(sb.toString()));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit debug log message
     */
    public static void d() {
        try {
            if (Log.isLoggable(sTag, Log.DEBUG) || sIsLoggingMode) {
                Log.d(sTag, getFormattedLog(""));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit debug log message
     *
     * @param message
     */
    public static void d(String message) {
        try {
            if (Log.isLoggable(sTag, Log.DEBUG) || sIsLoggingMode) {
                Log.d(sTag, getFormattedLog(message));
                writeLogOnSdCard(getFormattedLog(message));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit debug log message
     *
     * @param message
     * @param exception
     */
    public static void d(String message, Exception exception) {
        try {
            if (Log.isLoggable(sTag, Log.DEBUG) || sIsLoggingMode) {
                Log.d(sTag, getFormattedLog(message), exception);
                writeLogOnSdCard(getFormattedLog(message), exception);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit debug log message
     *
     * @param prefix
     * @param message
     */
    public static void d(String prefix, String message) {
        try {
            if (Log.isLoggable(sTag, Log.DEBUG) || sIsLoggingMode) {
                if (!TextUtils.isEmpty(prefix)) {
                    // With prefix "Conn" and message "lost", the text becomes "[Conn] lost" before
                    // the caller location is put in front of it.
                    message = "[" + prefix + "] " + message;
                }

                Log.d(sTag, getFormattedLog(message));
                writeLogOnSdCard(getFormattedLog(message));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit debug log message
     *
     * @param objects
     */
    public static void d(Object... objects) {
        try {
            if (Log.isLoggable(sTag, Log.DEBUG) || sIsLoggingMode) {
                StringBuilder sb = new StringBuilder();
                for (Object object : objects) {
                    sb.append(object).append(", ");
                }

                Log.d(sTag, getFormattedLog(sb.toString()));
                writeLogOnSdCard(getFormattedLog(sb.toString()));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit debug log message
     *
     * @param prefix
     * @param objects
     */
    public static void pd(String prefix, Object... objects) {
        try {
            if (Log.isLoggable(sTag, Log.DEBUG) || sIsLoggingMode) {
                StringBuilder sb = new StringBuilder();

                if (!TextUtils.isEmpty(prefix)) {
                    sb.append("[").append(prefix).append("] ");
                }

                for (Object object : objects) {
                    sb.append(object).append(", ");
                }

                Log.d(sTag, getFormattedLog(sb.toString()));
                writeLogOnSdCard(getFormattedLog(sb.toString()));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit error log message
     *
     * @param message
     */
    public static void e(String message) {
        try {
            if (Log.isLoggable(sTag, Log.ERROR) || sIsLoggingMode) {
                Log.e(sTag, getFormattedLog(message));
                writeLogOnSdCard(getFormattedLog(message));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit error log message
     *
     * @param message
     * @param exception
     */
    public static void e(String message, Exception exception) {
        try {
            if (Log.isLoggable(sTag, Log.ERROR) || sIsLoggingMode) {
                Log.e(sTag, getFormattedLog(message), exception);
                writeLogOnSdCard(getFormattedLog(message), exception);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    public static void e(String message, Throwable throwable) {
        try {
            if (Log.isLoggable(sTag, Log.ERROR) || sIsLoggingMode) {
                Log.e(sTag, getFormattedLog(message), throwable);
                writeLogOnSdCard(getFormattedLog(message), throwable);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Emit error log message
     *
     * @param objects
     */
    public static void e(Object... objects) {
        try {
            // There is no separate e() overload, so calling e() with no arguments resolves here
            // with an empty array and logs only "Class::method> ".
            if (Log.isLoggable(sTag, Log.ERROR) || sIsLoggingMode) {
                StringBuilder sb = new StringBuilder();
                for (Object object : objects) {
                    sb.append(object).append(", ");
                }

                Log.e(sTag, getFormattedLog(sb.toString()));
                writeLogOnSdCard(getFormattedLog(sb.toString()));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Print current application version.
     *
     * @param context
     */
    public static void printAppVersion(Context context) {
        // This is gated by the mode flag alone, not by Log.isLoggable. The lines go through v, so
        // the caller frame recorded is printAppVersion itself.
        if (sIsLoggingMode) {
            v("\n*** \n*** Application Version : " + getAppVersion(context) + "\n*** ");

            // Looks the string resource up by name at run time, so this code does not need the
            // resource to exist. getIdentifier returns 0 when it is absent, and the block is then
            // skipped.
            int id = context.getResources().getIdentifier("dependencies_detail", "string", context.getPackageName());
            if (id != 0) {
                String dependenciesString = context.getResources().getString(id);
                // Every space becomes a line break, so a resource value "core ui net" prints one
                // module per line.
                v("\n*** included modules : \n" + dependenciesString.replaceAll(" ", "\n"));
            }
        }
    }

    public static String getAppVersion(Context context) {
        // Stays null when the package manager cannot find this package, and printAppVersion then
        // shows the text "null".
        String version = null;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    /**
     * Hook for writing logs on SD card; currently does nothing.
     *
     * @param log the log message
     */
    public static void writeLogOnSdCard(String log) {
    }

    /**
     * Hook for writing logs on SD card; currently does nothing.
     *
     * @param log       the log message
     * @param exception ignored
     */
    public static void writeLogOnSdCard(String log, Exception exception) {
    }

    /**
     * Hook for writing logs on SD card; currently does nothing.
     *
     * @param log       the log message
     * @param throwable We can ignore the Throwable parameter by this function
     */
    public static void writeLogOnSdCard(String log, Throwable throwable) {
    }

    /**
     * Hook for enabling logging to SD card; currently does nothing.
     */
    public static void enablePersistentLog(boolean _enabled) {
    }

    /**
     * The new tag applies to every later Log call and isLoggable check, and getFormattedTag uses
     * it too.
     */
    public static void setTag(String tag) {
        sTag = tag;
    }

}
