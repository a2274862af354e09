/*
 * Integration tests that drive a running agent through its settings file: each test writes
 * settings, logs through log4j and matches what the sink printed to standard output against a
 * regex. Standard output and error are swapped for in-memory buffers once, before any test, so
 * each check reads only what one logging pass produced. expect first switches to a fresh reset
 * category and waits for it, then writes the settings under test and waits again, so a match
 * cannot come from an older file. await polls because new settings take effect some time after the
 * file is written.
 */
package valvadex.log4j_2_17;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs with the agent jar; the log sink prints to standard output, the appenders write to standard error.
class LogSinkIT {

    /**
     * ON ends with a newline so that further settings can follow on their own lines.
     */
    static final String SENT = "logsink: category=", ON = "logsink_enabled=true\n";
    static final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    /**
     * Makes each reset category distinct (reset1, reset2, ...), so output from an earlier reset
     * can never match a later one.
     */
    static int round;

    @BeforeAll
    static void capture() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    // Rewrites the settings file while the program runs, then logs until the sink prints what matches.
    // A reset to a new category first makes sure that what matches comes from these settings.
    static void expect(String settings, String logger, String msg, Throwable t, String printed) throws Exception {
        String reset = "reset" + ++round;
        // The reset pass logs "x" at INFO on logger "a", the same call most tests make.
        await(ON + "logsink_category_log4j=" + reset, "a", "x", null, SENT + reset + " .*\nx\n\n");
        await(settings, logger, msg, t, printed);
    }

    static void await(String settings, String logger, String msg, Throwable t, String printed) throws Exception {
        // The whole file is replaced, so every settings string that needs the sink on must repeat
        // ON.
        Files.write(Paths.get(System.getProperty("valvadex.config")), settings.getBytes());
        // Each pass clears both buffers, so the match sees only the latest log call; the loop
        // gives up after 15 seconds.
        for(long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            out.reset();
            err.reset();
            // A null throwable logs at INFO, any other at ERROR with that throwable attached.
            LogManager.getLogger(logger).log(t == null ? Level.INFO : Level.ERROR, msg, t);
            // matches() must cover the whole output, so an extra line fails the pass, and ""
            // passes only when nothing was printed.
            if(out.toString().matches(printed)) return;
        }
        fail(settings + "\nsink printed:\n" + out);
    }

    @Test
    void capture_sends_each_line_with_tags_and_fields() throws Exception {
        expect(ON, "a", "hello", null, SENT + "AppLog time=\\d+ tags=\\{appender=a, level=INFO\\} fields=\\{loggerName=a, threadName="
                + Thread.currentThread().getName() + "\\}\nhello\n\n");
        // The appender still writes the plain line, so the sink adds a copy rather than replacing
        // the output.
        assertEquals("hello\n", err.toString());
    }

    @Test
    void exceptions_add_tag_header_and_frames_to_depth() throws Exception {
        Exception e = new IllegalStateException("boom");
        String head = SENT + "AppLog .*tags=\\{appender=a, exception=java.lang.IllegalStateException, level=ERROR\\}.*\nfailed\n";
        String trace = head + "java.lang.IllegalStateException: boom\n";
        // With depth 2 exactly two frame lines follow the exception line; with depth 0 the header
        // alone is followed by the blank line.
        expect(ON + "trace_log4j_stack_depth=2", "a", "failed", e, trace + "\t.+\n\t.+\n\n");
        expect(ON + "trace_log4j_stack_depth=0", "a", "failed", e, head + "\n");
        // With one frame left, only that frame prints under the default depth.
        e.setStackTrace(new StackTraceElement[] { e.getStackTrace()[0] });
        expect(ON, "a", "failed", e, trace + "\t.+\n\n");
    }

    @Test
    void content_limit_truncates() throws Exception {
        String truncated = " \\.\\.\\.\\(truncated\\)\n";
        expect(ON + "trace_log4j_limit_content_length=5", "a", "abcdefgh", null, SENT + "AppLog .*\nabcde" + truncated);
        // The rewrite drops the trace limit, so only the sink limit of 3 applies here.
        expect(ON + "logsink_limit_content_length=3", "a", "abcdefgh", null, SENT + "AppLog .*\nabc" + truncated);
        // With the limit switched off, the length of 3 is ignored and all eight characters are
        // kept.
        expect(ON + "logsink_limit_content_length=3\nlogsink_limit_content_enabled=false", "a", "abcdefgh", null, SENT + "AppLog .*\nabcdefgh\n\n");
    }

    @Test
    void ignore_list_skips_named_appenders() throws Exception {
        // The list has a space after the comma, and "c" must still be recognized.
        String settings = ON + "ignore_log4j_appender_set=b, c";
        expect(settings, "c", "x", null, "");
        expect(settings, "a", "x", null, SENT + "AppLog .*appender=a.*\nx\n\n");
    }

    @Test
    void categories_by_appender_then_unified() throws Exception {
        // a names its own category, b has no colon and is expected under its own name, and c's
        // "#x" is expected to fall back to the unified ALL.
        String settings = ON + "logsink_category_log4j=ALL\nlogsink_log4j_appender_category=a:APP_ERROR,b,c:#x";
        expect(settings, "a", "x", null, SENT + "APP_ERROR .*\nx\n\n");
        expect(settings, "b", "x", null, SENT + "b .*\nx\n\n");
        expect(settings, "c", "x", null, SENT + "ALL .*\nx\n\n");
    }

    @Test
    void switches_turn_sending_off() throws Exception {
        expect("logsink_enabled=false", "a", "x", null, "");
        // The sink is on here, yet this switch alone stops all output.
        expect(ON + "trace_log4j_appender_enabled=false", "a", "x", null, "");
    }
}
