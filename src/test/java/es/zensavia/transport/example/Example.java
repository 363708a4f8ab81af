package es.zensavia.transport.example;

import es.zensavia.transport.a.LibraryExtractor;
import es.zensavia.transport.a.Pkcs11Keystore;

import java.io.File;

/**
 * The library as a caller uses it: arguments are the base folder and the token's PIN.
 */
public class Example {

    /**
     * Both arguments are required. A missing one throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        LibraryExtractor extractor = new LibraryExtractor();
        extractor.setBaseDir(new File(args[0]));
        extractor.extract();

        Pkcs11Keystore keystore = Pkcs11Keystore.getInstance();
        // The config file comes from the extraction, so the base folder and extract must come
        // first.
        keystore.setStoreFile(extractor.configFile());
        keystore.setStorePassword(args[1].toCharArray());
        keystore.load();
        System.out.println("alias: " + keystore.getAlias());
        System.out.println("valid: " + keystore.isValid());
        keystore.logout();
    }
}
