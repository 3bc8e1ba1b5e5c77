package barcode.qr;

/**
 * The 15-bit format information of a QR symbol: its error correction level and data mask, protected
 * by a BCH(15,5) code and XOR-ed with 0x5412. Up to three wrong bits are corrected.
 */
final class FormatInformation {

    private static final int FORMAT_INFO_MASK_QR = 0x5412;
    private static final int FORMAT_INFO_GENERATOR = 0x537;

    /** The masked 15-bit code of each of the 32 format data values, indexed by the value. */
    private static final int[] FORMAT_INFO_CODES = new int[32];

    static {
        for (int data = 0; data < 32; data++) {
            int value = data << 10;
            for (int bit = 14; bit >= 10; bit--) {
                if ((value & (1 << bit)) != 0) {
                    value ^= FORMAT_INFO_GENERATOR << (bit - 10);
                }
            }
            FORMAT_INFO_CODES[data] = ((data << 10) | value) ^ FORMAT_INFO_MASK_QR;
        }
    }

    private final ErrorCorrectionLevel errorCorrectionLevel;
    private final byte dataMask;

    private FormatInformation(int formatInfo) {
        errorCorrectionLevel = ErrorCorrectionLevel.forBits((formatInfo >> 3) & 0x03);
        dataMask = (byte) (formatInfo & 0x07);
    }

    /**
     * The format information closest to either read copy, or null when none is within three bits.
     */
    static FormatInformation decodeFormatInformation(int maskedFormatInfo1, int maskedFormatInfo2) {
        int bestDifference = Integer.MAX_VALUE;
        int bestFormatInfo = 0;
        for (int data = 0; data < FORMAT_INFO_CODES.length; data++) {
            int target = FORMAT_INFO_CODES[data];
            if (target == maskedFormatInfo1 || target == maskedFormatInfo2) {
                return new FormatInformation(data);
            }
            int bitsDifference = Integer.bitCount(maskedFormatInfo1 ^ target);
            if (bitsDifference < bestDifference) {
                bestFormatInfo = data;
                bestDifference = bitsDifference;
            }
            if (maskedFormatInfo1 != maskedFormatInfo2) {
                bitsDifference = Integer.bitCount(maskedFormatInfo2 ^ target);
                if (bitsDifference < bestDifference) {
                    bestFormatInfo = data;
                    bestDifference = bitsDifference;
                }
            }
        }
        if (bestDifference <= 3) {
            return new FormatInformation(bestFormatInfo);
        }
        return null;
    }

    ErrorCorrectionLevel getErrorCorrectionLevel() {
        return errorCorrectionLevel;
    }

    byte getDataMask() {
        return dataMask;
    }
}
