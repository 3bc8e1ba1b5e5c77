package barcode.qr;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitSource;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.StringUtils;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

/**
 * Turns the error-corrected data bytes of one symbol into text. Segments are read one after
 * another until a terminator mode or fewer than four bits remain.
 */
final class BitStreamDecoder {

    /**
     * Characters of the alphanumeric mode, indexed by their value.
     */
    private static final char[] ALPHANUMERIC_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:".toCharArray();

    /**
     * Any IllegalArgumentException raised while reading is rethrown as FormatException, so malformed bits
     * never escape as a runtime exception. The result carries the raw bytes, the text, every
     * byte-mode segment, the level name and the structured-append fields.
     */
    static  DecoderResult decode(byte[] bytes,
                                     Version version,
                                     ErrorCorrectionLevel ecLevel,
                                     Map<DecodeHintType,?> hints) throws FormatException {
        BitSource bits = new BitSource(bytes);
        StringBuilder result = new StringBuilder(50);
        List<byte[]> byteSegments = new ArrayList<>(1);
        // Both stay -1 unless a structured-append header is read. A later header overwrites an
        // earlier one.
        int symbolSequence = -1;
        int parityData = -1;

        try {
            // An ECI stays in force for every later byte segment until another ECI replaces it.
            CharacterSetECI currentCharacterSetECI = null;
            // Once set, FNC1 applies to every later alphanumeric segment of this symbol.
            boolean fc1InEffect = false;
            Mode mode;
            do {
                // While still another segment to read...
                if (bits.available() < 4) {
                    // Fewer than 4 bits left: treat as the terminator
                    mode = Mode.TERMINATOR;
                } else {
                    mode = Mode.forBits(bits.readBits(4)); // mode is encoded by 4 bits
                }
                switch (mode) {
                    case TERMINATOR:
                        break;
                    case FNC1_FIRST_POSITION:
                    case FNC1_SECOND_POSITION:
                        // FNC1 only changes how '%' is handled in alphanumeric segments
                        fc1InEffect = true;
                        break;
                    case STRUCTURED_APPEND:
                        // The 16 header bits are checked up front so that a truncated header is
                        // reported as FormatException.
                        if (bits.available() < 16) {
                            throw FormatException.getFormatInstance();
                        }
                        // Read next 8 bits (symbol sequence #) and 8 bits (parity data), then continue
                        symbolSequence = bits.readBits(8);
                        parityData = bits.readBits(8);
                        break;
                    case ECI:
                        // Count doesn't apply to ECI
                        int value = parseEciValue(bits);
                        // An ECI value with no known character set aborts decoding instead of
                        // falling back to guessing.
                        currentCharacterSetECI = CharacterSetECI.getCharacterSetECIByValue(value);
                        if (currentCharacterSetECI == null) {
                            throw FormatException.getFormatInstance();
                        }
                        break;
                    case HANZI:
                        // Hanzi mode starts with a 4-bit subset indicator before the character count;
                        // only subset 1 (GB2312) is decoded
                        int subset = bits.readBits(4);
                        int countHanzi = bits.readBits(mode.getCharacterCountBits(version));
                        // For other subsets the count is read but nothing is appended.
                        if (subset == 1) {
                            decodeGB2312Segment(bits, result, countHanzi);
                        }
                        break;
                    default:
                        // How many characters will follow, encoded in this mode?
                        int count = bits.readBits(mode.getCharacterCountBits(version));
                        switch (mode) {
                            case NUMERIC:
                                decodeNumericSegment(bits, result, count);
                                break;
                            case ALPHANUMERIC:
                                decodeAlphanumericSegment(bits, result, count, fc1InEffect);
                                break;
                            case BYTE:
                                decodeByteSegment(bits, result, count, currentCharacterSetECI, byteSegments, hints);
                                break;
                            case KANJI:
                                decodeKanjiSegment(bits, result, count);
                                break;
                            // Any other mode has no decoder here and aborts decoding.
                            default:
                                throw FormatException.getFormatInstance();
                        }
                        break;
                }
            } while (mode != Mode.TERMINATOR);
        } catch (IllegalArgumentException iae) {
            throw FormatException.getFormatInstance();
        }

        // byteSegments is passed as null, not as an empty list, when no byte segment was read.
        DecoderResult decoderResult = new DecoderResult(bytes,
                result.toString(),
                byteSegments.isEmpty() ? null : byteSegments,
                ecLevel == null ? null : ecLevel.toString(),
                symbolSequence, parityData);

        return decoderResult;
    }

    /**
     * Each pair of characters is 11 bits valued first*45+second. For example, "AC" is 10*45+12 =
     * 462. An odd last character takes 6 bits. Only the text appended by this call, from start on,
     * is rewritten for FNC1.
     */
    private static void decodeAlphanumericSegment(BitSource bits,
                                                  StringBuilder result,
                                                  int count,
                                                  boolean fc1InEffect) throws FormatException {
        // Read two characters at a time
        int start = result.length();
        while (count > 1) {
            if (bits.available() < 11) {
                throw FormatException.getFormatInstance();
            }
            int nextTwoCharsBits = bits.readBits(11);
            // Values from 2025 to 2047 give a first index of 45, which toAlphaNumericChar rejects.
            result.append(toAlphaNumericChar(nextTwoCharsBits / 45));
            result.append(toAlphaNumericChar(nextTwoCharsBits % 45));
            count -= 2;
        }
        if (count == 1) {
            // special case: one character left
            if (bits.available() < 6) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(bits.readBits(6)));
        }
        if (fc1InEffect) {
            // We need to massage the result a bit if in an FNC1 mode:
            for (int i = start; i < result.length(); i++) {
                if (result.charAt(i) == '%') {
                    if (i < result.length() - 1 && result.charAt(i + 1) == '%') {
                        // %% is rendered as %
                        result.deleteCharAt(i + 1);
                    } else {
                        // A single % becomes the FNC1 separator 0x1D
                        result.setCharAt(i, (char) 0x1D);
                    }
                }
            }
        }
    }

    /**
     * count is a number of 8-bit bytes, so it needs count << 3 bits; 3 bytes need 24 bits. The raw
     * bytes are kept in byteSegments in reading order, as well as being appended as text.
     */
    private static void decodeByteSegment(BitSource bits,
                                          StringBuilder result,
                                          int count,
                                          CharacterSetECI currentCharacterSetECI,
                                          Collection<byte[]> byteSegments,
                                          Map<DecodeHintType,?> hints) throws FormatException {
        // Don't crash trying to read more bits than we have available.
        if (count << 3 > bits.available()) {
            throw FormatException.getFormatInstance();
        }

        byte[] readBytes = new byte[count];
        for (int i = 0; i < count; i++) {
            readBytes[i] = (byte) bits.readBits(8);
        }
        String encoding;
        if (currentCharacterSetECI == null) {
            // No ECI given: guess the encoding from the bytes
            encoding = StringUtils.guessEncoding(readBytes, hints);
        } else {
            encoding = currentCharacterSetECI.name();
        }
        try {
            // A charset name the platform does not know is reported as FormatException.
            result.append(new String(readBytes, encoding));
        } catch (UnsupportedEncodingException uee) {
            throw FormatException.getFormatInstance();
        }
        byteSegments.add(readBytes);
    }

    /**
     * Each character is 13 bits, split into a high and a low byte by 0x60, then offset. For
     * example, 100 gives 1 and 4, so 0x0104; that is below 0xA00, so adding 0xA1A1 gives the bytes
     * 0xA2 0xA5.
     */
    private static void decodeGB2312Segment(BitSource bits,
                                            StringBuilder result,
                                            int count) throws FormatException {
        // Don't crash trying to read more bits than we have available.
        if (count * 13 > bits.available()) {
            throw FormatException.getFormatInstance();
        }

        // Two bytes are needed per character.
        byte[] buffer = new byte[2 * count];
        int offset = 0;
        while (count > 0) {
            // Each 13 bits encodes a 2-byte character
            int twoBytes = bits.readBits(13);
            int assembledTwoBytes = ((twoBytes / 0x060) << 8) | (twoBytes % 0x060);
            if (assembledTwoBytes < 0x00A00) {
                assembledTwoBytes += 0x0A1A1;
            } else {
                assembledTwoBytes += 0x0A6A1;
            }
            buffer[offset] = (byte) ((assembledTwoBytes >> 8) & 0xFF);
            buffer[offset + 1] = (byte) (assembledTwoBytes & 0xFF);
            offset += 2;
            count--;
        }

        try {
            result.append(new String(buffer, "GB2312"));
        } catch (UnsupportedEncodingException ignored) {
            throw FormatException.getFormatInstance();
        }
    }

    /**
     * Each character is 13 bits, split into a high and a low byte by 0xC0, then offset. For
     * example, 200 gives 1 and 8, so 0x0108; that is below 0x1F00, so adding 0x8140 gives the
     * Shift_JIS bytes 0x82 0x48.
     */
    private static void decodeKanjiSegment(BitSource bits,
                                           StringBuilder result,
                                           int count) throws FormatException {
        // Don't crash trying to read more bits than we have available.
        if (count * 13 > bits.available()) {
            throw FormatException.getFormatInstance();
        }

        byte[] buffer = new byte[2 * count];
        int offset = 0;
        while (count > 0) {
            // Each 13 bits encodes a 2-byte character
            int twoBytes = bits.readBits(13);
            int assembledTwoBytes = ((twoBytes / 0x0C0) << 8) | (twoBytes % 0x0C0);
            if (assembledTwoBytes < 0x01F00) {
                assembledTwoBytes += 0x08140;
            } else {
                assembledTwoBytes += 0x0C140;
            }
            // The casts keep only the low 8 bits of each half, the same result as the masks in the
            // GB2312 path.
            buffer[offset] = (byte) (assembledTwoBytes >> 8);
            buffer[offset + 1] = (byte) assembledTwoBytes;
            offset += 2;
            count--;
        }
        try {
            result.append(new String(buffer, "SJIS"));
        } catch (UnsupportedEncodingException uee) {
            throw FormatException.getFormatInstance();
        }
    }

    /**
     * Three digits take 10 bits; for example, 123 gives "123", and values of 1000 or more are
     * rejected. Two leftover digits take 7 bits and must be below 100. One leftover digit takes 4
     * bits and must be below 10.
     */
    private static void decodeNumericSegment(BitSource bits,
                                             StringBuilder result,
                                             int count) throws FormatException {
        // Read three digits at a time
        while (count >= 3) {
            // Each 10 bits encodes three digits
            if (bits.available() < 10) {
                throw FormatException.getFormatInstance();
            }
            int threeDigitsBits = bits.readBits(10);
            if (threeDigitsBits >= 1000) {
                throw FormatException.getFormatInstance();
            }
            // Digits go through the alphanumeric table because its first ten entries are '0' to
            // '9'.
            result.append(toAlphaNumericChar(threeDigitsBits / 100));
            result.append(toAlphaNumericChar((threeDigitsBits / 10) % 10));
            result.append(toAlphaNumericChar(threeDigitsBits % 10));
            count -= 3;
        }
        if (count == 2) {
            // Two digits left over to read, encoded in 7 bits
            if (bits.available() < 7) {
                throw FormatException.getFormatInstance();
            }
            int twoDigitsBits = bits.readBits(7);
            if (twoDigitsBits >= 100) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(twoDigitsBits / 10));
            result.append(toAlphaNumericChar(twoDigitsBits % 10));
        } else if (count == 1) {
            // One digit left over to read
            if (bits.available() < 4) {
                throw FormatException.getFormatInstance();
            }
            int digitBits = bits.readBits(4);
            if (digitBits >= 10) {
                throw FormatException.getFormatInstance();
            }
            result.append(toAlphaNumericChar(digitBits));
        }
    }

    /**
     * The leading bits choose the length. 0xxxxxxx is one byte (0-127), 10xxxxxx adds a byte
     * (14-bit value), and 110xxxxx adds two bytes (21-bit value). For example, 0x81 0x00 gives
     * 256. A leading 111 is rejected.
     */
    private static int parseEciValue(BitSource bits) throws FormatException {
        int firstByte = bits.readBits(8);
        if ((firstByte & 0x80) == 0) {
            // just one byte
            return firstByte & 0x7F;
        }
        if ((firstByte & 0xC0) == 0x80) {
            // two bytes
            int secondByte = bits.readBits(8);
            return ((firstByte & 0x3F) << 8) | secondByte;
        }
        if ((firstByte & 0xE0) == 0xC0) {
            // three bytes
            int secondThirdBytes = bits.readBits(16);
            return ((firstByte & 0x1F) << 16) | secondThirdBytes;
        }
        throw FormatException.getFormatInstance();
    }

    private static char toAlphaNumericChar(int value) throws FormatException {
        // The index must be below 45; larger values are reported as FormatException.
        if (value >= ALPHANUMERIC_CHARS.length) {
            throw FormatException.getFormatInstance();
        }
        return ALPHANUMERIC_CHARS[value];
    }

}
