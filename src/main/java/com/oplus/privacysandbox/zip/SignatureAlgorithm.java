package com.oplus.privacysandbox.zip;

/**
 * Signature algorithm named by the 2-byte code in the header of a PA sign area, with its JCA
 * names and, for RSASSA-PSS, its parameters.
 *
 * The codes are not recorded in this project: they are assumed to follow the APK Signature
 * Scheme v2 IDs (0x0101 RSASSA-PSS SHA-256, 0x0102 RSASSA-PSS SHA-512, 0x0103/0x0104
 * RSASSA-PKCS1-v1_5 SHA-256/SHA-512, 0x0201/0x0202 ECDSA SHA-256/SHA-512) and must be checked
 * against real signed PAs.
 */
public enum SignatureAlgorithm {
    RSA_PSS_WITH_SHA256(0x0101, "SHA-256", "SHA256withRSA/PSS", 32),
    RSA_PSS_WITH_SHA512(0x0102, "SHA-512", "SHA512withRSA/PSS", 64),
    RSA_PKCS1_V1_5_WITH_SHA256(0x0103, "SHA-256", "SHA256withRSA", 0),
    RSA_PKCS1_V1_5_WITH_SHA512(0x0104, "SHA-512", "SHA512withRSA", 0),
    ECDSA_WITH_SHA256(0x0201, "SHA-256", "SHA256withECDSA", 0),
    ECDSA_WITH_SHA512(0x0202, "SHA-512", "SHA512withECDSA", 0);

    // PSSParameterSpec.TRAILER_FIELD_BC, the only trailer PSS signatures use
    private static final int TRAILER_FIELD_BC = 1;

    private final int code;
    private final String digestAlgorithm;
    private final String algorithmName;
    private final int saltLength;

    SignatureAlgorithm(int code, String digestAlgorithm, String algorithmName, int saltLength) {
        this.code = code;
        this.digestAlgorithm = digestAlgorithm;
        this.algorithmName = algorithmName;
        this.saltLength = saltLength;
    }

    /**
     * Throws IllegalArgumentException for a code that names no known algorithm.
     */
    public static SignatureAlgorithm fromCode(short code) {
        for (SignatureAlgorithm algorithm : values()) {
            if ((short) algorithm.code == code) {
                return algorithm;
            }
        }
        throw new IllegalArgumentException("unknown signature algorithm code: 0x" + Integer.toHexString(code & 0xFFFF));
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    // MGF1 uses the same hash as the message digest
    public String getMgf1Algorithm() {
        return digestAlgorithm;
    }

    public int getSaltLength() {
        return saltLength;
    }

    public Integer getTrailerField() {
        return TRAILER_FIELD_BC;
    }
}
