package valvadex.agent.conf;

import valvadex.agent.Configure;

// Agent stand-in: the log sink's settings, read from Configure under the same names.
public class ConfLogSink {

    public static boolean logsink_enabled;
    public static boolean logsink_limit_content_enabled;
    public static int logsink_limit_content_length;
    public static String logsink_category_log4j;

    static {
        apply();
    }

    public static void apply() {
        Configure conf = Configure.getInstance();
        logsink_enabled = conf.getBoolean("logsink_enabled", false);
        logsink_limit_content_enabled = conf.getBoolean("logsink_limit_content_enabled", true);
        logsink_limit_content_length = conf.getInt("logsink_limit_content_length", 10000);
        logsink_category_log4j = conf.getValue("logsink_category_log4j", "");
    }
}
