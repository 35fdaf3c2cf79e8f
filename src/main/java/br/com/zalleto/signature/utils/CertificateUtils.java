/*
 * Finds private keys and their certificates, and makes new self-signed PKCS#12 key pairs. Keys can
 * come from the Windows user store, from PKCS#11 tokens loaded through SunPKCS11, or from PKCS#12
 * bytes. initialize registers BouncyCastle and one SunPKCS11 provider per driver library found on
 * disk, caching each in PROVIDERS so later calls add no duplicates. repository calls initialize
 * every time before it opens the stores, and listCertificates, chooseCertificate and find all read
 * entries through it. The helpers thumbprint, commonName and signatureAlgorithm are shared with
 * the DTO and signing code.
 */
package br.com.zalleto.signature.utils;

import br.com.zalleto.signature.utils.DTO.CertificateDTO;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.*;
import java.security.*;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.*;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class CertificateUtils {

    /**
     * PKCS#11 library paths for both Windows and Linux; listDrivers keeps only those present on
     * this machine, so paths for the other system drop out.
     */
    private static final List<String> DRIVERS = Arrays.asList(
            "C:/Windows/System32/eTPKCS11.dll",
            "C:/Windows/System32/aetpkss1.dll",
            "C:/Windows/System32/WDPKCS.dll",
            "/usr/lib/libeTPkcs11.so",
            "/usr/lib/libaetpkss.so",
            "/usr/lib/softhsm/libsofthsm2.so");

    /**
     * Maps a driver path to its loaded provider, in load order; written only inside the
     * synchronized initialize and read by repository for the token key stores.
     */
    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();

    public static List<String> listDrivers() {
        return DRIVERS.stream().filter(driver -> new File(driver).exists()).collect(Collectors.toList());
    }

    public static synchronized List<String> initialize() {
        // Checked first so repeated calls never register a second BouncyCastle instance.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        for (String driver : listDrivers()) {
            // A driver already in the map is skipped, so repeated calls keep one provider per
            // path; a driver that failed earlier is not in the map and is tried again.
            if (!PROVIDERS.containsKey(driver)) {
                try {
                    // configure builds a new provider from an inline config, named by the current
                    // map size so names stay unique, e.g. the second loaded driver gets
                    // "webextension1". If SunPKCS11 is absent, getProvider returns null and the
                    // resulting exception lands in the catch below.
                    Provider provider = Security.getProvider("SunPKCS11")
                            .configure("--name=webextension" + PROVIDERS.size() + "\nlibrary=" + driver);
                    Security.addProvider(provider);
                    PROVIDERS.put(driver, provider);
                } catch (Exception ex) {
                    // o driver que não carrega fica de fora
                }
            }
        }
        // Returns a copy listing the drivers that loaded, which can be fewer than listDrivers
        // found.
        return new ArrayList<>(PROVIDERS.keySet());
    }

    /**
     * Collects every key entry from the Windows-MY store (only on Windows) and from one PKCS11 key
     * store per loaded provider, with the Windows entries first.
     */
    private static List<PrivateKeyEntry> repository(String pin) throws Exception {
        List<KeyStore> stores = new ArrayList<>();
        if (System.getProperty("os.name").startsWith("Windows")) {
            stores.add(KeyStore.getInstance("Windows-MY"));
        }
        initialize();
        for (Provider provider : PROVIDERS.values()) {
            stores.add(KeyStore.getInstance("PKCS11", provider));
        }
        List<PrivateKeyEntry> entries = new ArrayList<>();
        for (KeyStore store : stores) {
            try {
                // A null stream is passed because these stores read from the system or the token
                // itself; the PIN serves as the load password.
                entries.addAll(open(store, null, pin));
            } catch (IOException ex) {
                // With a PIN given, a store that cannot be opened fails the whole lookup; without
                // one, that store is skipped. Exceptions other than IOException always propagate.
                if (pin != null) {
                    throw ex;
                }
                // o token não abre sem o PIN: fica de fora
            }
        }
        return entries;
    }

    /**
     * Loads the store, then keeps only key entries, pairing each key with its chain; the same
     * password unlocks both the store and each key, and an empty store gives an empty list.
     */
    private static List<PrivateKeyEntry> open(KeyStore store, InputStream input, String password) throws Exception {
        char[] secret = password == null ? null : password.toCharArray();
        store.load(input, secret);
        List<PrivateKeyEntry> entries = new ArrayList<>();
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                entries.add(new PrivateKeyEntry((PrivateKey) store.getKey(alias, secret),
                        store.getCertificateChain(alias)));
            }
        }
        return entries;
    }

    /**
     * One DTO per key entry, in repository order.
     */
    public static List<CertificateDTO> listCertificates(String pin) throws Exception {
        List<CertificateDTO> certificates = new ArrayList<>();
        for (PrivateKeyEntry entry : repository(pin)) {
            certificates.add(new CertificateDTO(entry.getCertificate()));
        }
        return certificates;
    }

    /**
     * Labels each entry "subject CN - issuer CN - válido até dd/MM/yyyy" and shows a blocking
     * dialog; two entries with the same label collapse into one option, the later winning.
     */
    public static Certificate chooseCertificate(String pin) throws Exception {
        Map<String, X509Certificate> options = new LinkedHashMap<>();
        for (PrivateKeyEntry entry : repository(pin)) {
            X509Certificate certificate = (X509Certificate) entry.getCertificate();
            options.put(commonName(certificate.getSubjectX500Principal().getName()) + " - "
                    + commonName(certificate.getIssuerX500Principal().getName()) + " - válido até "
                    + new SimpleDateFormat("dd/MM/yyyy").format(certificate.getNotAfter()), certificate);
        }
        if (options.isEmpty()) {
            throw new IllegalStateException("Nenhum certificado encontrado no repositório");
        }
        Object chosen = JOptionPane.showInputDialog(null, "Selecione o certificado", "Certificados",
                JOptionPane.QUESTION_MESSAGE, null, options.keySet().toArray(), null);
        // A cancelled dialog returns null, which becomes an error instead of a null certificate.
        if (chosen == null) {
            throw new IllegalStateException("Nenhum certificado selecionado");
        }
        // Only the certificate is returned; callers that need the key must look it up again, for
        // example through find by thumbprint.
        return options.get(chosen);
    }

    /**
     * A thumbprint takes priority, and then the password acts as the token PIN and the other
     * sources are ignored. Otherwise inline Base64 PKCS#12 wins over a file path, and the password
     * unlocks that file.
     */
    public static PrivateKeyEntry find(String thumbprint, String certificate, String certificatePath, String password)
            throws Exception {
        if (thumbprint != null) {
            for (PrivateKeyEntry entry : repository(password)) {
                // Case-insensitive, so a lowercase hex thumbprint still matches the uppercase form
                // thumbprint returns.
                if (thumbprint.equalsIgnoreCase(thumbprint(entry.getCertificate()))) {
                    return entry;
                }
            }
            throw new IllegalArgumentException("Certificado não encontrado no repositório: " + thumbprint);
        }
        byte[] pkcs12;
        if (certificate != null) {
            pkcs12 = Base64.getDecoder().decode(certificate);
        } else if (certificatePath != null) {
            pkcs12 = Files.readAllBytes(Paths.get(certificatePath));
        } else {
            throw new IllegalArgumentException("Certificado não informado");
        }
        // A missing password is tried as an empty one; when the file holds several keys only the
        // first is returned.
        return open(KeyStore.getInstance("PKCS12"), new ByteArrayInputStream(pkcs12), password != null ? password : "")
                .stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Certificado sem chave privada"));
    }

    /**
     * Defaults are RSA, 2048 bits and one year. The certificate is self-signed, with the same name
     * as subject and issuer. The PKCS#12 file is protected by the password, or by an empty one if
     * none is given.
     */
    public static byte[] generateKeyPair(String algorithm, String size, String rdn, String password,
            String expires, String path) throws Exception {
        if (rdn == null || rdn.trim().isEmpty()) {
            throw new IllegalArgumentException("RDN do certificado não informado");
        }
        algorithm = algorithm != null ? algorithm : "RSA";
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // A non-numeric size throws NumberFormatException, which the caller reports as a failed
        // command.
        generator.initialize(size != null ? Integer.parseInt(size) : 2048);
        KeyPair keyPair = generator.generateKeyPair();
        Calendar validity = Calendar.getInstance();
        // Validity runs from now for whole years, e.g. expires "3" gives a notAfter three years
        // from this moment; the serial number is the current time in milliseconds.
        validity.add(Calendar.YEAR, expires != null ? Integer.parseInt(expires) : 1);
        X500Principal name = new X500Principal(rdn);
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()),
                        new Date(), validity.getTime(), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder(signatureAlgorithm(keyPair.getPrivate()))
                                .build(keyPair.getPrivate())));
        // The CN becomes the key alias and file name; an RDN without CN makes commonName return
        // the whole name.
        String commonName = commonName(certificate.getSubjectX500Principal().getName());
        char[] secret = password == null ? new char[0] : password.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A key store must be loaded, here as an empty one, before setKeyEntry will accept
        // entries.
        store.load(null, null);
        store.setKeyEntry(commonName, keyPair.getPrivate(), secret, new Certificate[] {certificate});
        ByteArrayOutputStream pkcs12 = new ByteArrayOutputStream();
        store.store(pkcs12, secret);
        if (path != null) {
            File file = new File(path);
            // A directory path gets "<CN>.p12" inside it; any other path is used as the file name.
            // The bytes are written and also returned.
            Files.write((file.isDirectory() ? new File(file, commonName + ".p12") : file).toPath(),
                    pkcs12.toByteArray());
        }
        return pkcs12.toByteArray();
    }

    /**
     * Derives the JCA signature name from the key type, e.g. RSA gives SHA256withRSA, EC gives
     * SHA256withECDSA and DSA gives SHA256withDSA.
     */
    public static String signatureAlgorithm(PrivateKey key) {
        return "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
    }

    public static String thumbprint(Certificate certificate) throws GeneralSecurityException {
        // SHA-1 over the DER encoding; %040X pads with zeros because BigInteger drops leading zero
        // bytes, so a digest starting 0x00 still yields 40 uppercase hex digits.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        return String.format("%040X", new BigInteger(1, digest));
    }

    // o CN do nome (RFC 2253), senão o nome inteiro
    public static String commonName(String distinguishedName) {
        // The greedy prefix picks the last CN that follows a comma, and the value keeps escaped
        // commas, e.g. "CN=Ana\, Silva,O=X" gives "Ana\, Silva". Without a match, replaceAll
        // returns the input unchanged.
        return distinguishedName.replaceAll("^(.*,)?CN=((\\\\,|[^,])*).*$", "$2");
    }
}
