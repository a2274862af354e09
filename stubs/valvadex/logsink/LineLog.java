package valvadex.logsink;

import java.util.Map;
import java.util.TreeMap;

// Agent stand-in: one line log for the log sink.
public class LineLog {

    public long time;
    public String category;
    public String content;
    public final StringMap tags = new StringMap();
    public final StringMap fields = new StringMap();

    public static class StringMap extends TreeMap<String, String> {

        public void putStringMapAll(Map<String, String> map) {
            putAll(map);
        }
    }
}
