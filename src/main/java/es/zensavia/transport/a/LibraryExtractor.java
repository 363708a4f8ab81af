/*
 * Copies bundled native library resources from the class path into subdirectories of a base
 * directory, then puts the chosen native directory on the class loader's search path and may write
 * a provider config file naming the library. On Linux, a symbolic link is also created beside each
 * matching copied file. The constructor fixes the OS facts and the file-name list, and baseDir
 * must be set through its setter before extract runs. Resource URLs are rebuilt with a custom
 * Handler after its package is registered in a system property. configFile resolves the same
 * config location that extract writes.
 */
package es.zensavia.transport.a;

import ipe.efl.Handler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Cleanup;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.val;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryExtractor {
    private static final Logger log = LoggerFactory.getLogger(LibraryExtractor.class);

    /**
     * Static, so the 64-bit replacement made in any constructor persists for every later instance
     * and for the config path built in extract.
     */
    private static String libFileName = e$e.a("");

    /**
     * Holds one name per instance, added by the constructor; each is looked up under every entry
     * of dirs.
     */
    private final List<String> names = new ArrayList<>();
    private static boolean enabled = true;

    @Setter
    private File baseDir = null;

    @Setter
    private String libPath;

    private final String osName;

    /**
     * Each entry becomes both a directory under the extraction directory and a segment of the
     * resource path searched.
     */
    private String[] dirs = {e$e.a(""), e$e.a(""), e$e.a(""), e$e.a("")};

    /**
     * Read once per instance; extract compares it to decide whether the config file is written.
     */
    private final String configMode = System.getProperty(e$e.a(""), e$e.a(""));
    private static boolean loaded = true;
    private final boolean isLinux;
    private String libAbsPath;

    public LibraryExtractor() {
        osName = System.getProperty(e$e.a(""));
        log.debug(e$e.a(""), osName);
        log.debug(e$e.a(""), SystemUtils.OS_NAME);

        log.debug(e$e.a(""), SystemUtils.IS_OS_WINDOWS);

        log.debug(e$e.a(""), SystemUtils.IS_OS_LINUX);

        isLinux = SystemUtils.IS_OS_LINUX;

        // The static name is replaced before it is added to names, so the copied file and the
        // config path agree.
        if (LibraryOptions.is64Bit) {
            libFileName = e$e.a("");
        }
        names.add(libFileName);
    }

    public final void extract() {
        if (baseDir == null) {
            throw new IllegalStateException(d$d.s(""));
        }

        try {
            final File dir = new File(baseDir, d$d.s(""));
            dir.mkdirs();

            for (final String lib : dirs) {
                final File libDir = new File(dir, lib);
                if (!libDir.exists()) libDir.mkdirs();
                if (isLinux) {
                    log.info(d$d.s(""));
                }
                for (final String fileName : names) {
                    final String resPath = d$d.s("") + lib + d$d.s("") + fileName;
                    val url = resourceUrl(LibraryExtractor.class, resPath);
                    // Missing resources are only logged and skipped, so the other directories and
                    // files are still extracted.
                    if (url == null) {
                        log.debug(d$d.s(""), resPath);
                        continue;
                    }
                    File dest = new File(libDir, fileName);
                    log.debug(d$d.s(""), fileName, libDir);
                    // Overwrites any earlier copy at dest, so each run refreshes the extracted
                    // files.
                    FileUtils.copyURLToFile(url, dest);

                    // The link name is the part of the file name before a separator plus a suffix;
                    // the old link is deleted first because createSymbolicLink fails when the link
                    // path exists.
                    if (isLinux && dest.exists() && fileName.startsWith(d$d.s(""))) {
                        val source = dest.toPath();
                        val linkName = StringUtils.substringBefore(fileName, d$d.s("")) + d$d.s("");
                        val link = new File(libDir, linkName).toPath();
                        log.debug(d$d.s("") + link);
                        Files.deleteIfExists(link);
                        Files.createSymbolicLink(link, source);
                    }
                }

            }
            log.debug(d$d.s(""), osName);

            String nativeLibPath;
            // A null osName takes the else branch.
            if (osName != null && !osName.equals(d$d.s(""))) {
                nativeLibPath = d$d.s("");
            } else {
                nativeLibPath = d$d.s("");
            }
            if (SystemUtils.IS_OS_LINUX) {
                nativeLibPath = nativeLibPath + d$d.s("");
            }
            File libDir = new File(dir, nativeLibPath);
            libAbsPath = libDir.getAbsolutePath();
            log.debug(d$d.s(""), libAbsPath);

            if (loaded) {
                addLibraryPath(libAbsPath);
            }

            File config = new File(dir, d$d.s(""));
            log.debug(d$d.s("") + configMode);

            // The config is written when forced by the mode, or when it is missing and the mode allows creating it
            if (d$d.s("").equals(configMode) || !config.exists() && d$d.s("").equals(configMode)) {
                String template = d$d.s("");
                if (!LibraryOptions.keepLibPath) {
                    // On Linux the second assignment overrides the first, pointing at a different
                    // file in the same directory.
                    libPath = getLibPath(new File(libDir, libFileName));
                }
                if (SystemUtils.IS_OS_LINUX && !LibraryOptions.keepLibPath) {
                    libPath = getLibPath(new File(libDir, d$d.s("")));
                }

                // Windows separators become forward slashes before the path goes into the
                // template; a null libPath stays null.
                libPath = StringUtils.replaceChars(libPath, '\\', '/');

                // JAVA_VERSION_INT encodes 1.8 as 180, so Java 8 and later get the wrapped form.
                if (SystemUtils.JAVA_VERSION_INT >= 180) {
                    libPath = d$d.s("") + libPath + d$d.s("");
                }
                final String configText = String.format(template, libPath, enabled);

                log.debug(d$d.s(""), libDir.getAbsolutePath());
                // @Cleanup closes the writer when the block ends, even if the write throws.
                @Cleanup val writer = new FileWriter(config);
                IOUtils.write(configText.getBytes(d$d.s("")), writer, d$d.s(""));
            } else if (d$d.s("").equals(configMode)) {
                log.debug(d$d.s(""));
            }

        } catch (IOException | ReflectiveOperationException e) {
            log.error(d$d.s(""), e);
            // Both checked failure types reach callers as one unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Appends the given directory to the class loader's native library search paths, unless already present.
     * Where the runtime keeps those paths closed, they are left as they are; the provider config names the library
     * by its absolute path.
     */
    private static void addLibraryPath(String pathToAdd) throws ReflectiveOperationException {
        final Field usrPathsField;
        try {
            usrPathsField = ClassLoader.class.getDeclaredField(d$d.s(""));
            usrPathsField.setAccessible(true);
        } catch (NoSuchFieldException | InaccessibleObjectException e) {
            log.warn("Native library search paths not extended on this runtime: {}", e.toString());
            return;
        }
        // The field is static, so get takes null.
        final var paths = (String[]) usrPathsField.get(null);
        if (paths == null) {
            // Not read yet: the loader reads them from java.library.path when it first loads a library
            System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + pathToAdd);
            return;
        }

        // An exact match returns early, so a second extract does not add a duplicate entry.
        for (String path : paths) {
            if (path.equals(pathToAdd)) {
                return;
            }
        }

        // The array grows by one with pathToAdd last, e.g. three entries become four.
        final String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
        newPaths[newPaths.length - 1] = pathToAdd;
        usrPathsField.set(null, newPaths);
    }

    private String getLibPath(File libFile) {

        return libFile.getAbsolutePath();
    }

    /**
     * Must use the same two names as extract; with baseDir null, the result is relative to the
     * working directory.
     */
    public final File configFile() {
        final File dir = new File(baseDir, d$d.s(""));
        return new File(dir, d$d.s(""));
    }

    @SneakyThrows
    static URL resourceUrl(Class thisClass, String resPath) {
        registerHandlerPackage();
        // getResource resolves resPath against this class's package unless it starts with a slash.
        final URL resource = thisClass.getResource(resPath);
        if (resource == null) {
            return null;
        }
        // The resource text is prefixed and reparsed with an explicit Handler, so opening the URL
        // uses that handler rather than the default protocol lookup.
        return new URL(null, d$d.s("") + resource.toString(), new Handler());
    }

    /**
     * Registers the custom URL handler package in the system property, keeping any packages already listed.
     */
    private static void registerHandlerPackage() {
        // Appends only when the package is not already contained, so the repeated calls from
        // resourceUrl leave a single entry.
        if (System.getProperty(d$d.s("")) == null) {
            System.setProperty(d$d.s(""), d$d.s(""));
        } else if (!System.getProperty(d$d.s("")).contains(d$d.s(""))) {
            System.setProperty(d$d.s(""), System.getProperty(d$d.s("")) + d$d.s("") + d$d.s(""));
        }
    }
}
