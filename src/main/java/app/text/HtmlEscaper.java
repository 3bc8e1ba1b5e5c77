/*
 * Escapes text for HTML with Commons Lang translators, turning &, <, >, the double quote and
 * ISO-8859-1 characters into named entities.
 */
package app.text;

import org.apache.commons.lang3.text.translate.AggregateTranslator;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.LookupTranslator;

@Deprecated
public class HtmlEscaper {



    /**
     * At each position the aggregate uses the first of its two lookup translators that matches.
     */
    @Deprecated
    public static final CharSequenceTranslator HTML_ESCAPER =
            new AggregateTranslator(new CharSequenceTranslator[] {
                    new LookupTranslator(EntityArrays.BASIC_ESCAPE()),
                    new LookupTranslator(EntityArrays.ISO8859_1_ESCAPE())});

    @Deprecated
    public static final String escape(final String input) {
        // Commons Lang returns null for null input.
        return HTML_ESCAPER.translate(input);
    }
}
