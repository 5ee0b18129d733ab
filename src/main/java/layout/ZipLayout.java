package layout;

/**
 * Offsets of a PA archive with a sign area. The sign area starts at signOffset with the signature,
 * the signing certificate starts at certOffset, and a 12-byte trailer (size and magic) sits just
 * before the central directory at cdOffset. The lengths are derived from the offsets.
 */
public final class ZipLayout {

    public final int signOffset;
    public final int certOffset;
    public final int cdOffset;
    public final int eocdOffset;
    public final int eocdLength;

    // bytes hashed before the sign area
    public final int contentLength;

    // certificate block with its 6-byte header, up to the 12-byte trailer
    public final int certLength;

    public final int cdLength;

    public ZipLayout(int signOffset, int certOffset, int cdOffset, int eocdOffset, int eocdLength) {
        this.signOffset = signOffset;
        this.certOffset = certOffset;
        this.cdOffset = cdOffset;
        this.eocdOffset = eocdOffset;
        this.eocdLength = eocdLength;
        this.contentLength = signOffset;
        this.certLength = cdOffset - 12 - certOffset;
        this.cdLength = eocdOffset - cdOffset;
    }
}
