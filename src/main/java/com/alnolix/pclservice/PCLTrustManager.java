/*
 * Provides an X509TrustManager whose only trust anchors are the root CA certificates read from a
 * stream at construction, held in an in-memory KeyStore. The constructor filters and stores those
 * certificates, and getAcceptedIssuers() lists them. Both check methods validate a presented chain
 * with the PKIX algorithm against that store, with revocation checking turned off.
 * checkServerTrusted() also limits the accepted key exchange types and first checks that the leaf
 * certificate is currently valid.
 */
package com.alnolix.pclservice;

import com.alnolix.pclutilities.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

class PCLTrustManager implements X509TrustManager {
    static final String TAG = "PCLSERVICELIB_2.21.01";
    /**
     * Filled once in the constructor and only read afterwards.
     */
    private KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

    public PCLTrustManager(InputStream caIn) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, NoSuchProviderException {
        // Loading with null creates an empty store; without this call setCertificateEntry() would
        // throw KeyStoreException because the store is uninitialized.
        trustStore.load(null);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // Reads every certificate in the stream, so one input may carry several root CAs.
        Collection<? extends Certificate> caList = certificateFactory.generateCertificates(caIn);
        for (Certificate ca : caList) {
            try {
                X509Certificate certificate = (X509Certificate)ca;
                // Expired or not-yet-valid certificates throw here; the catch below logs them and
                // leaves them out of the store.
                certificate.checkValidity();
                X500Principal subjectDistinguishedName = certificate.getSubjectX500Principal();
                X500Principal issuerDistinguishedName = certificate.getIssuerX500Principal();
                if(subjectDistinguishedName != null && issuerDistinguishedName != null) {
                    String subjectName = subjectDistinguishedName.getName();
                    String issuerName = issuerDistinguishedName.getName();
                    if (subjectName != null && issuerName != null && !subjectName.isEmpty() && !issuerName.isEmpty())
                    {
                        // The decimal serial number is used as the alias, so a later certificate
                        // with the same serial replaces the earlier entry.
                        String certificateSN = certificate.getSerialNumber().toString();
                        PclLog.d(TAG, "Add to truststore: " + certificateSN);
                        trustStore.setCertificateEntry(certificateSN, certificate);
                    }
                }
            }
            catch (KeyStoreException | CertificateNotYetValidException | CertificateExpiredException e) {
                PclLog.w(TAG, e.getMessage());
            }
        }
        // A constructed instance therefore always holds at least one trust anchor.
        if (trustStore.size() == 0) {
            throw new CertificateException("No valid Root CA found");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        PclLog.d(TAG, "getAcceptedIssuers");
        List<X509Certificate> trustedKeys = new ArrayList<>();
        try {
            // A failure partway through is only logged, and the certificates gathered so far are
            // returned.
            for (Enumeration<String> aliases = trustStore.aliases(); aliases.hasMoreElements(); ) {
                String certName = aliases.nextElement();
                X509Certificate certificate = (X509Certificate) trustStore.getCertificate(certName);
                trustedKeys.add(certificate);
            }
        }
        catch (KeyStoreException | NoSuchElementException e) {
            PclLog.d(TAG, e);
        }
        return trustedKeys.toArray(new X509Certificate[0]);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        PclLog.d(TAG, "checkClientTrusted");
        CertPathValidator certPathValidator = null;
        CertPath certPath = null;
        PKIXParameters params = null;
        try {
            certPathValidator = CertPathValidator.getInstance("PKIX");
            try {
                // Use CertificateFactory to create a CertPath
                // that is suitable as input to a CertPathValidator.
                certPath = CertificateFactory.getInstance("X509").generateCertPath(Arrays.asList(certs));
                // Use a KeyStore to create a PKIXParameters that is suitable
                // as input to a CertPathValidator.
                params = new PKIXParameters(trustStore);
                // Disable revocation checking.
                params.setRevocationEnabled(false);
            }
            catch (KeyStoreException | InvalidAlgorithmParameterException e) {
                PclLog.e(TAG, e);
            }
        }
        catch (NoSuchAlgorithmException e) {
            PclLog.e(TAG, e);
        }
        try {
            // The path is checked in the order given, leaf first, and authType is not used. A
            // validation failure surfaces as a CertificateException that wraps the cause.
            certPathValidator.validate(certPath, params);
        }
        catch (CertPathValidatorException cpve) {
            PclLog.e(TAG, cpve);
            throw new CertificateException(cpve);
        }
        catch (InvalidAlgorithmParameterException iape) {
            PclLog.e(TAG, iape);
            throw new CertificateException(iape);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        PclLog.d(TAG, "checkServerTrusted");
        // Null or empty arguments raise IllegalArgumentException, not CertificateException.
        if (certs == null || certs.length == 0) {
            throw new IllegalArgumentException("Certificate is null or empty");
        }
        if  (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("Authtype is null or empty");
        }
        // Case-insensitive allow-list: "ecdhe_rsa" passes, while "DHE_RSA" is refused before any
        // certificate is examined.
        if ((!authType.equalsIgnoreCase("ECDHE_RSA")) &&
                (!authType.equalsIgnoreCase("ECDHE_ECDSA")) &&
                (!authType.equalsIgnoreCase("RSA")) &&
                (!authType.equalsIgnoreCase("ECDSA"))) {
            throw new CertificateException("Certificate is not trust");
        }
        try {
            X509Certificate cert = certs[0];
            // Checks the leaf against the current time before the path is built; PKIX validation
            // then covers the whole chain.
            cert.checkValidity();
            // Check the chain against the trusted root CAs
            CertPath certPath = CertificateFactory.getInstance("X509").generateCertPath(Arrays.asList(certs));
            PKIXParameters params = new PKIXParameters(trustStore);
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(certPath, params);
        }
        catch (Exception e) {
            // Every failure, including a missing algorithm, collapses into one generic
            // CertificateException, and the specific cause is only logged.
            PclLog.e(TAG, e);
            throw new CertificateException("Certificate is not valid or trusted");
        }
    }
}
