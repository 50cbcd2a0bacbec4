package me.jvt.jwksical.facade;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class X509StringParser {

    /**
     * Parses one entry of a JWK's x5c chain: the standard base64 of a DER certificate.
     */
    public X509Certificate parse(String x5c) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(x5c)));
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Not an X.509 certificate: " + x5c, e);
        }
    }
}
