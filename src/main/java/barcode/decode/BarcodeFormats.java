package barcode.decode;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Shared format groups, built once at class load. The vectors are mutable and shared, so
 * DecodeThread copies a group before handing it on.
 */
final class BarcodeFormats {

    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    static final Vector<g6.a_2> PRODUCT_FORMATS;
    static final Vector<g6.a_2> ONE_D_FORMATS;
    static final Vector<g6.a_2> QR_CODE_FORMATS = new Vector<g6.a_2>(1);
    static final Vector<g6.a_2> DATA_MATRIX_FORMATS = new Vector<g6.a_2>(1);

    static {
        PRODUCT_FORMATS = new Vector<g6.a_2>(5);
        PRODUCT_FORMATS.add(g6.a_2.UPC_A);
        PRODUCT_FORMATS.add(g6.a_2.UPC_E);
        PRODUCT_FORMATS.add(g6.a_2.EAN_13);
        PRODUCT_FORMATS.add(g6.a_2.EAN_8);
        // ONE_D_FORMATS holds the four product formats first and then four more, so the capacity
        // of eight is exact.
        ONE_D_FORMATS = new Vector<g6.a_2>(PRODUCT_FORMATS.size() + 4);
        ONE_D_FORMATS.addAll(PRODUCT_FORMATS);
        ONE_D_FORMATS.add(g6.a_2.CODE_39);
        ONE_D_FORMATS.add(g6.a_2.CODE_93);
        ONE_D_FORMATS.add(g6.a_2.CODE_128);
        ONE_D_FORMATS.add(g6.a_2.ITF);
        QR_CODE_FORMATS.add(g6.a_2.QR_CODE);
        DATA_MATRIX_FORMATS.add(g6.a_2.DATA_MATRIX);
    }

}
