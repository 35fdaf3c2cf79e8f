/*
 * Copies an X.509 certificate into plain fields: the SHA-1 thumbprint from CertificateUtils, the
 * RFC 2253 subject and issuer names, the serial number, the validity dates and the Base64 DER
 * encoding.
 */
package br.com.zalleto.signature.utils.DTO;

import br.com.zalleto.signature.utils.CertificateUtils;

import java.security.GeneralSecurityException;
import java.security.cert.*;
import java.util.*;

public class CertificateDTO {

    private String thumbprint;
    private String subjectName;
    private String issuerName;
    private String serialNumber;
    private Date validityStart;
    private Date validityEnd;
    private String content;

    public CertificateDTO(Certificate x509) throws GeneralSecurityException {
        // A certificate that is not X.509 fails here with ClassCastException.
        X509Certificate certificate = (X509Certificate) x509;
        this.thumbprint = CertificateUtils.thumbprint(certificate);
        this.subjectName = certificate.getSubjectX500Principal().getName();
        this.issuerName = certificate.getIssuerX500Principal().getName();
        // The serial number is kept as a decimal string, so large values survive intact.
        this.serialNumber = certificate.getSerialNumber().toString();
        this.validityStart = certificate.getNotBefore();
        this.validityEnd = certificate.getNotAfter();
        // The full DER encoding is carried, so a receiver can rebuild the certificate.
        this.content = Base64.getEncoder().encodeToString(certificate.getEncoded());
    }
}
