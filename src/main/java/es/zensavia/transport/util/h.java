package es.zensavia.transport.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The token's status: whether it is in error, and the error text.
 */
public class h {

    private static final Logger LOG = LoggerFactory.getLogger(h.class);
    private static final h INSTANCE = new h();

    private boolean error;
    private String errorText;

    public static h a() {
        return INSTANCE;
    }

    public synchronized boolean b() {
        return error;
    }

    public synchronized void a(boolean error) {
        this.error = error;
    }

    public synchronized void a(String errorText) {
        this.errorText = errorText;
    }

    /**
     * Reports the status under the given message.
     */
    public synchronized void b(String message) {
        if (error) {
            LOG.error("{}: {}", message, errorText);
        } else {
            LOG.info(message);
        }
    }
}
