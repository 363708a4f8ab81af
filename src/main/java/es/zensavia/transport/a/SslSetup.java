/*
 * Installs a process-wide TLS setup. install builds an SSLContext, loads a KeyStore from a
 * class-path resource, takes trust managers from a factory initialised with that store, and
 * initialises the context with the caller's key managers. It then passes the context and its
 * SSLSocketFactory to the last wrappers in the sequence. Every step runs through a private wrapper
 * that links a call site on first use by invoking Gt as a bootstrap and caches the site, or the
 * linking error, in one slot of Linkage.cells.
 */
package es.zensavia.transport.a;

import ipe.efl.kq;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslSetup {

    private static final Logger LOG = LoggerFactory.getLogger(SslSetup.class);
    /**
     * Only install reads this flag, so it must be set before install is called to decide whether a
     * new HostnameCheck is passed on.
     */
    public static boolean useHostnameVerifier = true;
    private static boolean initialized = false;
    public static boolean disabled = false;
    /**
     * Null until install reaches its assignment. It stays set even if a later step of that install
     * call fails.
     */
    private static KeyStore keyStore;

    /**
     * The steps run in a fixed order: the store must be loaded before the trust factory is
     * initialised from it, and the context must be initialised before its socket factory is taken.
     * The wrappers rethrow checked exceptions unchanged through Linkage.pass, and those listed in
     * the catch are logged and wrapped. LinkageError and other unchecked failures from linking
     * escape as they are.
     */
    public static void install(KeyManager[] keyManagers) {
        try {
            LOG.debug(d$d.s(""));
            SSLContext ctx = getSslContext(d$d.s(""));
            LOG.debug(d$d.s(""));
            LOG.debug(d$d.s(""));
            KeyStore ks = createKeyStore(defaultKeyStoreType());
            // The stream is the kq wrapper returned by openResource. The password comes from the
            // slot-5 site as Object and is cast to char[], so any other return type fails with
            // ClassCastException.
            loadKeyStore(ks, openResource(SslSetup.class, d$d.s("")), (char[]) toPassword(d$d.s("")));
            // The store is published only after loading returns normally, so getKeyStore never
            // sees a store whose load threw.
            keyStore = ks;
            LOG.debug(d$d.s(""));
            TrustManagerFactory trustMgrFactory = getTrustManagerFactory(defaultTrustAlgorithm());
            initFactory(trustMgrFactory, keyStore);
            TrustManager[] trustManagers = (TrustManager[]) getTrustManagers(trustMgrFactory);
            // A null random argument is passed to the context-init wrapper.
            initContext(ctx, keyManagers, trustManagers, null);
            LOG.debug(d$d.s(""));
            SSLSocketFactory sslSocketFactory = getSocketFactory(ctx);
            setDefaultSocketFactory(sslSocketFactory);
            if (useHostnameVerifier)
                setDefaultHostnameVerifier(new HostnameCheck());
            setDefaultContext(ctx);
            LOG.debug(d$d.s(""));
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | CertificateException | IOException ex) {
            LOG.debug(d$d.s(""));
            // Keeps the original exception as the cause, so callers can see which step failed.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns null until an install call has loaded a store.
     */
    public static KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Takes the raw stream from the slot-15 site and hands it to kq before anyone reads it.
     */
    static InputStream openResource(Class clasz, String resource) throws IOException {
        return new kq(getResourceAsStream(clasz, resource));
    }

    // Decodes the encoded call site with the given key into owner class, member name and descriptor, then links it.
    private static Object Gt(Object lookup, Object keySource, Object methodType, Object encoded) {
        // done is set to 2 at the top of the pass, so any exception caught below leaves the loop
        // instead of retrying. The method then ends in BootstrapMethodError, and only a fully
        // linked handle returns normally.
        int done = 0;
        while (done == 0) {
            MethodHandle handle;
            try {
                done = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];
                // Accepts the key as either char[] or String. The first pass tries a char[] cast;
                // if that throws, keyTried is already 2, and the retry converts the key from a
                // String.
                int keyTried = 0;
                char[] keyChars;
                while (true) {
                    if (keyTried != 0) {
                        keyChars = ((String) keySource).toCharArray();
                        break;
                    }
                    try {
                        keyTried = 2;
                        keyChars = (char[]) keySource;
                    } catch (Exception castError) {
                        continue;
                    }
                    break;
                }
                // Packs the first eight key chars into four ints, with the odd-indexed char in the
                // high 16 bits. For example, chars 0x61 and 0x62 at positions 0 and 1 give key[0]
                // = 0x00620061. A key shorter than eight chars throws here and ends in
                // BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                // Same char[]-then-String fallback as for the key. When encoded is a char[], the
                // decoding below writes into that same array.
                int encodedTried = 0;
                char[] chars;
                while (true) {
                    if (encodedTried != 0) {
                        chars = ((String) encoded).toCharArray();
                        break;
                    }
                    try {
                        encodedTried += 2;
                        chars = (char[]) encoded;
                    } catch (Exception castError) {
                        continue;
                    }
                    break;
                }
                int length = chars.length;
                // The four mixers are never reset between blocks, so each block's output depends
                // on every earlier block. Decoding must therefore run over the whole array from
                // index 0.
                for (int index = 0; index < length; index++) {
                    if (index % 8 == 0) {
                        // Before each block of eight chars, 48 rounds stir mixA to mixD using key
                        // word round % 4 plus the round number. All of this arithmetic wraps on
                        // int overflow.
                        for (int round = 0; round <= 47; round++) {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0, 2, 4 and 6 of a block are XORed with the high 16 bits of mixA
                    // or mixC. Positions 1, 3, 5 and 7 use the low 16 bits of mixB or mixD, which
                    // the (char) cast keeps.
                    switch (index % 8) {
                        case 0: {
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        }
                        case 1: {
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        }
                        case 2: {
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        }
                        case 3: {
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        }
                        case 4: {
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        }
                        case 5: {
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        }
                        case 6: {
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        }
                        case 7: {
                            chars[index] = (char) (mixD ^ chars[index]);
                        }
                    }
                }
                // Decoded layout: chars[1] is the owner name length, and the name starts at index
                // 2. For example, with chars[1] = 5 the owner is chars[2..6] and chars[7] holds
                // the member name length. If that length is 3, the name is chars[8..10] and the
                // method descriptor runs from index 11 to the end.
                Class owner = Class.forName(new String(chars, 2, chars[1]));
                // A first char equal to 184 selects findStatic and any other value selects
                // findVirtual. The descriptor is resolved with this class's loader, and access is
                // checked against the lookup the caller passed in.
                MethodHandle found = chars[0] != 184 ? ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), SslSetup.class.getClassLoader())) : ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), SslSetup.class.getClassLoader()));
                // Adapts the found handle to the requested type, so the wrapper's invokeExact sees
                // exactly the type it declares. An incompatible type throws and ends in
                // BootstrapMethodError.
                handle = found.asType((MethodType) methodType);
            } catch (Exception error) {
                continue;
            }
            // A constant call site never relinks, so this handle serves every later call through
            // the slot.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0 follows the pattern shared by every wrapper below. It reads the cell and, if empty,
     * links through bootstrapHandle and Linkage.bind, then stores the site or the LinkageError
     * with keep. Because bind checked the target against sslContextType, the argument and result
     * cast must keep the types that MethodType names, or invokeExact throws
     * WrongMethodTypeException.
     */
    private static SSLContext getSslContext(Object protocol) throws NoSuchAlgorithmException {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The second and fourth bind arguments become Gt's key and encoded inputs, and the
                // third is the type the site must have.
                linked = Linkage.keep(0, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", sslContextType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                // Stores the failure, so every later call for this slot rethrows the same error
                // without trying to link again.
                linked = Linkage.keep(0, (Object)null, error);
            }
        }

        try {
            // Linkage.pass rethrows whatever the target threw, including checked exceptions such
            // as NoSuchAlgorithmException, without wrapping it.
            return (SSLContext)((CallSite)linked.get()).getTarget().invokeExact(protocol);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves Gt once and caches the handle in slot 1. A reflective failure is turned into the
     * matching LinkageError by Linkage.failure and cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SslSetup.class, "Gt", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match Gt's signature of four Object parameters returning Object, or findStatic in
        // bootstrapHandle fails.
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class, Object.class});
    }

    private static MethodType sslContextType() {
        return MethodType.methodType(SSLContext.class, new Class[]{Object.class});
    }

    /**
     * Slot 2 uses the same linking and invocation pattern as getSslContext, with keyStoreType as
     * the checked type.
     */
    private static KeyStore createKeyStore(Object type) throws KeyStoreException {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (KeyStore)((CallSite)linked.get()).getTarget().invokeExact(type);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType keyStoreType() {
        return MethodType.methodType(KeyStore.class, new Class[]{Object.class});
    }

    /**
     * Slot 3 is linked with noArgStringType. Slot 8 reuses that MethodType but has its own cell
     * and its own call to Gt.
     */
    private static String defaultKeyStoreType() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType noArgStringType() {
        return MethodType.methodType(String.class, new Class[0]);
    }

    /**
     * Slot 4: the target is typed as returning void, so invokeExact is called as a statement with
     * no result, matching loadKeyStoreType.
     */
    private static void loadKeyStore(Object store, Object stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", loadKeyStoreType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(store, stream, password);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType loadKeyStoreType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class, char[].class});
    }

    /**
     * Slot 5 is typed Object to Object, so the caller has to cast the result itself.
     */
    private static Object toPassword(Object source) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, (Object)null, error);
            }
        }

        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(source);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectToObjectType() {
        return MethodType.methodType(Object.class, new Class[]{Object.class});
    }

    /**
     * Slot 6 is typed as (Object, Object) returning void. Any checked exception from the target
     * reaches the caller through Linkage.pass, not only the declared KeyStoreException.
     */
    private static void initFactory(Object factory, Object store) throws KeyStoreException {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToVoidType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(factory, store);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType twoObjectsToVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, Object.class});
    }

    /**
     * Slot 7 returns the factory that install then initialises through slot 6 and queries through
     * slot 10.
     */
    private static TrustManagerFactory getTrustManagerFactory(Object algorithm) throws NoSuchAlgorithmException {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", trustManagerFactoryType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, (Object)null, error);
            }
        }

        try {
            return (TrustManagerFactory)((CallSite)linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType trustManagerFactoryType() {
        return MethodType.methodType(TrustManagerFactory.class, new Class[]{Object.class});
    }

    /**
     * Slot 8 has the same no-argument String shape as slot 3 but its own cached site.
     */
    private static String defaultTrustAlgorithm() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9: KeyManager[] and TrustManager[] are part of initContextType, so the arrays pass
     * through without casts, while context and random travel as Object.
     */
    private static void initContext(Object context, KeyManager[] keyManagers, TrustManager[] trustManagers, Object random) throws KeyManagementException {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", initContextType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(context, keyManagers, trustManagers, random);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType initContextType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class, KeyManager[].class, TrustManager[].class, Object.class});
    }

    /**
     * Slot 10 returns Object, and install casts it to TrustManager[].
     */
    private static Object getTrustManagers(Object factory) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, (Object)null, error);
            }
        }

        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(factory);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11 shares objectToVoidType with slots 13 and 14, but each slot links and caches
     * separately.
     */
    private static void setDefaultSocketFactory(Object factory) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(factory);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType objectToVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Object.class});
    }

    /**
     * Slot 12's result type SSLSocketFactory is fixed by socketFactoryType, so the cast here
     * cannot fail once bind has accepted the site.
     */
    private static SSLSocketFactory getSocketFactory(Object context) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", socketFactoryType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, (Object)null, error);
            }
        }

        try {
            return (SSLSocketFactory)((CallSite)linked.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType socketFactoryType() {
        return MethodType.methodType(SSLSocketFactory.class, new Class[]{Object.class});
    }

    /**
     * Slot 13 is only reached when useHostnameVerifier is true.
     */
    private static void setDefaultHostnameVerifier(Object verifier) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(verifier);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 14 is the last step of install and runs only after every earlier step has succeeded.
     */
    private static void setDefaultContext(Object context) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, (Object)null, error);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(context);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15 is the highest index and fills all 16 cells of Linkage.cells, so a new wrapper would
     * need a larger array.
     */
    private static InputStream getResourceAsStream(Object owner, Object resource) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.bind(bootstrapHandle(), MethodHandles.lookup(), "", streamType(), ""), (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, (Object)null, error);
            }
        }

        try {
            return (InputStream)((CallSite)linked.get()).getTarget().invokeExact(owner, resource);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType streamType() {
        return MethodType.methodType(InputStream.class, new Class[]{Object.class, Object.class});
    }

    // Caches each linked call site, or the error from linking it, per slot.
    private static final class Linkage {
        /**
         * One cell per wrapper slot, indexed 0 to 15. An empty cell means that slot has not been
         * linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);
        /**
         * Only one of value and error is meant to be used: callers of keep pass a null error on
         * success and a null value on failure.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first entry for a cell win when threads race. The re-read
         * hands the loser the winner's entry, so all callers share one result per slot.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Cells are only ever set from null, so once a slot stores an error, this rethrows it on
         * every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with lookup, key, type and encoded, then checks that the result is
         * a CallSite whose target type equals arguments[2]. Errors, including Gt's
         * BootstrapMethodError, pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object bind(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns an existing LinkageError cause as is. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by the exception's class, falling back to
         * IncompatibleClassChangeError. The cause is set to the underlying cause, or to the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to the type parameter is unchecked, so the throwable is rethrown as it is,
         * whether checked or not. The RuntimeException return type only lets callers write throw
         * Linkage.pass(...) so the compiler sees that branch end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
