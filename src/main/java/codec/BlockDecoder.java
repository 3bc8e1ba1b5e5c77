package codec;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

/**
 * Decodes a block-coded symbol: the first 20 bytes form one block, everything from offset 20 forms
 * a second, interleaved one.
 */
public final class BlockDecoder {
    private final ReedSolomonDecoder corrector = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);

    // parity 0 corrects every codeword, 1 only the even and 2 only the odd positions
    private void correctBlock(byte[] data, int offset, int dataLength, int ecLength, int parity) throws ChecksumException {

        // With parity 1 or 2 only every second byte belongs to the block, so the indexes are
        // halved. For example, 84 + 40 = 124 bytes give 62 words with 20 EC words.
        int jump = parity == 0 ? 1 : 2;

        int totalLength = dataLength + ecLength;
        // Every caller passes an even total, so the halves fit this array exactly.
        int[] words = new int[totalLength / jump];

        for (int i = 0; i < totalLength; i++) {
            if (parity == 0 || i % 2 == parity - 1) {
                words[i / jump] = data[i + offset] & 0xFF;
            }
        }

        try {
            corrector.decode(words, ecLength / jump);
        } catch (ReedSolomonException e) {
            // Any decode failure is reported as a checksum error.
            throw ChecksumException.getChecksumInstance();
        }

        // Only data positions are written back; EC bytes stay as read.
        for (int i = 0; i < dataLength; i++) {
            if (parity == 0 || i % 2 == parity - 1) {
                data[i + offset] = (byte) words[i / jump];
            }
        }
    }

    /**
     * Decodes the code represented by the given {@link BitMatrix} image.
     *
     * @param image the image to decode
     * @param hints decoding hints, not used here
     * @return a {@link DecoderResult} built from the corrected codewords
     * @throws FormatException if the mode is not supported
     * @throws ChecksumException if error correction fails
     */
    public DecoderResult decode(BitMatrix image, Map<DecodeHintType,?> hints) throws FormatException, ChecksumException {

        BitMatrixExtractor extractor = new BitMatrixExtractor(image);
        byte[] data = extractor.extract();

        // This must run before data[0] is read, so layers comes from corrected bytes.
        correctBlock(data, 0, 10, 10, 0);

        int layers = data[0] & 0xF;

        byte[] buffer;

        switch (layers) {
            case 2,3,4 -> {
                // The even and odd halves are corrected independently.
                correctBlock(data, 20, 84, 40, 1);
                correctBlock(data, 20, 84, 40, 2);
                // 94 = 10 bytes from the first block + 84 data bytes.
                buffer = new byte[94];
            }
            case 5 -> {
                correctBlock(data, 20, 68, 56, 1);
                correctBlock(data, 20, 68, 56, 2);
                // 78 = 10 + 68.
                buffer = new byte[78];
            }
            default -> throw FormatException.getFormatInstance();
        }

        System.arraycopy(data,  0, buffer,  0, 10);
        // The first block's 10 EC bytes at 10..19 are dropped.
        System.arraycopy(data, 20, buffer, 10, buffer.length - 10);

        return ResultAssembler.assemble(buffer, layers);
    }
}
