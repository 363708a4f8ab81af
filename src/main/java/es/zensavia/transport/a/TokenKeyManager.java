/*
 * Presents the one key and certificate chain held by a Pkcs11Keystore to a TLS client handshake.
 * Both client-alias methods answer with the store's current alias, and the chain and key are
 * handed out only for that same alias. Both server-alias methods return null.
 */
package es.zensavia.transport.a;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Offers the key and certificate chain that the given key store selected, as a TLS client only.
 */
public class TokenKeyManager implements X509KeyManager {

    private final Pkcs11Keystore keystore;

    public TokenKeyManager(Pkcs11Keystore keystore) {
        this.keystore = keystore;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] { keystore.getAlias() };
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return keystore.getAlias();
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return isOwn(alias) ? keystore.getCertificateChain() : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return isOwn(alias) ? keystore.getPrivateKey() : null;
    }

    /**
     * The store's alias is fetched on every call, so a null alias or any other alias gets null
     * from getCertificateChain and getPrivateKey.
     */
    private boolean isOwn(String alias) {
        return alias != null && alias.equals(keystore.getAlias());
    }
}
