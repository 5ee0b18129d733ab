package layout;

/**
 * Offsets of an old-layout PA archive, where the certificate block (with an 8-byte header) sits
 * at certOffset directly before the central directory at cdOffset. The lengths are derived from
 * the offsets.
 */
public final class OldZipLayout {

    public final int certOffset;
    public final int cdOffset;
    public final int eocdOffset;
    public final int eocdLength;

    // bytes hashed before the certificate block
    public final int contentLength;

    // certificate block with its 8-byte header
    public final int certLength;

    public final int cdLength;

    public OldZipLayout(int certOffset, int cdOffset, int eocdOffset, int eocdLength) {
        this.certOffset = certOffset;
        this.cdOffset = cdOffset;
        this.eocdOffset = eocdOffset;
        this.eocdLength = eocdLength;
        this.contentLength = certOffset;
        this.certLength = cdOffset - certOffset;
        this.cdLength = eocdOffset - cdOffset;
    }
}
