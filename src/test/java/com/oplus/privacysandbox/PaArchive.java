/*
 * build turns the public fields into archive bytes: it gathers entries in insertion order, adds
 * properties and IssuerCA for format 8, writes a plain zip, then splices a sign area or
 * certificate block in front of the central directory and patches the end record's offset. cert
 * issues every certificate from the PKCS12 roots loaded on first use, and key pairs are made once
 * per key type and reused by every archive in the JVM. compile and the hash helpers serve the
 * tests directly, and compile caches its output per source directory.
 */
package com.oplus.privacysandbox;

import static org.junit.Assert.assertEquals;

import com.oplus.privacysandbox.zip.SignatureAlgorithm;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Test helper: builds a PA archive in the layout PaZipParser reads and signs it for one caller
 * ("name:finger" in the certificate's OU) with test keys chained to the project's own roots
 * (src/test/resources/roots.p12, whose certificates are res/raw/*_root_cert.pem).
 * Format 8: entries, properties (SHA-256 of every other entry), IssuerCA (issued by {@link #root}:
 * CN = SHA-256 of the signing certificate, O = SHA-256 of properties), then before the central
 * directory the sign area [sig length, algorithm code, signature of the archive digest, cert
 * length, 0, signing certificate] and its trailer [size, magic]. Format 7: a certificate block
 * [magic, length, certificate issued by old_root, O = SHA-256 of the archive] before the central
 * directory.
 */
public final class PaArchive {
    /**
     * The defaults build an archive that the install path accepts; tests change one field at a
     * time to provoke one failure.
     */
    public String paId = "pa.demo", category = "pay", permissionJson;
    public long versionCode = 1;
    /** Without libs/arm64-v8a/libentry.so the zip type is 2 (not a PA); without Manifest.xml -1. */
    public boolean lib = true, manifest = true;
    public int format = 8;
    /** The root that issues IssuerCA (format 8): product_root or debug_root. */
    public String root = "product_root";
    /** SignatureAlgorithm code of the sign area. */
    public int algorithm = 0x0101;
    /** More entries, e.g. class files of a PA's host-side Impl and of its in-VM service. */
    public final Map<String, byte[]> extra = new LinkedHashMap<>();

    /**
     * Loaded from /roots.p12 on the first cert call and kept for the rest of the JVM's life.
     */
    private static KeyStore roots;
    /**
     * Keyed by "EC" or "RSA", as chosen in build.
     */
    private static final Map<String, KeyPair> LEAVES = new LinkedHashMap<>();
    /**
     * compile's results by source directory.
     */
    private static final Map<String, Map<String, byte[]>> COMPILED = new HashMap<>();

    public byte[] build(String callerName, String callerFinger) throws Exception {
        // Insertion order fixes both the order of lines in properties and the order of entries in
        // the zip.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (manifest) {
            entries.put("Manifest.xml", ("<manifest><application version=\"1\"><paId>" + paId
                    + "</paId><category>" + category + "</category><versionName>1.0"
                    + "</versionName><versionCode>" + versionCode + "</versionCode><compileSdkVersionMin>30"
                    + "</compileSdkVersionMin><compileSdkVersionMax>35</compileSdkVersionMax></application></manifest>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (lib) {
            entries.put("libs/arm64-v8a/libentry.so", ("ELF " + paId).getBytes(StandardCharsets.UTF_8));
        }
        if (permissionJson != null) {
            entries.put("permission.json", permissionJson.getBytes(StandardCharsets.UTF_8));
        }
        // extra comes last: a new name is appended, and a name already present keeps its place but
        // takes extra's bytes.
        entries.putAll(extra);
        SignatureAlgorithm alg = SignatureAlgorithm.fromCode((short) algorithm);
        // Algorithm names containing ECDSA sign with the cached EC key, all others with the cached
        // RSA key.
        KeyPair leaf = LEAVES.computeIfAbsent(alg.getAlgorithmName().contains("ECDSA") ? "EC" : "RSA", PaArchive::keys);
        String ou = ",OU=" + callerName + ":" + callerFinger;
        // The signing certificate is always issued by product_root; the root field only affects
        // IssuerCA.
        byte[] signer = cert("CN=PA signer", "product_root", leaf.getPublic());
        if (format == 8) {
            StringBuilder props = new StringBuilder();
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                // One line name=hex per entry gathered so far, so properties and IssuerCA
                // themselves are never listed.
                props.append(e.getKey()).append('=').append(hex(sha256(e.getValue()))).append('\n');
            }
            byte[] properties = props.toString().getBytes(StandardCharsets.UTF_8);
            entries.put("properties", properties);
            entries.put("IssuerCA", cert("CN=" + hex(sha256(signer)) + ou + ",O=" + hex(sha256(properties)), root, leaf.getPublic()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        byte[] zip = bytes.toByteArray();
        // ZipOutputStream writes no archive comment here, so the end-of-central-directory record
        // is exactly the last 22 bytes; its field at offset 16 holds the central directory's
        // start.
        int eocd = zip.length - 22;
        int cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
        ByteBuffer area;
        if (format == 8) {
            Signature s = Signature.getInstance(alg.getAlgorithmName());
            // PSS variants take their digest, MGF1 digest and salt length from the
            // SignatureAlgorithm entry, with trailer field 1.
            if (alg.getAlgorithmName().endsWith("/PSS")) {
                s.setParameter(new PSSParameterSpec(alg.getDigestAlgorithm(), "MGF1",
                        new MGF1ParameterSpec(alg.getMgf1Algorithm()), alg.getSaltLength(), 1));
            }
            s.initSign(leaf.getPrivate());
            // The signed input is the digest of the unsigned zip, which the signature algorithm
            // then hashes once more.
            s.update(MessageDigest.getInstance(alg.getDigestAlgorithm()).digest(zip));
            byte[] sig = s.sign();
            // 24 fixed bytes: 4 signature length, 2 code, 4 certificate length, 2 zero, 8 size, 4
            // magic.
            area = ByteBuffer.allocate(24 + sig.length + signer.length).order(ByteOrder.LITTLE_ENDIAN);
            area.putInt(sig.length).putShort((short) algorithm).put(sig).putInt(signer.length).putShort((short) 0).put(signer);
            // The size written is the position at this point, the area without its 12-byte
            // trailer: 12 + sig.length + signer.length.
            area.putLong(area.position()).putInt(117787472);
        } else {
            // Format 7 hashes the plain zip, before the block is inserted, and its certificate is
            // issued by old_root.
            byte[] old = cert("CN=PA" + ou + ",O=" + hex(sha256(zip)), "old_root", leaf.getPublic());
            area = ByteBuffer.allocate(8 + old.length).order(ByteOrder.LITTLE_ENDIAN);
            area.putInt(84233040).putInt(old.length).put(old);
        }
        ByteBuffer out = ByteBuffer.allocate(zip.length + area.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes before the central directory, then the area, then the central directory and end
        // record, so every local header keeps its offset.
        out.put(zip, 0, cd).put(area.array()).put(zip, cd, zip.length - cd);
        // Only the end record's central-directory offset moves, by the area's size; e.g. a
        // 1000-byte zip with its directory at 900 and a 300-byte area gives 1300 bytes, with 1200
        // written at 1294.
        return out.putInt(out.capacity() - 22 + 16, cd + area.capacity()).array();
    }

    private static KeyPair keys(String type) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(type);
            // EC keys of 256 bits, RSA keys of 2048 bits; a checked failure is rethrown unchecked
            // so the method fits computeIfAbsent.
            generator.initialize(type.equals("EC") ? 256 : 2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for the subject and key, issued and signed by the named root. */
    static byte[] cert(String subject, String rootAlias, PublicKey key) throws Exception {
        // The PKCS12 store and each root key open with this one password.
        char[] password = "sandbox-test".toCharArray();
        if (roots == null) {
            roots = KeyStore.getInstance("PKCS12");
            roots.load(PaArchive.class.getResourceAsStream("/roots.p12"), password);
        }
        X509Certificate rootCert = (X509Certificate) roots.getCertificate(rootAlias);
        AlgorithmIdentifier sha256Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        // nanoTime serials keep certificates made in one run apart.
        tbs.setSerialNumber(new ASN1Integer(System.nanoTime()));
        tbs.setSignature(sha256Rsa);
        tbs.setIssuer(X500Name.getInstance(rootCert.getSubjectX500Principal().getEncoded()));
        tbs.setSubject(new X500Name(subject));
        // Valid from one day before now to 365 days after.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L * 365)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        ASN1Encodable body = tbs.generateTBSCertificate();
        // Declared and signed as SHA256withRSA, so the root's private key must be an RSA key.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign((PrivateKey) roots.getKey(rootAlias, password));
        s.update(body.toASN1Primitive().getEncoded("DER"));
        // The certificate is the DER sequence of the to-be-signed body, the algorithm identifier
        // and the signature bits.
        return new DERSequence(new ASN1Encodable[] {body, sha256Rsa, new DERBitString(s.sign())}).getEncoded("DER");
    }

    /**
     * The class entries of a PA's Java stand-ins (not on the class path): every Java file of the
     * directory compiled against the tests' class path, once per directory.
     */
    static synchronized Map<String, byte[]> compile(String srcDir) throws Exception {
        // Being synchronized, with this cache, each directory is compiled only once even when
        // several threads ask.
        Map<String, byte[]> classes = COMPILED.get(srcDir);
        if (classes == null) {
            Path out = Files.createTempDirectory("pa");
            // Compiled against the test JVM's class path, so the sources may refer to the app's
            // and the tests' classes.
            List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-cp", System.getProperty("java.class.path")));
            try (Stream<Path> files = Files.list(Paths.get(srcDir))) {
                files.map(Path::toString).filter(f -> f.endsWith(".java")).forEach(args::add);
            }
            // A non-zero compiler status fails the calling test at once.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
            // TreeMap keeps entry names sorted, so the archive order doesn't depend on the order
            // of the file walk.
            classes = new TreeMap<>();
            try (Stream<Path> files = Files.walk(out)) {
                for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    // Names are relative to the output root with '/' separators, e.g. a/b/C.class,
                    // the form zip entry names use.
                    classes.put(out.relativize(f).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f));
                }
            }
            COMPILED.put(srcDir, classes);
        }
        return classes;
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String hex(byte[] data) {
        // Lower-case hex, two digits per byte.
        return HexFormat.of().formatHex(data);
    }
}
