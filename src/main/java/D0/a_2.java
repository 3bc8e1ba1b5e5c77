/*
 * Supplies media3 extractors: the no-argument createExtractors returns whatever b_2.b() builds.
 * The other three overrides only call the ExtractorsFactory interface defaults. The URI and header
 * variant's default ignores both arguments and calls createExtractors(), so it also ends in
 * b_2.b().
 */
package D0;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;

import android.net.Uri;

import java.util.List;
import java.util.Map;

/**
 * a, b and c pass this instance to the factory's default methods; d returns b_2.b().
 */
public final class a_2 implements ExtractorsFactory {

    @Override
    public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
        return ExtractorsFactory.super.setSubtitleParserFactory(factory);
    }

    @Override
    public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean flag) {
        return ExtractorsFactory.super.experimentalSetTextTrackTranscodingEnabled(flag);
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> headers) {
        return ExtractorsFactory.super.createExtractors(uri, headers);
    }

    @Override
    public final Extractor[] createExtractors() {
        return b_2.b();
    }
}
