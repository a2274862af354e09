package valvadex.logsink.fw;

import valvadex.logsink.LineLog;

// Agent stand-in: prints each line log to standard output instead of sending it to a collector.
public class LogTracer {

    // The stand-in traces no transactions, so there is no trace tag to add.
    public static void addTraceTag(LineLog lineLog) {
    }

    public static void send(LineLog lineLog) {
        System.out.println("logsink: category=" + lineLog.category + " time=" + lineLog.time + " tags=" + lineLog.tags
                + " fields=" + lineLog.fields + "\n" + lineLog.content);
    }
}
