/*
 * Holds the log4j weaving settings as static fields, loads them from Configure when the class
 * initialises, and reloads them whenever ConfObserver runs the registered callback. Appender names
 * are stored as HashUtil hashes, both in the ignore and trace sets and as keys of the category
 * map, so every lookup hashes the name first. resolveCategory chooses the category a LineLog is
 * filed under.
 */
package valvadex.log4j_2_17;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class WeaveConf {

    public static String weaving_plugin_title ="weaving@log4j-2.17";

    public static int trace_log4j_stack_depth = 50;
    public static int trace_log4j_limit_content_length = 10000;
    public static boolean trace_log4j_console_enabled = true;
    public static boolean trace_log4j_appender_enabled = true;
    public static IntSet trace_log4j_appender_set = new IntSet();
    public static IntSet ignore_log4j_appender_set = new IntSet();
    /**
     * Set to true when the ignore setting is empty; toByteArray then skips the set lookup
     * entirely.
     */
    public static boolean _empty_ignore_log4j_appender_set = false;
    public static boolean _has_trace_log4j_appender_set = false;
    public static boolean _empty_trace_log4j_appender_set = false;

    // Per-appender category, keyed by hash of the appender name. Precedence:
    // logsink_log4j_appender_category[appender] > logsink_category_log4j > "AppLog".
    public static volatile Map<Integer, String> log4j_appender_category = Collections.emptyMap();

    static {
        config();
        // The same config() is registered under the plugin title, so later runs of the observer
        // refresh every field in place.
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure conf = Configure.getInstance();

        trace_log4j_stack_depth = conf.getInt("trace_log4j_stack_depth", 50);
        // Negative depths are clamped to 0, which turns stack output off.
        if(trace_log4j_stack_depth <= 0) trace_log4j_stack_depth = 0;
        trace_log4j_console_enabled = conf.getBoolean("trace_log4j_console_enabled", true);
        trace_log4j_appender_enabled = conf.getBoolean("trace_log4j_appender_enabled", true);
        // Without its own setting, the content limit falls back to the shared log-sink limit.
        trace_log4j_limit_content_length = conf.getInt("trace_log4j_limit_content_length", ConfLogSink.logsink_limit_content_length);

        String ignoreSet = conf.getValue("ignore_log4j_appender_set", "");
        _empty_ignore_log4j_appender_set = StringUtil.isEmpty(ignoreSet);
        // The set is rebuilt only when the setting has text; readers check the flag, not the set,
        // to decide whether to consult it.
        if(_empty_ignore_log4j_appender_set == false)
        	ignore_log4j_appender_set = toHashSet("ignore_log4j_appender_set", conf, ",");

        String traceSet = conf.getValue("trace_log4j_appender_set", "");
        _empty_trace_log4j_appender_set = StringUtil.isEmpty(traceSet);
        if(_empty_trace_log4j_appender_set == false)
        	trace_log4j_appender_set = toHashSet("trace_log4j_appender_set", conf, ",");

        // "appender1:APP_ERROR,appender2:APP_NOTICE" -> hash(appender) -> category
        log4j_appender_category = toCategoryMap("logsink_log4j_appender_category", conf, ",");
    }
    
    private static Map<Integer, String> toCategoryMap(String key, Configure conf, String delim){
        String[] entries = StringUtil.tokenizer(conf.getValue(key), delim);
        if (entries == null || entries.length == 0) {
            return Collections.emptyMap();
        }
        Map<Integer, String> map = new HashMap<Integer, String>();
        for (String entry : entries) {
            // A failing entry is skipped without stopping the rest of the list.
            try {
                String[] kv = StringUtil.divKeyValueTrim(entry, ":");
                String name = kv[0];
                // An entry without a colon uses the name as its category, so "audit" maps the
                // audit appender to the category "audit".
                String category = (kv.length > 1) ? kv[1] : name;
                // Skip blank or commented values.
                if (name.length() == 0 || category.length() == 0 || category.startsWith("#")) {
                    continue;
                }
                map.put(HashUtil.hash(name), category);
            } catch (Exception ignore) { }
        }
        // Wrapped as unmodifiable because every logging thread reads it through the static field.
        return Collections.unmodifiableMap(map);
    }

    public static String resolveCategory(String appenderName) {
        if (appenderName != null) {
            // For example, with "appender1:APP_ERROR" configured, resolveCategory("appender1")
            // returns "APP_ERROR", and any other name falls through to the unified setting or
            // "AppLog".
            String c = log4j_appender_category.get(HashUtil.hash(appenderName));
            if (c != null) return c;
        }
        String unified = ConfLogSink.logsink_category_log4j;
        if (unified != null && unified.length() > 0) return unified;
        return "AppLog";
    }
    
    /**
     * Builds an IntSet of hashed names; a missing value yields an empty set rather than null.
     */
    private static IntSet toHashSet(String key, Configure conf, String delim) {
        IntSet set = new IntSet();
        final String[] names = StringUtil.tokenizer(conf.getValue(key), delim);
        if(names == null) return set;
        
        for (String name : names) {
            try {
                // Names are trimmed before hashing, so " console " and "console" match the same
                // appender.
                name = StringUtil.trimToEmpty(name);
                if (name.length() > 0) {
                    set.put(HashUtil.hash(name));
                }
            } catch (Exception ignore) {
            }
        }
        
        return set;
    }

	

}
