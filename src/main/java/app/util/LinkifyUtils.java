/*
 * Finds regex matches in a TextView's text and wraps them in ThemedUrlSpan links.
 * linkifyUrlsAndEmails builds a combined email and URL pattern and, when it matches, goes through
 * linkify into linkifyText. linkifyText copies the text into a SpannableString, has addLinkSpans
 * set spans on it, and writes it back only when a span was added. For each match that is not an
 * email, addLinkSpans trims it with NameTrimmer.trimTitle and keeps it only if the trimmed text
 * still fully matches the pattern. applyUrlScheme then normalises or adds the scheme of the span's
 * target.
 */
package app.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.widget.TextView;

import app.media2.UrlUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkifyUtils {
  /**
   * Turns the matches of the pattern in the view's text into links.
   */
  public final static void linkify(TextView view, Pattern pattern,
                                   String scheme, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
    // Passes null for both scheme parameters; addLinkSpans takes its scheme list from its own
    // fixed array.
    linkifyText(view, pattern, null, null, matchFilter, transformFilter);
  }

  /**
   * Adds link spans to the view's existing text.
   */
  public static void linkifyText(TextView view, Pattern pattern,
                                 String scheme, String[] schemes, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
    // valueOf returns the same object when the text is already a SpannableString and otherwise
    // copies it, so spans land on this object and must be pushed back with setText.
    SpannableString spannable = SpannableString.valueOf(view.getText());

    boolean changed = addLinkSpans(view, spannable,
        pattern, scheme, schemes, matchFilter, transformFilter);

    if (changed) {
      view.setText(spannable);
    }
  }

  /**
   * Applies a regex to the text of a TextView turning the matches into links.
   * If links are found then url spans are applied to the link text match areas.
   */
  public static boolean addLinkSpans(TextView view, Spannable text,
                                     Pattern pattern, String defaultScheme, String[] schemes,
                                     Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
    final String textString = text.toString();
    Matcher matcher = pattern.matcher(textString);
    boolean linked = false;
    String[] urlSchemes = new String[]{"http://", "https://", "ftp://", "mailto:", "file://"};
    while (matcher.find()) {
      int start = matcher.start();
      int end = matcher.end();

      // A match rejected by the filter is skipped before any trimming.
      if (matchFilter != null && !matchFilter.acceptMatch(text, start, end)) {
        continue;
      }

      final String url = matcher.group(0);

      if (url == null) {
        continue;
      }

      String finalUrl = url;
      // Emails, with or without mailto:, are linked as matched and are not trimmed.
      if (url.startsWith("mailto:") || UrlUtils.isEmail(url)) {
        linked = true;
      } else {
        finalUrl = NameTrimmer.trimTitle(url);
        if (!pattern.matcher(finalUrl).matches()) {
          continue;
        } else {
          // Pulls the span end back by the number of characters trimming removed; for example, a
          // 20-character match trimmed to 18 ends 2 characters earlier.
          end -= (url.length() - finalUrl.length());
          linked = true;
        }
      }

      if (linked) {
        finalUrl = applyUrlScheme(finalUrl, urlSchemes, matcher, transformFilter);
        final ThemedUrlSpan spanner = new ThemedUrlSpan(finalUrl);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the link out of the span.
        text.setSpan(spanner, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

    }

    return linked;
  }

  private static final String applyUrlScheme(String url, String[] schemes,
                                             Matcher matcher, Linkify.TransformFilter transformFilter) {
    if (transformFilter != null) {
      url = transformFilter.transformUrl(matcher, url);
    }

    boolean hasPrefix = false;
    for (int i = 0; i < schemes.length; i++) {
      if (url.regionMatches(true, 0, schemes[i], 0, schemes[i].length())) {
        hasPrefix = true;
        // Replace a different but equivalent scheme with the canonical one
        url = schemes[i] + url.substring(schemes[i].length());
        break;
      }
    }

    if (!hasPrefix && schemes.length > 0) {
      String corrected = url;
      if (!corrected.contains("@")) {
        corrected = schemes[0] + corrected;
      } else {
        corrected = "mailto:" + corrected;
      }

      url = corrected;
    }

    return url;
  }

  /**
   * Linkify urls and emails in given text view.
   *
   * @param view the text view whose content need to be linkify.
   */
  public static void linkifyUrlsAndEmails(TextView view) {
    String value = view.getText().toString();
    Pattern pattern = Pattern.compile("\\b(?:mailto:)?([\\w.]+@[-a-z\\d]+(?:\\.[-a-z\\d]+){1,2})\\b" +
            "|" + "\\b" +
            "((?:((?:ftp|file|https?):\\/\\/)|(www\\.))" +
            "([-a-z\\d]+(?:\\.[-a-z\\d]*)*(?:\\:\\d+)?" +
            "(\\?[^\\/\\{\\}\\s\\[\\]]+)?" +
            "(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?)" +
            ")(?=(?:$|[\\s\\n\\)\\]]))" +
            "(?!([^\\[](.*?)|\\s*)\\[\\/(url|img)\\])", Pattern.CASE_INSENSITIVE);
    Matcher m = pattern.matcher(value);

    // When the pattern finds nothing, the view is left untouched. Otherwise the auto-link mask is
    // cleared so only the spans added here make links.
    if (m.find()) {
      view.setAutoLinkMask(0);
      view.setLinksClickable(true);
      linkify(view, pattern, "", null, null);
    }
  }
}
