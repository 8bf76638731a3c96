/*
 * Stand-in for IBM's JCE provider, com.ibm.crypto.provider.IBMJCE, which ships only inside IBM's JDK
 * and is served by no registry. It is a java.security.Provider named IBMJCE that offers just the
 * algorithms that miratro asks for under that name, each handed on to the JDK's own provider that
 * implements it (SunRsaSign, SunJCE). It has no crypto code of its own.
 */
package com.ibm.crypto.provider;

import java.security.Provider;
import java.security.Security;

public final class IBMJCE extends Provider {

    public IBMJCE() {
        super("IBMJCE", "1.0", "Stand-in for IBM's JCE provider, handing on to SunRsaSign and SunJCE");
        handOn("SunRsaSign", "KeyPairGenerator", "RSA");
        handOn("SunRsaSign", "KeyFactory", "RSA");
        handOn("SunRsaSign", "Signature", "SHA1withRSA");
        // A plain "RSA" transformation gives PKCS#1 v1.5 padding; "DESede" gives 24-byte keys.
        handOn("SunJCE", "Cipher", "RSA");
        handOn("SunJCE", "Cipher", "DESede");
        handOn("SunJCE", "KeyGenerator", "DESede");
    }

    /** Registers under this provider the class that the named JDK provider serves the algorithm with. */
    private void handOn(String provider, String type, String algorithm) {
        put(type + "." + algorithm, Security.getProvider(provider).getService(type, algorithm).getClassName());
    }
}
