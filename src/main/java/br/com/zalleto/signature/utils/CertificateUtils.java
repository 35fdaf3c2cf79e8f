package br.com.zalleto.signature.utils;

import br.com.zalleto.signature.utils.DTO.CertificateDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class CertificateUtils {

    // bibliotecas PKCS#11 conhecidas de tokens e smart cards
    private static final List<String> DRIVERS = Arrays.asList(
            "C:/Windows/System32/eTPKCS11.dll",
            "C:/Windows/System32/aetpkss1.dll",
            "C:/Windows/System32/WDPKCS.dll",
            "/usr/lib/libeTPkcs11.so",
            "/usr/lib/libaetpkss.so",
            "/usr/lib/softhsm/libsofthsm2.so");

    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();

    public static List<String> listDrivers() {
        return DRIVERS.stream().filter(driver -> new File(driver).exists()).collect(Collectors.toList());
    }

    public static synchronized List<String> initialize() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        for (String driver : listDrivers()) {
            if (!PROVIDERS.containsKey(driver)) {
                try {
                    Provider provider = Security.getProvider("SunPKCS11")
                            .configure("--name=webextension" + PROVIDERS.size() + "\nlibrary=" + driver);
                    Security.addProvider(provider);
                    PROVIDERS.put(driver, provider);
                } catch (Exception ex) {
                    // o driver que não carrega fica de fora
                }
            }
        }
        return new ArrayList<>(PROVIDERS.keySet());
    }

    // pares repositório e alias de cada certificado; o token só abre com o PIN
    private static List<Entry<KeyStore, String>> repository(String pin) throws GeneralSecurityException, IOException {
        List<KeyStore> stores = new ArrayList<>();
        if (System.getProperty("os.name").startsWith("Windows")) {
            stores.add(KeyStore.getInstance("Windows-MY"));
        }
        initialize();
        for (Provider provider : PROVIDERS.values()) {
            stores.add(KeyStore.getInstance("PKCS11", provider));
        }
        List<Entry<KeyStore, String>> entries = new ArrayList<>();
        for (KeyStore store : stores) {
            try {
                store.load(null, pin == null ? null : pin.toCharArray());
            } catch (IOException ex) {
                if (pin != null) {
                    throw ex;
                }
                continue; // o token não abre sem o PIN: fica de fora
            }
            for (String alias : Collections.list(store.aliases())) {
                if (store.getCertificate(alias) instanceof X509Certificate) {
                    entries.add(new SimpleEntry<>(store, alias));
                }
            }
        }
        return entries;
    }

    public static List<CertificateDTO> listCertificates(String pin) throws GeneralSecurityException, IOException {
        List<CertificateDTO> certificates = new ArrayList<>();
        for (Entry<KeyStore, String> entry : repository(pin)) {
            certificates.add(new CertificateDTO(certificate(entry)));
        }
        return certificates;
    }

    public static X509Certificate chooseCertificate(String pin) throws GeneralSecurityException, IOException {
        Map<String, X509Certificate> options = new LinkedHashMap<>();
        for (Entry<KeyStore, String> entry : repository(pin)) {
            X509Certificate certificate = certificate(entry);
            options.put(commonName(certificate.getSubjectX500Principal().getName()) + " - "
                    + commonName(certificate.getIssuerX500Principal().getName()) + " - válido até "
                    + new SimpleDateFormat("dd/MM/yyyy").format(certificate.getNotAfter()), certificate);
        }
        if (options.isEmpty()) {
            throw new IllegalStateException("Nenhum certificado encontrado no repositório");
        }
        Object chosen = JOptionPane.showInputDialog(null, "Selecione o certificado", "Certificados",
                JOptionPane.QUESTION_MESSAGE, null, options.keySet().toArray(), null);
        if (chosen == null) {
            throw new IllegalStateException("Nenhum certificado selecionado");
        }
        return options.get(chosen);
    }

    // o certificado pelo thumbprint no repositório, senão o do PKCS#12 informado
    public static Entry<KeyStore, String> find(String thumbprint, String certificate, String certificatePath,
            String password) throws GeneralSecurityException, IOException {
        if (thumbprint != null) {
            for (Entry<KeyStore, String> entry : repository(password)) {
                if (thumbprint.equalsIgnoreCase(thumbprint(certificate(entry)))) {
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
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pkcs12), password == null ? new char[0] : password.toCharArray());
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                return new SimpleEntry<>(store, alias);
            }
        }
        throw new IllegalArgumentException("Certificado sem chave privada");
    }

    public static X509Certificate certificate(Entry<KeyStore, String> entry) throws GeneralSecurityException {
        return (X509Certificate) entry.getKey().getCertificate(entry.getValue());
    }

    public static PrivateKeyEntry privateKey(Entry<KeyStore, String> entry, String password)
            throws GeneralSecurityException {
        return new PrivateKeyEntry((PrivateKey) entry.getKey().getKey(entry.getValue(),
                password == null ? new char[0] : password.toCharArray()),
                entry.getKey().getCertificateChain(entry.getValue()));
    }

    public static byte[] generateKeyPair(String algorithm, String size, String rdn, String password,
            String expires, String path) throws Exception {
        if (rdn == null || rdn.trim().isEmpty()) {
            throw new IllegalArgumentException("RDN do certificado não informado");
        }
        algorithm = algorithm != null ? algorithm : "RSA";
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size != null ? Integer.parseInt(size) : 2048);
        KeyPair keyPair = generator.generateKeyPair();
        Date start = new Date();
        Calendar validity = Calendar.getInstance();
        validity.add(Calendar.YEAR, expires != null ? Integer.parseInt(expires) : 1);
        X500Principal name = new X500Principal(rdn);
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()),
                        start, validity.getTime(), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder(signatureAlgorithm(keyPair.getPrivate()))
                                .build(keyPair.getPrivate())));
        String commonName = commonName(certificate.getSubjectX500Principal().getName());
        char[] secret = password == null ? new char[0] : password.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(commonName, keyPair.getPrivate(), secret, new Certificate[] {certificate});
        ByteArrayOutputStream pkcs12 = new ByteArrayOutputStream();
        store.store(pkcs12, secret);
        if (path != null) {
            File file = new File(path);
            Files.write((file.isDirectory() ? new File(file, commonName + ".p12") : file).toPath(),
                    pkcs12.toByteArray());
        }
        return pkcs12.toByteArray();
    }

    public static String signatureAlgorithm(PrivateKey key) {
        return "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
    }

    public static String thumbprint(X509Certificate certificate) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        return String.format("%040X", new BigInteger(1, digest));
    }

    public static String commonName(String distinguishedName) {
        try {
            for (Rdn rdn : new LdapName(distinguishedName).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (Exception ex) {
            // nome fora do padrão: usa o nome inteiro
        }
        return distinguishedName;
    }
}
