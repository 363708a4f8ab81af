package es.zensavia.transport.a;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asked only when the server certificate's names don't match the host: accepts the host the session was opened to.
 */
public class HostnameCheck implements HostnameVerifier {

    private static final Logger LOG = LoggerFactory.getLogger(HostnameCheck.class);

    @Override
    public boolean verify(String hostname, SSLSession session) {
        LOG.debug("Certificate names don't match host {}, session peer {}", hostname, session.getPeerHost());
        // A null hostname is refused. Otherwise the names must match exactly, case included, and a
        // null peer host refuses too.
        return hostname != null && hostname.equals(session.getPeerHost());
    }
}
