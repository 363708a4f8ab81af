/*
 * Loads a PKCS#11 token as a Java key store and exposes the chosen private key and certificate
 * chain. load reads the configuration file, takes a library path out of it, and can append a slot
 * number read from the native driver. It then configures the SunPKCS11 provider with that text,
 * picks an alias, caches the key, certificate and chain, and hands a TokenKeyManager to install.
 * isValid probes the cached alias and reloads once before reporting through TokenStatus. logout
 * logs out of the provider and clears it, and on Windows also runs a native close through
 * PKCS11JNI. Most library calls go through private static wrappers that link a method handle on
 * first use and cache it by index in Linkage.cells.
 */
package es.zensavia.transport.a;

import es.zensavia.transport.util.CertificatePreference;
import es.zensavia.transport.util.TokenStatus;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.centerinform.transporter.pki.jni.PKCS11JNI;

/**
 * Only check is synchronized; load, logout and the setters read and write the same instance fields
 * without taking that lock.
 */
public class Pkcs11Keystore {
	
    private static final Logger LOG = LoggerFactory.getLogger(Pkcs11Keystore.class);
    
    /**
     * Default configuration file. setStoreFile replaces it, and the change is seen on the next
     * load, since load reads the file once per call.
     */
    private File storeFile = new File(d.s("\uabe6\u20a8\uafd1\u13c9\ua1bf\uce94\u481a\uda6c\ue031\uc739\u6054\ubff0\u507a\ucd8d\u168f\uf2fa\u8174\ude0d\ud405\ud0ad\u5265\ue44b\uc208\u29ff\u1fcc\u1395\uf059\ubc23\ue056\u81f9\u2127\u85e9\u619a\uee37\u09ad\uf34d\u96a2\u52f7\ubd7a\u01f2\ub97f\u62d5\u0270\u7761\u96b1\ua1e8\u971a\ue9ef\u6f85\uacfa\u53f2"));
    /**
     * Created by load; check throws IllegalStateException while it is still null.
     */
    private KeyStore keyStore;
    /**
     * Filled through cell 0 when an instance is constructed; the cast to char[] throws
     * ClassCastException if that call site returns anything else, aborting construction.
     */
    private char[] storePassword = (char[]) toPassword(d.s(""));
    /**
     * Holds the same array reference as storePassword, so the key password equals the store
     * password until setKeyPassword runs; setStorePassword afterwards replaces only storePassword.
     */
    private char[] keyPassword = storePassword;
    /**
     * Null lets load choose by certificate preference. A value from setAlias, or one chosen by an
     * earlier load, is kept as is, so reload reuses the same alias.
     */
    private String alias = null;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    private X509Certificate[] certificateChain;
    /**
     * Set by load and cleared by logout; logout skips logoutProvider while it is null.
     */
    private Provider provider;
    /**
     * When true, load passes its TokenKeyManager to install; it starts as true.
     */
    private boolean installKeyManagers = true;
    /**
     * Set only when load's library pattern matches. readSlotInfo throws while it is null, and
     * closeNative returns early.
     */
    private String library;
    /**
     * Null selects the PKCS11JNI constructors without a slot in readSlotInfo and closeNative;
     * otherwise slot is passed as their first argument.
     */
    private String slot;
    /**
     * Gates both the slot lookup inside load and the native close at the end of logout.
     */
    public static boolean nativeEnabled = true;
    private static boolean initialized = false;
    public static boolean enabled = true;
    
    /**
     * Instances come from getInstance or from the package-private byte constructor.
     */
    private Pkcs11Keystore() {
        
    }

    /**
     * Returns what the call site linked in cell 2 produces for the no-argument type returning
     * Pkcs11Keystore; the first call links it and later calls reuse that link.
     */
    public static Pkcs11Keystore getInstance() {
        return instance();
    }

    /**
     * Loads the PKCS#11 provider and key store and selects the key and certificate to use.
     */
    public final void load() {
        LOG.debug(d.s("\ub5c9\u3f8a\ua77d\u2ecf\ue08b\uacd8\u5988\u7fa2\ubdf2\u6b15\ua57d\ud53d\u5610\ucc61\ua605\uf37c\u53a9\ud3da\uccdc\u3040\u15ff\ua747\ub8ae\uba10\ufc13\u3106\u8fe6\uae29\ucbcf\udb89\u114d\u5510\ud3bb\ucb70\u55cc\u4b2d\uf3ce\ucf98\u9b88\uf616"));
        try {
            // The path only feeds the debug log; the file itself is read on the next step.
            String storeFilePath = filePath(storeFile);
            LOG.debug(d.s("\ubdf5\u363b\u2dca\udd3f\u87c6\ub0d5\u07e0\u72d7\u2c84\u75e9\u0921\u1789\u5fc9\u8f08\u1b60\u23d5\ua57e\ud6d6\u20ac7\u6c87\u6564\ua0d7\u38f1\u3954\u2d46\u0ced\u4789\ub9da\u1aef\u59a7\ufd3b\uf587\u05e1\u5238\ubc15\uf986\uc45e\ueb36\uf330\u7b9a\uf958"),
                    storeFilePath);

            // FileUtils.readFileToString(File) uses the platform default charset. An unreadable
            // file throws IOException, which the catch below wraps in IllegalStateException.
            String rawInformation = FileUtils.readFileToString(storeFile);
            LOG.trace(rawInformation);

            // Group 1 of the first match becomes library.
            Pattern pattern = compilePattern(d.s("\u7647\uff18\ufb86\uc11d\u4389\u9a67\u38cd\u9ba6\u6903\u0930\uf9e1\u23a3\ub966\u112f\u359c\u9d03\ufeae\u1b49\ufef5\u9c36\u3259\ub73a\u1c5b\u4bf2\u99a1\u80f3\ua7f5\u539d\uf648\uf6e7\u3917"));
            Matcher libraryMatcher = matcher(pattern, rawInformation);

            if (matched(libraryMatcher)) {
                library = group(libraryMatcher, 1);
                LOG.debug(d.s("\u2f4f\u6dc7\u5f07\u3ac2\u1571\ua06f\udaf9\u63fd\u9e2c\u2f87"), library);
            } else {
                // Without a match, library keeps its earlier value, which is null on a first load,
                // and the nativeEnabled branch then fails in readSlotInfo.
                LOG.warn(d.s("\u3dd9\u0af2\u3dbd\u8aab\uf574\u3a54\ua032\ud8af\u13ad\ud8cd\u587b\uef65\u8178\u85fa\ub4d4\ud031\ubcd5\u28c5\uaf35\u2710\u102f\uba68\u2f4d\ue332\u4677\u6b90\ub65f\u7b89\udac1\uf851\ua44c\u5d4c\u6127\ucd3d\uee8e\u5164\u6061\u8dbb\u3434\udc17"));
            }
            // readSlotInfo throws IllegalStateException when library is null or the driver fails.
            // That exception leaves load unwrapped, because the catch below only takes
            // GeneralSecurityException and IOException.
            if (nativeEnabled){
                long slotId = readSlotInfo();
                // Negative results are clamped, so a readSlotInfo result of -1 puts slot 0 into
                // the configuration.
                if (slotId < 0)
                    slotId = 0;
                // The new configuration is the file text, then a fixed fragment, then the slot
                // number, built through cells 10, 9 and 8 in that order.
                rawInformation = asString(appendLong(append(new StringBuilder(rawInformation), d.s("\u9760\u9f4f\uc56e\ub793\u270f\u15f7\u334a\u4b71")), slotId));
            }
            
            LOG.debug(d.s("\ue19e\u1f90\u3986\u7d2b\u2ea7\ub48d\ud4e7\u4769\ubb56\u3674\uac89\uf7af\ua11c\ua174\uafdb\udaed"), rawInformation);
            
            // With the "--" prefix, SunPKCS11 treats the rest of the string as inline
            // configuration instead of a file name. configure returns a new provider instance,
            // which is registered through cell 12 and kept for logout.
            Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + rawInformation);
            addProvider(pkcs11Provider);
            provider = pkcs11Provider;

            // The store type and its loading go through cells 13 and 14. loadKeyStore receives the
            // new store, a null second argument and storePassword.
            keyStore = createKeyStore(d.s("\uf73f\u08a5\uf9cc\ue340\u7d54\ud61a\ude40\uebfe"));
            loadKeyStore(keyStore, null, storePassword);

            // Lists aliases in enumeration order.
            List listAliases = listAliases();
            // A preset alias is never overridden. With no aliases and no preset, alias stays null
            // and the lookups below run with null.
            if (alias == null && listAliases.size() > 0) {
                alias = chooseAlias(listAliases);
            }
            LOG.debug(d.s("\ud704\ue4a4\uaaeb\ueb7e\uf2c1\u4fa0\u8dc9\udc72"), alias);

            // Uses keyPassword, not storePassword. The cast throws ClassCastException if the entry
            // holds a key that is not a PrivateKey.
            privateKey = (PrivateKey) getKey(keyStore, alias, keyPassword);
            certificate = (X509Certificate) getCertificate(keyStore, alias);
            
            // A null certificate stops load with IllegalArgumentException, which the catch does
            // not take. By then provider and privateKey already hold their new values.
            if (certificate == null) {
                throw new IllegalArgumentException(d.s(
                        "\u93ec\u97bb\ufc0b\u8f59\u799a\u9d5f\u376a\u0451\uc426\uef7a\ud253\u4871\ubfce\u4612\uead3\uae84\u2a0d\uedd4\ud4f6\ue3fa\u09ea\u46b7\u496b\u4ae4\ud1ed\u596e\u606d\uc017\u7eb8\u6022\u6e51\ub87d\ude64\u9ae8\u947a\u2d9d\u653a\ub0d4\u68f6\u0cf6\u2384\u554b\u05b4\u6f72"));
            }
            // Assigned only after the certificate check, so a failed load can leave the chain from
            // an earlier load in place.
            certificateChain = (X509Certificate[]) getChain(keyStore, alias);
            LOG.debug(d.s("\u4504\u5550\ucbe8\u6dd1\u018f\u2c8c\ud87f\uc937\u48b0\ub241\u7736\u9702\u47c7\u4ad2\u1386\u5dce\uaa37\uc279\uc100\u9b6d\ubfc4\u5364\u64d3\ub27d\u5abe\u2c7f"), certificate);

            // The key manager receives this instance itself.
            KeyManager keyManager = new TokenKeyManager(this);
            if (installKeyManagers) {
                KeyManager[] keyManagers = { keyManager };
                install(keyManagers);
            }
            
            LOG.debug(d.s("\u207c\u754b\uf2d4\u64ce\u2ced\u442a\uf0b7\ud8ba\u5d52\uc8df\u2ede\ubb1c\u4f94\u0290\ua904\u01bf\ud1b2\u88b2\u6e1b\u7018\ucbb3\uc30c\ucb29\u5107\u5a75\ub3b3\uae9e\u627d"));
        } catch (GeneralSecurityException | IOException e) {            
            // Security and I/O failures are rethrown as IllegalStateException with the original
            // exception as cause; reload treats that as a RuntimeException.
            LOG.debug(d.s("\u9e56\ue189\u3ee5\uee0c\u9755\u4ce6\uf23e\u1743\u6da0\u097b\u4484\uaf8c\ub8b0\ua88b\uade0\u91cb\uc37b\ua54d\ue954\u6815\uf94a\uae21"));
            throw new IllegalStateException(e);
        }
    }

	/**
	 * Checks the token with one reload allowed and answers false for token errors. A store that
	 * load never created still makes check throw.
	 */
	public final boolean isValid() {
		return check(true);
	}

	/**
	 * firstTry limits recursion to one level. A failure with firstTry true triggers reload and a
	 * second check with false, and a failure there goes straight to status reporting.
	 * Synchronization keeps two isValid calls from reloading at once.
	 */
	private synchronized boolean check(boolean firstTry) {
		// Precondition that load created the store. This exception is raised before the try, so it
		// reaches the caller instead of becoming false.
		if (keyStore == null) {
			throw new IllegalStateException(e.a("骛\u5baf\u9b84\u3eb0\ud8c2\ucefc\u5fa1\uacb03\u2319\u77eb\u5781\ue071\ubc2d\uccc2"));
		}

		// TokenStatus holds a shared error flag, and status is reported only when that flag
		// changes. Repeated successes or repeated failures therefore report nothing new.
		TokenStatus status = TokenStatus.getInstance();
		String message = statusMessage(e.a("\u0f85\u2a6f\u05a1\ua3fc\uc718\u0523\ud60f\u0019\uf6a9\u9b82\u347a\ud68b\ue229\u617f"),
				e.a("\u26c9\u5ae3\ude6d\uaa02\u7c61\u0bd4\udd77\u4b5a\u7610\u0dc2\u5439\u25c8\ube03\u473a\u24e1"));
		try {
			LOG.debug(e.a("漜豞貐賱脐贝頺걹聡骠赴\ue2a8閦\ud625迿\u0a96"), alias);
			// Reads through cell 20, separate from load's cell 15, though both use the (Object,
			// Object, char[]) to Key type.
			Key key = getKeyToCheck(keyStore, alias, keyPassword);
			// A null key is turned into an exception so it takes the same retry and reporting path
			// as a failed read.
			if (key == null) {
				throw new IllegalStateException(e.a("警妪躌\u0f65葆瘂欞訌\u9a91\u0ba6"));
			}
			// The result is unused; the call runs inside the try, so any exception it raises
			// counts as a failed check.
			key.getAlgorithm();
			// Clears an earlier error and reports recovery; nothing is reported when the status
			// was already fine.
			if (status.isError()) {
				status.setError(false);
				status.report(message);
			}
		} catch (Exception ex) {
			LOG.error(e.a("\u5d77瞳庒\ucb4a鵚\u3af0\u209f\u261f\ud391"), ex);
			// Example: the first read throws, reload returns true, and the nested check reads a
			// key, so check returns true. Recovery is reported there only if the flag was in
			// error.
			if (firstTry && reload()) {
				return check(false);
			}
			// Only the move into error records the exception text and reports it; a later failure
			// keeps the first error's text.
			if (!status.isError()) {
				status.setError(true);
				status.setErrorText(errorText(ex));
				status.report(message);
			}
			return false;
		}
		return true;
	}

	/**
	 * Runs link22 with a fixed argument, then load. Any RuntimeException from either, including
	 * load's IllegalStateException, is logged and becomes false.
	 */
	private boolean reload() {
		try {
			link22(d.s("\u9360\u00e9\u1695\ue2b1\u6a36\u6894\u4896\u649b\ubaf9\u82eb\uc862\u4a9c"));
			load();
			return true;
		} catch (RuntimeException e) {
			LOG.error(d.s("\u3f1d\u7035\u4060\u82c3\u5503\u21e3\u6e93\u83f7\ub411\ubd63\ub88f\u78ee\ubb18\u3c15\u6227\u9291\uba0d\u7242\ua00a\u221a"), e);
			return false;
		}
	}

    public final X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public final PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Stores the caller's array reference as is; it takes effect on the next load.
     */
    public final void setStorePassword(char[] storePassword) {
        this.storePassword = storePassword;
    }

    /**
     * Used by the next load and by every check, which reads the key with it.
     */
    public final void setKeyPassword(char[] keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * Copies the store's alias enumeration into a list; chooseAlias fills its arrays in this
     * order.
     */
    private List listAliases() {
        Enumeration aliases = getAliases(keyStore);
        List aliasList = new ArrayList();
        while(aliases.hasMoreElements()) {
            aliasList.add((String) aliases.nextElement());
        }
        return aliasList;
    }

    public final String getAlias() {
        return alias;
    }

    /**
     * Ranks every alias by its certificate and returns the first one that firstValid accepts.
     */
    private String chooseAlias(List listAliases) {        
        // load only calls this with a non-empty list, so this guard covers other callers.
        if (listAliases.isEmpty()) {
            throw new IllegalStateException(e.a("\ba5\u44f1\ude1e\u8c00\u5043\uc780\uebf2\u76f8\uf553\u4e77"));
        }
        // aliasNames and certificates are parallel arrays: index i of both refers to the same
        // alias.
        X509Certificate[] certificates = new X509Certificate[listAliases.size()];
        String[] aliasNames = new String[listAliases.size()];
        for (int i = 0; i < listAliases.size(); i++) {
            String aliasName = (String) listAliases.get(i);
            aliasNames[i] = aliasName;
            certificates[i] = (X509Certificate) getListedCertificate(keyStore, aliasName);
        }
        // The aliases come back in a new order, so certificates are fetched again below to keep
        // sortedCertificates aligned index by index with sortedAliases.
        String[] sortedAliases = CertificatePreference.byLongestValidity(aliasNames, certificates);
        X509Certificate[] sortedCertificates = new X509Certificate[sortedAliases.length];
        for (int i = 0; i < sortedAliases.length; i++) {
            sortedCertificates[i] = (X509Certificate) getSortedCertificate(keyStore, sortedAliases[i]);
        }
        
        // Null means no alias passed firstValid. The resulting IllegalStateException leaves load
        // without being wrapped.
        String alias = CertificatePreference.firstValid(sortedAliases, sortedCertificates);
        if (alias == null) {
            throw new IllegalStateException(e.a("\u2497\u689c\u2135\u5659\uacf6\u011e\u199a\u9817\u8fd2\u9fd4"));
        }
        return alias;
    }

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    public final void setStoreFile(File storeFile) {
        this.storeFile = storeFile;
    }
    
    public final void setSlot(String slot) {
        this.slot = slot;
    }

    /**
     * The finally block runs the native close even when the logout or link27 step throws.
     */
    public final void logout() {
        try {
            try {
                // The cast throws ClassCastException if provider is not an AuthProvider; a null
                // provider passes the cast and is skipped.
                AuthProvider authProvider = (AuthProvider) provider;
                if (authProvider != null) {
                    logoutProvider(authProvider);
                }
            } catch(LoginException ex) {
                LOG.info(e.a("\u30ca贤玝\u0a88\u9bce毛\uf8cd\u813e\ubc7b"), ex);
            }
            link27(e.a("旷覨\u70dc\ua889\u9d1d\uaf8c"));
            // keyStore and the cached key are left in place, so isValid keeps working on them
            // after logout.
            provider = null;
        } finally {
            // The native close runs only on Windows and only when nativeEnabled is true.
            if (nativeEnabled && SystemUtils.IS_OS_WINDOWS)
                closeNative();
        }
    }
    
    /**
     * Needs library from load. It builds a driver for the library, plus the slot when one is set,
     * and returns readSlot's int, which load clamps to zero or above.
     */
    private int readSlotInfo() {
        LOG.debug(d.s("\u277d\udccf\uee4f\ud80c\u5a8d\ubb48\u9935\u7659\uc5ce\u58bf\uaeac\u9496\u2ffb\uec69\ub2e4\u91e5\ua849\u79ea\uad82\u61c3\u9e7f\udee4\ufb73\ue7f6\u126e\u41b3\udd92\u8bc6\udee0\u6a89\u54c6\uf1aa\ud2c3\uefec"));
        if (library == null)
            throw new IllegalStateException(d.s("\u208a\u26ff\uf365\u189a\u16b3\ubf39\uf27c\u6574\ud364\u0ea6\u5bd0\u843f\u2bed\ub60b\u41fb\udc90\u62c5\ua1d1\uf8e5\uf759\uc6a8\u6595\u7ced\u8c50\ud601\ucb04\uab72\ubcff"));
        try {
            PKCS11JNI driver = null;
            // Without a slot only the library is passed; with one, slot, library and 1L go to the
            // three-argument constructor.
            if (slot == null){
                driver = new PKCS11JNI(library);
            } else {
                driver = new PKCS11JNI(slot, library, 1L);
            }
            return readSlot(driver, d.s("\u26af\u6e56\ua7e9\u037e\ud415\uee64\u5e0f\u9f55\ud543\uf244\u0c6a\u4879\u7449\u97f8\u971a\u65f0\ufc7a\u80cd\ue5a4\u5df4\u1a51\u23c3\u0d41\u46f1\ued46\u291c\u1bfd\ua37d\u500c\ub67a\u44df\uea34\u9228\u8a57"));
            
        } catch (Exception e) {
            // Every failure here, native ones included, becomes IllegalStateException with its
            // cause attached.
            throw new IllegalStateException(d.s("\u04d6\u252e\u8416\u5133\u1ddc\uce09\u8d26\udb2d\u471d\u9cd8\u360b\uf847\u0130\u88b0\u79ab\u089e\u7e1d\u7a83\u21f0\u3c48\u612d\u5d5c\u8797\u8af1\ub060\u62ef\ub140\u409a\ud93a\u9816"), e);
        }
    }

    /**
     * Mirrors readSlotInfo but passes closeFlag 0L and calls closeDriver. Failures are logged and
     * swallowed so that logout completes.
     */
    private void closeNative() {
        LOG.info(d.s("\u39cc\u309b\uf92e\u16b8\u9e91\u662c\u6dcc\ud96f\uce01\u47e8\u740d\ub5ba\ucf25\ub948\udd59\ucd43\u8c6a\u6be2\u91b7\u6e5c\uc468\uafe3\u502f\u5c8c\u1806\ua605"));
        // library is null when load never matched the library pattern, and nothing is closed then.
        if (library == null) {
            LOG.error(d.s("\ue499\u09ea\u7eb0\ud0eb\uaf6c\u5ee3\u6d6b\u2483\u9589\u9e4c\u6f72\u3417\u2514\u0a63\u471c\uf572\ud3c4\ud9d8\u9a75\u722d\ud628\ub5e3\uc630\ufd05\u93f2\u7924\u48d3\uc869\u279c\uf14e\u96a9\u1932"));
            return;
        }
        try {
            LOG.info(d.s("\u90b0\uefdb\u3064\uf408\ua69e\u10d0\u4e39\u5449\ud4f1\u8443\uc79e\u458d\u654a\u0cd1\ue5fa\ua477\ufe17\u7c80\uaea1\ud8af\uf0a1\u7e98\ub7c5\u3dc4\u98ef\uef5d\u4ede\uab52\u4f37\ucb92\ud2c2\u3570"));
            long closeFlag = 0L;            
            PKCS11JNI driver = null;
            if (slot == null){
                driver = new PKCS11JNI(library,closeFlag);
            } else {
                driver = new PKCS11JNI(slot,library,closeFlag);
            }            
            closeDriver(driver);
            LOG.info(d.s("\u7669\u2f15\udc2b\u58fa\u80de\u39a6\u3878\u86e3\u0adc\u840e\u87a1\u9ccc\uf2d5\u147c\uf73e\u1432\ud341\u5513\uf6de\ubeb8\u51a1\uf18b\u913e\u40c0\ub6fe\ue684\ue7d4\u997a"));
            
        } catch (Exception e) {
            LOG.error(d.s("\ub2a0\uf374\uc8a5\u8261\uc408\u8124\u487f\ue196\ubb56\u21f7\u5863\ud776\u6156\uc497\ubcda\u5a63\uf818\uc226\u3ed5\u2673\uff26\u26e0\u9bba\u5168\u08d8\u4679\u309a\uf374\uf3fa\u2ebb"), e);
        }
    }

    /**
     * Delegates to the private constructor; the byte argument is ignored.
     */
    Pkcs11Keystore(byte unused) {
        this();
    }

    // Bootstrap for the encoded call sites: the name argument supplies the key,
    // the data argument decodes to the invoke kind, owner class, member name and descriptor.
    private static Object ZB(Object l, 
            Object o1,
            Object o2,
            Object o3) {
        java.lang.invoke.MethodHandle mh = null;
        // ready becomes true at the top of the body, so the loop body runs once. Any exception is
        // kept in error and turned into BootstrapMethodError after the loop.
        boolean ready = false;
        Throwable error = null;
        while (!ready) {
            try {
                ready = true;
                int t0 = 0;
                int t1 = 0;
                int t2 = 0;
                int t3 = 0;
                // Holds the key as four ints packed from the first eight chars of o1, two chars
                // per int.
                int[] k = new int[4];
                char[] a1;
                // o1 may be a char array or a String; the ClassCastException from the first cast
                // selects the String path.
                try {
                    a1 = (char[]) o1;
                } catch (Exception notChars) {
                    a1 = ((String) o1).toCharArray();
                }
                // The odd-indexed char fills the upper 16 bits and the even one the lower: chars
                // 0x0041 at index 0 and 0x0002 at index 1 give k[0] = 0x00020041.
                k[0] = (a1[1] << 16 | a1[0]);
                k[1] = (a1[3] << 16 | a1[2]);
                k[2] = (a1[5] << 16 | a1[4]);
                k[3] = (a1[7] << 16 | a1[6]);
                char[] a2;
                // A char array in o3 is XORed in place, so the caller's array changes; a String is
                // copied by toCharArray first.
                try {
                    a2 = (char[]) o3;
                } catch (Exception notChars) {
                    a2 = ((String) o3).toCharArray();
                }
                for (int i = 0; i < a2.length; ++i) {
                    // Every eight chars the four accumulators are stirred for 48 more rounds. They
                    // are never reset, so each block continues from the previous state and
                    // position 8 gets a different mask than position 0.
                    if (i % 8 == 0) {
                        for (int j = 0; j <= 47; ++j) {
                            // j % 4 cycles through the four key words and j is added so every
                            // round differs; int arithmetic wraps silently on overflow.
                            t1 += t0 + (t0 << 6 ^ t0 >> 8)
                                    + (k[j % 4] + j);
                            t0 += t1 + (t1 << 6 ^ t1 >> 8)
                                    + (k[j % 4] + j);
                            t3 += t2 + (t2 << 6 ^ t2 >> 8)
                                    + (k[j % 4] + j);
                            t2 += t3 + (t3 << 6 ^ t3 >> 8)
                                    + (k[j % 4] + j);
                        }
                    }
                    // Positions 0 and 4 take the upper half of t0, and 2 and 6 the upper half of
                    // t2. Positions 1, 5, 3 and 7 take the low 16 bits of t1 and t3; the compound
                    // XOR narrows the int to char.
                    switch (i % 8) {
                    case 0:
                        a2[i] ^= t0 >> 16;
                        break;
                    case 1:
                        a2[i] ^= t1;
                        break;
                    case 2:
                        a2[i] ^= t2 >> 16;
                        break;
                    case 3:
                        a2[i] ^= t3;
                        break;
                    case 4:
                        a2[i] ^= t0 >> 16;
                        break;
                    case 5:
                        a2[i] ^= t1;
                        break;
                    case 6:
                        a2[i] ^= t2 >> 16;
                        break;
                    case 7:
                        a2[i] ^= t3;
                        break;
                    }

                }
                // After the XOR, char 0 picks the lookup kind and char 1 is the owner name length
                // n, with the name in chars 2 to n+1. Char n+2 is the member name length m, the
                // name fills n+3 to n+m+2, and the rest is the descriptor. Example: n=5, m=3 puts
                // the name at 8 to 10 and the descriptor from 11 to the end.
                char op = a2[0];
                // Class.forName loads and initializes the owner, while the descriptor's types
                // resolve through this class's loader.
                Class<?> ownerClass = Class.forName(
                        new String(a2, 2, a2[1]));
                // One char value selects findStatic and every other value falls back to
                // findVirtual, whose handle takes the receiver as its first parameter.
                switch (op) {
                case '¸':
                    mh = ((MethodHandles.Lookup) l).findStatic(
                            ownerClass,
                            new String(a2, a2[1] + 3, a2[a2[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(a2, a2[1]
                                            + a2[a2[1] + 2] + 3, a2.length
                                            - (a2[1] + a2[a2[1] + 2] + 3)), 
                                            Pkcs11Keystore.class.getClassLoader()));
                    break;
                default:
                    mh = ((MethodHandles.Lookup) l).findVirtual(
                            ownerClass,
                            new String(a2, a2[1] + 3, a2[a2[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(a2, a2[1]
                                            + a2[a2[1] + 2] + 3, a2.length
                                            - (a2[1] + a2[a2[1] + 2] + 3)), 
                                            Pkcs11Keystore.class.getClassLoader()));
                    break;
                }
                // asType adapts the handle to the requested type o2 so wrappers can call it with
                // invokeExact on Object parameters. An impossible conversion throws
                // WrongMethodTypeException, which the catch above records.
                mh = mh.asType((MethodType) o2);
            } catch (Exception e) {
                error = e;
            }
        }
        if (error != null) {
            throw new BootstrapMethodError();
        }
        // The target of a ConstantCallSite is fixed once linked.
        return new ConstantCallSite(mh);
    }

    /**
     * Wrapper for cell 0, typed (Object) to Object. On first use it links through bootstrapHandle
     * with lookup(), a name, the type and a data argument, then stores the CallSite or the
     * LinkageError in its cell. Later calls reuse that cell.
     */
    private static Object toPassword(Object m0) {
        Linkage c0 = Linkage.cells.get(0);
        if (c0 == null) {
            try {
                // A LinkageError raised while linking is cached too, so every later call rethrows
                // that same error instead of linking again.
                c0 = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(0, null, l0);
            }
        }
        try {
            // invokeExact needs the static types at this call to match the site type exactly,
            // which is why argument and result are typed Object here.
            return (Object) ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            // pass rethrows the original throwable unchanged, checked or not, so the caller's
            // catch clauses see its real type.
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    /**
     * Cell 1 holds the MethodHandle to ZB itself rather than a CallSite; every other cell is
     * linked through it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage c0 = Linkage.cells.get(1);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(1, MethodHandles.lookup().findStatic(Pkcs11Keystore.class, "ZB", bootstrapType()), null);
            } catch (ReflectiveOperationException r0) {
                // Reflective failures are converted to the matching LinkageError so they are
                // cached the same way as linkage errors.
                c0 = Linkage.keep(1, null, Linkage.failure(r0));
            } catch (LinkageError l0) {
                c0 = Linkage.keep(1, null, l0);
            }
        }
        return (MethodHandle) c0.get();
    }

    /**
     * Matches ZB's four Object parameters and Object result, the exact type findStatic looks for.
     */
    private static MethodType bootstrapType() {
        Class<?>[] a0 = {Object.class,Object.class,Object.class,Object.class};
        return MethodType.methodType(Object.class,a0);
    }

    private static MethodType objectToObjectType() {
        Class<?>[] a0 = {Object.class};
        return MethodType.methodType(Object.class,a0);
    }

    /**
     * Same pattern as toPassword, on cell 2 with no arguments.
     */
    private static Pkcs11Keystore instance() {
        Linkage c0 = Linkage.cells.get(2);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", instanceType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(2, null, l0);
            }
        }
        try {
            return (Pkcs11Keystore) ((CallSite) c0.get()).getTarget().invokeExact();
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType instanceType() {
        Class<?>[] a0 = {};
        return MethodType.methodType(Pkcs11Keystore.class,a0);
    }

    /**
     * Cell 3, typed (Object) to String.
     */
    private static String filePath(Object m0) {
        Linkage c0 = Linkage.cells.get(3);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(3, null, l0);
            }
        }
        try {
            return (String) ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType objectToStringType() {
        Class<?>[] a0 = {Object.class};
        return MethodType.methodType(String.class,a0);
    }

    /**
     * Cell 4; the (boolean) cast gives invokeExact the primitive return type that
     * objectToBooleanType declares.
     */
    private static boolean matched(Object m0) {
        Linkage c0 = Linkage.cells.get(4);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(4, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(4, null, l0);
            }
        }
        try {
            return (boolean) ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType objectToBooleanType() {
        Class<?>[] a0 = {Object.class};
        return MethodType.methodType(boolean.class,a0);
    }

    /**
     * Cell 5, typed (Object, Object) to Matcher.
     */
    private static Matcher matcher(Object m0,Object m1) {
        Linkage c0 = Linkage.cells.get(5);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", matcherType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(5, null, l0);
            }
        }
        try {
            return (Matcher) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType matcherType() {
        Class<?>[] a0 = {Object.class,Object.class};
        return MethodType.methodType(Matcher.class,a0);
    }

    /**
     * Cell 6, typed (Object) to Pattern.
     */
    private static Pattern compilePattern(Object m0) {
        Linkage c0 = Linkage.cells.get(6);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(6, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", patternType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(6, null, l0);
            }
        }
        try {
            return (Pattern) ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType patternType() {
        Class<?>[] a0 = {Object.class};
        return MethodType.methodType(Pattern.class,a0);
    }

    /**
     * Cell 7; the int parameter stays primitive in both the call and the site type.
     */
    private static String group(Object m0,int m1) {
        Linkage c0 = Linkage.cells.get(7);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(7, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", groupType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(7, null, l0);
            }
        }
        try {
            return (String) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType groupType() {
        Class<?>[] a0 = {Object.class,int.class};
        return MethodType.methodType(String.class,a0);
    }

    /**
     * Cell 8 shares objectToStringType with cells 3 and 21 but links its own call site.
     */
    private static String asString(Object m0) {
        Linkage c0 = Linkage.cells.get(8);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(8, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(8, null, l0);
            }
        }
        try {
            return (String) ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    /**
     * Cell 9; the long parameter stays primitive so invokeExact matches appendLongType.
     */
    private static StringBuilder appendLong(Object m0,long m1) {
        Linkage c0 = Linkage.cells.get(9);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(9, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", appendLongType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(9, null, l0);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType appendLongType() {
        Class<?>[] a0 = {Object.class,long.class};
        return MethodType.methodType(StringBuilder.class,a0);
    }

    /**
     * Cell 10, typed (Object, Object) to StringBuilder.
     */
    private static StringBuilder append(Object m0,Object m1) {
        Linkage c0 = Linkage.cells.get(10);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(10, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(10, null, l0);
            }
        }
        try {
            return (StringBuilder) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType appendType() {
        Class<?>[] a0 = {Object.class,Object.class};
        return MethodType.methodType(StringBuilder.class,a0);
    }

    /**
     * Cell 11, typed (Object) to Object like cell 0, with its own call site.
     */
    private static Object link11(Object m0) {
        Linkage c0 = Linkage.cells.get(11);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(11, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(11, null, l0);
            }
        }
        try {
            return (Object) ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    /**
     * Cell 12, returning a primitive int.
     */
    private static int addProvider(Object m0) {
        Linkage c0 = Linkage.cells.get(12);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(12, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToIntType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(12, null, l0);
            }
        }
        try {
            return (int) ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType objectToIntType() {
        Class<?>[] a0 = {Object.class};
        return MethodType.methodType(int.class,a0);
    }

    /**
     * The throws clause lets load name GeneralSecurityException in its catch; pass delivers such
     * an exception from the target unchanged.
     */
    private static KeyStore createKeyStore(Object m0) throws GeneralSecurityException {
        Linkage c0 = Linkage.cells.get(13);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(13, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", keyStoreType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(13, null, l0);
            }
        }
        try {
            return (KeyStore) ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType keyStoreType() {
        Class<?>[] a0 = {Object.class};
        return MethodType.methodType(KeyStore.class,a0);
    }

    /**
     * Cell 14; without a cast, invokeExact types the call as returning void, matching
     * loadKeyStoreType.
     */
    private static void loadKeyStore(Object m0,Object m1,char[] m2) {
        Linkage c0 = Linkage.cells.get(14);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(14, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", loadKeyStoreType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(14, null, l0);
            }
        }
        try {
            ((CallSite) c0.get()).getTarget().invokeExact(m0,m1,m2);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType loadKeyStoreType() {
        Class<?>[] a0 = {Object.class,Object.class,char[].class};
        return MethodType.methodType(void.class,a0);
    }

    /**
     * Cell 15, used once per load for the private key.
     */
    private static Key getKey(Object m0,Object m1,char[] m2) {
        Linkage c0 = Linkage.cells.get(15);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(15, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", keyType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(15, null, l0);
            }
        }
        try {
            return (Key) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1,m2);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType keyType() {
        Class<?>[] a0 = {Object.class,Object.class,char[].class};
        return MethodType.methodType(Key.class,a0);
    }

    /**
     * Cell 16, used by load for the selected alias's certificate.
     */
    private static Certificate getCertificate(Object m0,Object m1) {
        Linkage c0 = Linkage.cells.get(16);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(16, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", certificateType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(16, null, l0);
            }
        }
        try {
            return (Certificate) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType certificateType() {
        Class<?>[] a0 = {Object.class,Object.class};
        return MethodType.methodType(Certificate.class,a0);
    }

    /**
     * Cell 17 returns Object; load casts the result to X509Certificate[].
     */
    private static Object getChain(Object m0,Object m1) {
        Linkage c0 = Linkage.cells.get(17);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(17, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToObjectType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(17, null, l0);
            }
        }
        try {
            return (Object) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType twoObjectsToObjectType() {
        Class<?>[] a0 = {Object.class,Object.class};
        return MethodType.methodType(Object.class,a0);
    }

    /**
     * Cell 18, taking the KeyManager array built in load.
     */
    private static void install(KeyManager[] m0) {
        Linkage c0 = Linkage.cells.get(18);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(18, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", installType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(18, null, l0);
            }
        }
        try {
            ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType installType() {
        Class<?>[] a0 = {KeyManager[].class};
        return MethodType.methodType(void.class,a0);
    }

    /**
     * Cell 19, combining two values into the message check reports.
     */
    private static String statusMessage(Object m0,Object m1) {
        Linkage c0 = Linkage.cells.get(19);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(19, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToStringType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(19, null, l0);
            }
        }
        try {
            return (String) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType twoObjectsToStringType() {
        Class<?>[] a0 = {Object.class,Object.class};
        return MethodType.methodType(String.class,a0);
    }

    /**
     * Cell 20, used by every check.
     */
    private static Key getKeyToCheck(Object m0,Object m1,char[] m2) {
        Linkage c0 = Linkage.cells.get(20);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(20, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", keyType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(20, null, l0);
            }
        }
        try {
            return (Key) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1,m2);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    /**
     * Cell 21, producing the error text stored in TokenStatus.
     */
    private static String errorText(Object m0) {
        Linkage c0 = Linkage.cells.get(21);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(21, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToStringType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(21, null, l0);
            }
        }
        try {
            return (String) ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    /**
     * Cell 22, called by reload before load.
     */
    private static void link22(Object m0) {
        Linkage c0 = Linkage.cells.get(22);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(22, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(22, null, l0);
            }
        }
        try {
            ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType objectToVoidType() {
        Class<?>[] a0 = {Object.class};
        return MethodType.methodType(void.class,a0);
    }

    /**
     * Cell 23, returning the raw Enumeration that listAliases copies.
     */
    private static Enumeration getAliases(Object m0) {
        Linkage c0 = Linkage.cells.get(23);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(23, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", enumerationType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(23, null, l0);
            }
        }
        try {
            return (Enumeration) ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType enumerationType() {
        Class<?>[] a0 = {Object.class};
        return MethodType.methodType(Enumeration.class,a0);
    }

    /**
     * Cell 24, for chooseAlias's lookup in enumeration order.
     */
    private static Certificate getListedCertificate(Object m0,Object m1) {
        Linkage c0 = Linkage.cells.get(24);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(24, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", certificateType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(24, null, l0);
            }
        }
        try {
            return (Certificate) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    /**
     * Cell 25, for chooseAlias's second lookup in sorted order.
     */
    private static Certificate getSortedCertificate(Object m0,Object m1) {
        Linkage c0 = Linkage.cells.get(25);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(25, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", certificateType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(25, null, l0);
            }
        }
        try {
            return (Certificate) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    /**
     * Declares LoginException so logout can catch it; pass rethrows it unchanged.
     */
    private static void logoutProvider(Object m0) throws LoginException {
        Linkage c0 = Linkage.cells.get(26);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(26, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(26, null, l0);
            }
        }
        try {
            ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    /**
     * Cell 27, called by logout after the logout attempt.
     */
    private static void link27(Object m0) {
        Linkage c0 = Linkage.cells.get(27);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(27, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(27, null, l0);
            }
        }
        try {
            ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    /**
     * Cell 28; its int result is what readSlotInfo returns.
     */
    private static int readSlot(Object m0,Object m1) {
        Linkage c0 = Linkage.cells.get(28);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(28, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", twoObjectsToIntType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(28, null, l0);
            }
        }
        try {
            return (int) ((CallSite) c0.get()).getTarget().invokeExact(m0,m1);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    private static MethodType twoObjectsToIntType() {
        Class<?>[] a0 = {Object.class,Object.class};
        return MethodType.methodType(int.class,a0);
    }

    /**
     * Cell 29, called by closeNative.
     */
    private static void closeDriver(Object m0) {
        Linkage c0 = Linkage.cells.get(29);
        if (c0 == null) {
            try {
                c0 = Linkage.keep(29, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", objectToVoidType(), ""), null);
            } catch (LinkageError l0) {
                c0 = Linkage.keep(29, null, l0);
            }
        }
        try {
            ((CallSite) c0.get()).getTarget().invokeExact(m0);
        } catch (Throwable t0) {
            throw Linkage.<RuntimeException> pass(t0);
        }
    }

    // Lazily links each call site once and caches the result or the linkage error.
    private static final class Linkage {
        /**
         * One slot per cell index from 0 to 29. A slot stays null until first linked and is never
         * reset, so a failed link lasts for the life of the class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(30);
        final Object value;
        final LinkageError error;

        /**
         * The wrappers store either a value with a null error or a null value with a LinkageError.
         */
        Linkage(Object v,LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet keeps only the first entry stored at i. A thread that loses the race gets
         * the winner's entry from the following get, so every caller shares one call site.
         */
        static Linkage keep(int i,Object v,LinkageError e) {
            cells.compareAndSet(i, null, new Linkage(v,e));
            return cells.get(i);
        }

        /**
         * Rethrows the cached error on every use instead of returning a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The wrappers pass lookup, name, type and data in that order. The result must be a
         * CallSite whose target type equals a[2], the requested type; Errors pass through as they
         * are and anything else is wrapped in BootstrapMethodError.
         */
        static Object callSite(java.lang.invoke.MethodHandle b,Object... a) {
            try {
                Object r = b.invokeWithArguments(a);
                if (!(r instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) r).getTarget().type().equals(a[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle b,Object... a) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and that takes at least
                // two parameters.
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for class a[2] casts the bootstrap's result to that class.
                return java.lang.invoke.MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException t) {
            // A LinkageError cause is returned directly. Otherwise the exception is mapped by
            // type, with later checks overriding earlier ones.
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }
            // Default for reflective exceptions with no closer match, such as
            // ClassNotFoundException.
            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                e = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(t.getMessage());
            }
            // Attaches the inner cause when one exists, else the reflective exception itself.
            e.initCause(t.getCause() == null ? t : t.getCause());
            return e;
        }

        /**
         * The cast to T is erased, so the throwable leaves unchanged without a throws declaration.
         * The RuntimeException return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
