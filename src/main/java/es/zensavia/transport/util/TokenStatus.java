package es.zensavia.transport.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The token's status: whether it is in error, and the error text.
 */
public class TokenStatus {

    private static final Logger LOG = LoggerFactory.getLogger(TokenStatus.class);
    /**
     * There is one shared instance, and every accessor locks it, so report sees the flag and text
     * as a pair.
     */
    private static final TokenStatus INSTANCE = new TokenStatus();

    private boolean error;
    private String errorText;

    public static TokenStatus getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isError() {
        return error;
    }

    public synchronized void setError(boolean error) {
        this.error = error;
    }

    public synchronized void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * Reports the status under the given message.
     */
    public synchronized void report(String message) {
        // Setting the text alone logs nothing. After setError(false), the old text is kept but not
        // shown.
        if (error) {
            LOG.error("{}: {}", message, errorText);
        } else {
            LOG.info(message);
        }
    }
}
