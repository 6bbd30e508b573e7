// Stand-in for the payment SDK's helpers of its auth page.
package com.alipay.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

/**
 * The url check, the user agent suffix and the signing key of an installed app.
 */
public class i {

    /** An installed app's signatures. */
    public static class a {
        public final Signature[] a;

        a(Signature[] signatures) {
            a = signatures;
        }
    }

    /** Whether url is an http or https address. */
    public static boolean b(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The text added to the auth page's user agent. */
    public static String c(Context context) {
        return " PaySDK (" + context.getPackageName() + ")";
    }

    /** The signatures of the installed app pkg, null when it is not installed. */
    public static a a(Context context, String pkg) {
        try {
            return new a(context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The hex of the first signing certificate's RSA modulus (else of its key), null when none. */
    public static String a(Signature[] signatures) {
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));
            PublicKey key = certificate.getPublicKey();
            if (key instanceof RSAPublicKey) {
                return ((RSAPublicKey) key).getModulus().toString(16);
            }
            return new Signature(key.getEncoded()).toCharsString();
        } catch (Exception e) {
            return null;
        }
    }
}
