package es.zensavia.transport.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Chooses among the key store's aliases by their certificates.
 */
public class CertificatePreference {

    /**
     * Gives the aliases in order of preference: the certificate that stays valid longest first, aliases without a
     * certificate last.
     */
    public static String[] byLongestValidity(String[] aliases, X509Certificate[] certificates) {
        Integer[] order = new Integer[aliases.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Indexes are sorted, not aliases, so each alias keeps its certificate. The sort is
        // stable, so equal end dates keep their input order. Only the end date counts, so a
        // certificate not yet valid can still come first.
        Arrays.sort(order, Comparator.comparing((Integer i) -> certificates[i] == null ? null : certificates[i].getNotAfter(),
                Comparator.nullsLast(Comparator.reverseOrder())));
        String[] sorted = new String[aliases.length];
        for (int i = 0; i < order.length; i++) {
            sorted[i] = aliases[order[i]];
        }
        return sorted;
    }

    /**
     * Gives the first alias whose certificate is valid now, or null when none is.
     */
    public static String firstValid(String[] aliases, X509Certificate[] certificates) {
        // The certificates must be index-matched to the aliases. The first valid one in array
        // order wins, not the longest.
        for (int i = 0; i < aliases.length; i++) {
            if (certificates[i] == null) {
                continue;
            }
            try {
                certificates[i].checkValidity();
                return aliases[i];
            } catch (CertificateException e) {
                // expired or not valid yet: passed over
            }
        }
        return null;
    }
}
