package D0;

import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;

/**
 * Not in the first commit: written from its one caller, a_2.createExtractors(), which hands on
 * what b() gives. b() gives the extractors of the media library's default factory.
 */
final class b_2 {

    static Extractor[] b() {
        return new DefaultExtractorsFactory().createExtractors();
    }
}
