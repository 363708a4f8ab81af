package es.zensavia.transport.a;

/**
 * Flags that LibraryExtractor reads.
 */
public class LibraryOptions {

    /** True on a 64-bit JVM, where the 64-bit library file is used. */
    public static boolean is64Bit = "64".equals(System.getProperty("sun.arch.data.model"));

    /** When set, the library path given to LibraryExtractor is kept instead of the extracted file. */
    public static boolean keepLibPath = false;
}
