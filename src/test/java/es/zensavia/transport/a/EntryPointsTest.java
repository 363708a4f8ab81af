/*
 * Pins the failure that each entry point raises on first use: constructing LibraryExtractor throws
 * IllegalArgumentException, and Pkcs11Keystore.getInstance and SslSetup.install throw
 * BootstrapMethodError.
 */
package es.zensavia.transport.a;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.net.ssl.KeyManager;

import org.junit.jupiter.api.Test;

/**
 * Each entry point runs until the first hidden string or call site it needs.
 */
class EntryPointsTest {

    @Test
    void extractorStopsAtItsFirstHiddenPropertyName() {
        assertThrows(IllegalArgumentException.class, LibraryExtractor::new);
    }

    @Test
    void keystoreStopsInItsBootstrapOnHiddenCallSiteData() {
        BootstrapMethodError error = assertThrows(BootstrapMethodError.class, Pkcs11Keystore::getInstance);
        // Checking the method name in the top stack frame ties the error to one bootstrap method,
        // not to any call the factory makes.
        assertEquals("ZB", error.getStackTrace()[0].getMethodName());
    }

    @Test
    void sslSetupStopsInItsBootstrapOnHiddenCallSiteData() {
        BootstrapMethodError error = assertThrows(BootstrapMethodError.class, () -> SslSetup.install(new KeyManager[0]));
        assertEquals("Gt", error.getStackTrace()[0].getMethodName());
    }
}
