package filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a field's text a whole number from min to max: an edit that would leave anything else is
 * dropped. An empty field is allowed.
 */
public class RangeInputFilter implements InputFilter {
    private final int min;
    private final int max;

    public RangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: the edit is dropped below
        }
        return "";
    }
}
