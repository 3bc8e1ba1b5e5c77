package util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Keeps control characters other than line breaks and tabs out of a text field, whether typed or
 * pasted; the field's other filters stay.
 */
public class InputFilterHelper {

    public void apply(TextView view) {
        InputFilter[] filters = view.getFilters();
        InputFilter[] all = Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = new ControlCharFilter();
        view.setFilters(all);
    }

    private static final class ControlCharFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                boolean drop = Character.isISOControl(c) && c != '\n' && c != '\t';
                if (drop && kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                } else if (!drop && kept != null) {
                    kept.append(c);
                }
            }
            return kept;
        }
    }
}
