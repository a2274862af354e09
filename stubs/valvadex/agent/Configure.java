package valvadex.agent;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

// Agent stand-in: the settings, a properties file named by -Dvalvadex.config (default valvadex.conf).
public class Configure {

    private static final Configure instance = new Configure();

    private volatile Properties props;

    public static Configure getInstance() {
        return instance;
    }

    private Configure() {
        reload();
    }

    // True when the settings changed; a missing file gives none.
    public synchronized boolean reload() {
        Properties p = new Properties();
        try (Reader in = new FileReader(System.getProperty("valvadex.config", "valvadex.conf"))) {
            p.load(in);
        } catch (IOException e) {
        }
        if(p.equals(props)) return false;
        props = p;
        return true;
    }

    public String getValue(String key) {
        return getValue(key, null);
    }

    public String getValue(String key, String def) {
        String v = props.getProperty(key);
        return v == null ? def : v.trim();
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(getValue(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        return Boolean.parseBoolean(getValue(key, String.valueOf(def)));
    }
}
