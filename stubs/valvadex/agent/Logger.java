package valvadex.agent;

// Agent stand-in: the agent's own log, printed to standard error.
public class Logger {

    public static void println(String id, Throwable t) {
        System.err.print("[" + id + "] ");
        t.printStackTrace();
    }
}
