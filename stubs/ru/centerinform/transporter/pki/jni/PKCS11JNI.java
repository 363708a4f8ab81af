// Stand-in for the native PKCS#11 driver: the real one and its native library can't be had here.
// Only the constructors that Pkcs11Keystore calls; what they are given is kept.
package ru.centerinform.transporter.pki.jni;

public class PKCS11JNI {
    private String slot;
    private String library;
    private long flag;

    public PKCS11JNI(String library) {
        this.library = library;
    }

    public PKCS11JNI(String library, long flag) {
        this.library = library;
        this.flag = flag;
    }

    public PKCS11JNI(String slot, String library, long flag) {
        this.slot = slot;
        this.library = library;
        this.flag = flag;
    }
}
