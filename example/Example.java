import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Plays the monitored application: logs each argument at INFO, then one ERROR with an exception.
public class Example {

    public static void main(String[] args) {
        Logger logger = LogManager.getLogger(Example.class);
        for(String arg : args)
            logger.info(arg);
        logger.error("example failed", new IllegalStateException("example exception"));
    }
}
