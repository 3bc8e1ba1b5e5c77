package barcode.qr;

public enum ErrorCorrectionLevel {

    L(0x01),
    M(0x00),
    Q(0x03),
    H(0x02);

    /**
     * Indexed by the 2-bit value, so 0 gives M, 1 gives L, 2 gives H and 3 gives Q, matching each
     * constant's bits.
     */
    private static final ErrorCorrectionLevel[] VALUES_BY_BITS = {M, L, H, Q};

    private final int bits;

    ErrorCorrectionLevel(int bits) {
        this.bits = bits;
    }

    public int getBits() {
        return bits;
    }

    /**
     * @param bits int containing the two bits encoding the error correction level
     * @return ErrorCorrectionLevel representing the encoded error correction level
     */
    public static ErrorCorrectionLevel forBits(int bits) {
        // Anything outside 0-3 throws IllegalArgumentException.
        if (bits < 0 || bits >= VALUES_BY_BITS.length) {
            throw new IllegalArgumentException();
        }
        return VALUES_BY_BITS[bits];
    }
}
