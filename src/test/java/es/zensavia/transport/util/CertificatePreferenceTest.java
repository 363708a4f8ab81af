/*
 * Feeds CertificatePreference four certificates parsed from one bundled PEM resource, plus a null
 * for an alias with no certificate. It then checks the preference order and which alias firstValid
 * picks.
 */
package es.zensavia.transport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertificatePreferenceTest {

    @Test
    void prefersTheLongestValidCertificateAndPassesOverInvalidOnes() throws Exception {
        X509Certificate[] loaded;
        try (InputStream in = getClass().getResourceAsStream("/certificates.pem")) {
            loaded = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
        // valid until 2087, valid until 2191, expired in 2000, valid only from 2190
        X509Certificate shortLived = loaded[0], longLived = loaded[1], expired = loaded[2], future = loaded[3];

        String[] sorted = CertificatePreference.byLongestValidity(new String[] { "short", "none", "long", "expired", "future" },
                new X509Certificate[] { shortLived, null, longLived, expired, future });
        // future comes first because the sort looks only at notAfter, not at whether a certificate
        // is valid yet. The null certificate puts none last.
        assertArrayEquals(new String[] { "future", "long", "short", "expired", "none" }, sorted);

        // Index 0 pairs the alias future with its own certificate, which checkValidity rejects, so
        // the next pair, long, is returned.
        assertEquals("long", CertificatePreference.firstValid(sorted, new X509Certificate[] { future, longLived, shortLived, expired, null }));
        assertEquals("short", CertificatePreference.firstValid(new String[] { "expired", "short" }, new X509Certificate[] { expired, shortLived }));
        assertNull(CertificatePreference.firstValid(new String[] { "future", "expired", "none" }, new X509Certificate[] { future, expired, null }));
    }
}
