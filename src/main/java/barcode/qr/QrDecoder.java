package barcode.qr;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;
import com.google.zxing.qrcode.decoder.Version;

import java.util.Map;

/**
 * Reads the version and format, error-corrects each data block, then parses the joined data bytes.
 * If that fails, the whole read is retried on a mirrored matrix.
 */
public final class QrDecoder {

    /**
     * One Reed-Solomon decoder over GenericGF.QR_CODE_FIELD_256 is reused for every block.
     */
    private final ReedSolomonDecoder reedSolomonDecoder = new ReedSolomonDecoder(GenericGF.QR_CODE_FIELD_256);

    /**
     * Corrects the data codewords in place using Reed-Solomon error correction.
     */
    private void correctErrors(byte[] codewordBytes,
                               int numDataCodewords) throws ChecksumException {
        int numCodewords = codewordBytes.length;
        // First read into an array of ints
        int[] codewordsInts = new int[numCodewords];
        for (int i = 0; i < numCodewords; i++) {
            // The & 0xFF keeps bytes 128-255 positive.
            codewordsInts[i] = codewordBytes[i] & 0xFF;
        }
        try {
            // The number of error-correction codewords is the total minus the data count; 26
            // codewords with 19 data bytes leaves 7.
            reedSolomonDecoder.decode(codewordsInts, codewordBytes.length - numDataCodewords);
        } catch (ReedSolomonException ignored) {
            throw ChecksumException.getChecksumInstance();
        }
        // Copy back into array of bytes -- only need to worry about the bytes that were data
        for (int i = 0; i < numDataCodewords; i++) {
            codewordBytes[i] = (byte) codewordsInts[i];
        }
    }

    /**
     * <p>Decodes the symbol read from the given matrix; if that fails, retries with a mirrored reading.</p>
     *
     * @return text and bytes encoded within the QR Code
     * @throws FormatException if the QR Code cannot be decoded
     * @throws ChecksumException     if error correction fails
     */
    public DecoderResult decode(BitMatrix image,
                                    Map<DecodeHintType,?> hints)
            throws FormatException, ChecksumException {

        // Construct a parser and read version, error-correction level
        MatrixReader parser = new MatrixReader(image);

        // The first attempt's exception is kept. If the mirrored attempt also fails, that first
        // exception is rethrown, with a format error taking precedence over a checksum error.
        FormatException originalException = null;
        ChecksumException originalChecksumException = null;
        try {
            return decodeInternal(parser, hints);
        } catch (FormatException e) {
            originalException = e;
        } catch (ChecksumException e) {
            originalChecksumException = e;
        }

        // The first attempt failed. Try again with mirrored parsing
        try {

            parser.remask();
            // Version and format are re-read with the mirror flag set before mirror() flips the
            // matrix.
            parser.setMirror(true);

            // Will throw exception if fails
            parser.getVersion();
            parser.getFormatInfo();

            // Flip parser
            parser.mirror();

            DecoderResult result = decodeInternal(parser, hints);

            // Lets callers swap the result points back into unmirrored order.
            result.setOther(new MirrorCorrector(true));

            return result;

        } catch (FormatException | ChecksumException e) {
            // Throw original exception
            if (originalException != null) {
                throw originalException;
            } else {
                throw originalChecksumException;
            }
        }

    }

    private DecoderResult decodeInternal(MatrixReader parser,
                                             Map<DecodeHintType,?> hints)
            throws FormatException, ChecksumException {

        Version version = parser.getVersion();
        ErrorCorrectionLevel ecLevel = parser.getFormatInfo().getErrorCorrectionLevel();
        byte[] codewords = parser.getCodewords();
        // Separate into data blocks
        DataBlock[] dataBlocks = DataBlock.getDataBlocks(codewords, version, ecLevel);

        // Count total number of data bytes
        int totalBytes = 0;
        for (DataBlock dataBlock : dataBlocks) {
            totalBytes += dataBlock.getNumDataCodewords();
        }
        // Sized to the sum of data codewords. Blocks are appended in the order returned by
        // getDataBlocks.
        byte[] resultBytes = new byte[totalBytes];
        int resultOffset = 0;

        // Error-correct and copy data blocks together into a stream of bytes
        for (DataBlock dataBlock : dataBlocks) {
            byte[] codewordBytes = dataBlock.getCodewords();
            int numDataCodewords = dataBlock.getNumDataCodewords();
            // Data bytes are copied only after this block has been corrected in place.
            correctErrors(codewordBytes, numDataCodewords);
            for (int i = 0; i < numDataCodewords; i++) {
                resultBytes[resultOffset++] = codewordBytes[i];
            }
        }

        // Decode the contents of that stream of bytes
        return BitStreamDecoder.decode(resultBytes, version, ecLevel, hints);
    }


}
