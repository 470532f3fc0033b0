/*
 * Text and view helpers. Marker pairs in a string ("[...]" or "{...}") are stripped, and the
 * enclosed text gets color, bold, underline or click spans. Screen metrics convert dp and scale
 * design sizes. Selectors switch colors or drawables on the selected or disabled state. The
 * private constructor records the screen size once into static fields. getInstance2 must create
 * the shared instance before requireInstance returns it, and before scaleHeight and scaleWidth can
 * return nonzero values. The static helpers need no instance.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class UiUtil {
    private static UiUtil instance;

    /**
     * Span offsets are mapped from positions in s to positions in the bracket-free text, by
     * subtracting the characters removed before each pair.
     */
    public static void highlightBrackets(TextView textView, String s, int color) {
        if (TextUtils.isEmpty(s)) return;
        String strippedText = s.replace("[", "").replace("]", "");
        SpannableString spannableString = new SpannableString(strippedText);
        // -1 means no '[' is open; a ']' seen in that state adds no span but is still stripped
        // from the text.
        int startPosition = -1;

        int index = 0;
        for (int i = 0; i < s.length(); i++) {

            if (s.charAt(i) == '[') {
                // The start points just past the '['; a later '[' before any ']' replaces it.
                startPosition = i + 1;
            } else if (s.charAt(i) == ']') {

                if (startPosition != -1) {
                    ForegroundColorSpan span1 = new ForegroundColorSpan(color);
                    // every earlier bracket pair removed two characters
                    int spanStart = startPosition - 2 * index - 1;
                    // The extra minus one accounts for the current '['. For example, "a[bc]d[e]"
                    // becomes "abcde" with spans 1 to 3 ("bc") and 4 to 5 ("e").
                    int spanEnd = i - 2 * index - 1;
                    // setSpan throws on an out-of-range span; catching it here means the text is
                    // still set, without that span.
                    try {
                        spannableString.setSpan(span1, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startPosition = -1;
                    index++;
                }


            }

        }


        // The text is set even when no pair was found, so the markers are always removed from what
        // is shown.
        textView.setText(spannableString);
    }

    /**
     * Uses the same offset mapping as highlightBrackets; when isBold is true, a bold span covers
     * the same range as each color span.
     */
    public static void highlightBracketsBold(TextView textView, String s, int color, boolean isBold) {
        if (TextUtils.isEmpty(s)) return;
        String strippedText = s.replace("[", "").replace("]", "");
        SpannableString spannableString = new SpannableString(strippedText);
        int startPosition = -1;

        int index = 0;
        for (int i = 0; i < s.length(); i++) {

            if (s.charAt(i) == '[') {
                startPosition = i + 1;
            } else if (s.charAt(i) == ']') {

                if (startPosition != -1) {
                    ForegroundColorSpan span1 = new ForegroundColorSpan(color);
                    int spanStart = startPosition - 2 * index - 1;
                    int spanEnd = i - 2 * index - 1;
                    try {
                        spannableString.setSpan(span1, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (isBold) {
                            StyleSpan bold = new StyleSpan(Typeface.BOLD);
                            spannableString.setSpan(bold, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startPosition = -1;
                    index++;
                }


            }

        }


        textView.setText(spannableString);
    }

    public static float dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        // For example, 16 dp at density 2.0 gives 32 px.
        return dp * displayMetrics.density;
    }

    /**
     * With a null context or no WindowManager, the DisplayMetrics is returned unfilled and no
     * exception is thrown.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        if (context != null) {

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(dm);
            }
        }
        return dm;
    }

    /**
     * Throws until getInstance2 has created the shared instance.
     */
    public static UiUtil requireInstance()  {
        if (instance == null) {
            throw new RuntimeException("UiUtil should call getInstance() with construct first");
        } else {
            return instance;
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static UiUtil getInstance2(Context context) {
        if (instance == null) {
            instance = new UiUtil(context);
        }
        return instance;
    }

    /**
     * Click span that passes taps to a View.OnClickListener and draws its text in a fixed color
     * with an underline.
     */
    private static class ColorClickableSpan extends ClickableSpan {

        private final int color;
        private View.OnClickListener listener;

        public ColorClickableSpan(int color, View.OnClickListener listener) {
            this.color = color;
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass sets the default link styling first; the lines after it override the
            // color and underline and clear the text background.
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setUnderlineText(true);
            ds.bgColor = Color.TRANSPARENT;
        }
    }

    /**
     * The configuration is copied so the caller's context keeps its own locale; the derived
     * context resolves resId in the given language, such as "fr".
     */
    public static String getLocalizedString(Context context, int resId, String language) {
        Locale desiredLocale = new Locale(language);
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);

        return localizedContext.getResources().getString(resId);
    }

    /**
     * Rounded rectangle filled with argb; the stroke is added only when strokeWidth is above zero.
     */
    public GradientDrawable createRoundedDrawable(int strokeColor, int strokeWidth, float cornerRadius, int argb) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(argb);
        gd.setCornerRadius(cornerRadius);
        if (strokeWidth > 0) {
            gd.setStroke(strokeWidth, strokeColor);
        }
        return gd;
    }

    /**
     * Portrait screen size in pixels, written only by the constructor; it stays 0 until the first
     * instance is built.
     */
    public static float screenWidth = 0f;
    public static float screenHeight = 0f;
    /**
     * Pixel amount subtracted from the height, both from the stored screen height and from the
     * 1920 design height in scaleHeight.
     */
    public static float offset = 0f;

    private UiUtil(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // The size is measured only while a field is still 0, so the first measurement is kept.
        if (screenWidth == 0f || screenHeight == 0f) {
            wm.getDefaultDisplay().getMetrics(dm);
            offset = 30;
            int portraitWidth = dm.widthPixels;
            int portraitHeight = dm.heightPixels;

            // always store the sizes in portrait orientation
            if (portraitWidth > portraitHeight) {
                screenWidth = portraitHeight;
                screenHeight = portraitWidth - offset;
            } else {
                screenWidth = portraitWidth;
                screenHeight = portraitHeight - offset;
            }
        }
    }

    /**
     * ColorStateList takes the first matching state set, so the empty default set must stay last.
     */
    public void setTextColorSelector(TextView textView, int selectedColor, int defaultColor) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        int[] colors = new int[]{
                selectedColor,
                defaultColor
        };
        ColorStateList colorList = new ColorStateList(states, colors);
        textView.setTextColor(colorList);
    }

    public StateListDrawable createSelector(Drawable selected, Drawable def) {
        StateListDrawable states = new StateListDrawable();
        // The empty state set matches every state, so it is added after the selected state or it
        // would hide it.
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        states.addState(new int[]{}, def);
        return states;
    }

    public int scaleHeight(int number) {
        // The design height is 1920 minus offset. For a stored height of 2370, 100 becomes
        // 100*2370/1890, about 125.4, which rounds to 125.
        float scaled = number * screenHeight / (1920f - offset);
        return Math.round(scaled);
    }

    public int scaleWidth(int number) {
        // Scales against a 1080-pixel design width: on a 1440-pixel width, 100 becomes 133. It
        // returns 0 while screenWidth is still 0.
        float scaled = number * screenWidth / 1080f;
        return Math.round(scaled);
    }

    public static boolean isLandscape(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else return false;
    }


    public static void setButtonBackground(Button button, Drawable def, Drawable disable) {
        StateListDrawable states = new StateListDrawable();
        // The minus sign means "not enabled", so the disabled drawable is used when the button is
        // disabled and def otherwise.
        states.addState(new int[]{-android.R.attr.state_enabled}, disable);
        states.addState(new int[]{}, def);
        button.setBackground(states);
    }

    /**
     * startPosition holds the '{' index itself, which equals the stripped position of the first
     * enclosed character once earlier pairs are subtracted.
     */
    public static void setBraceColor(TextView textView, String s, int color) {
        if (TextUtils.isEmpty(s)) return;
        int index = 0;
        String strippedText = s.replace("{", "").replace("}", "");
        SpannableStringBuilder spannableString = new SpannableStringBuilder(strippedText);
        int startPosition = -1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '{') {
                startPosition = i;
            } else if (s.charAt(i) == '}') {
                if (startPosition != -1) {
                    ForegroundColorSpan span = new ForegroundColorSpan(color);
                    // For "x{ab}{c}", giving "xabc", the spans are 1 to 3 and 3 to 4. Unlike the
                    // bracket helpers, an out-of-range span throws to the caller.
                    spannableString.setSpan(span, startPosition - 2 * index, i - 1 - 2 * index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startPosition = -1;
                    index++;
                }
            }
        }
        textView.setText(spannableString);
    }

    /**
     * Same offsets as setBraceColor, with an underline span laid over each colored range.
     */
    public static void setBraceColorUnderline(TextView textView, String s, int color) {
        if (TextUtils.isEmpty(s)) return;
        int index = 0;
        String strippedText = s.replace("{", "").replace("}", "");
        SpannableStringBuilder spannableString = new SpannableStringBuilder(strippedText);
        int startPosition = -1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '{') {
                startPosition = i;
            } else if (s.charAt(i) == '}') {
                if (startPosition != -1) {
                    ForegroundColorSpan span1 = new ForegroundColorSpan(color);
                    UnderlineSpan span2 = new UnderlineSpan();

                    spannableString.setSpan(span1, startPosition - 2 * index, i - 1 - 2 * index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(span2, startPosition - 2 * index, i - 1 - 2 * index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startPosition = -1;
                    index++;
                }
            }
        }
        textView.setText(spannableString);
    }

    /**
     * Listeners are matched to brace pairs by order: the first pair gets listeners[0], and so on.
     */
    public static void setClickableSpans(TextView textView, String s, int color, View.OnClickListener... listeners) {
        if (TextUtils.isEmpty(s)) return;
        String strippedText = s.replace("{", "").replace("}", "");
        SpannableStringBuilder spannableString = new SpannableStringBuilder(strippedText);
        int startPosition = -1;
        int index = 0;
        for (int i = 0; i < s.length(); i++) {

            if (s.charAt(i) == '{') {
                startPosition = i + 1;
            } else if (s.charAt(i) == '}') {

                // These offsets are used only when a '{' is open.
                int spanStart = startPosition - 2 * index - 1;
                int spanEnd = i - 2 * index - 1;
                if (startPosition != -1) {
                    ForegroundColorSpan span1 = new ForegroundColorSpan(color);
                    UnderlineSpan span2 = new UnderlineSpan();

                    spannableString.setSpan(span1, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(span2, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Pairs beyond the number of listeners are still colored and underlined but
                    // not clickable.
                    if (listeners != null && index < listeners.length) {
                        ColorClickableSpan clickableSpan = new ColorClickableSpan(color, listeners[index]);
                        spannableString.setSpan(clickableSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                startPosition = -1;
                // index advances on every '}', even one with no open '{', so such a brace still
                // uses up a listener slot.
                index++;
            }
        }
        textView.setText(spannableString);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan objects.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Uses the same brace offsets as setBraceColor; the caller's ClickableSpan instance is passed
     * to setSpan for each pair.
     */
    public static void setClickableSpan(TextView textView, String s, int color, ClickableSpan clickableSpan) {
        if (TextUtils.isEmpty(s)) return;
        int index = 0;
        String strippedText = s.replace("{", "").replace("}", "");
        SpannableString spannableString = new SpannableString(strippedText);
        int startPosition = -1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '{') {
                startPosition = i;
            } else if (s.charAt(i) == '}') {
                if (startPosition != -1) {
                    ForegroundColorSpan span1 = new ForegroundColorSpan(color);
                    spannableString.setSpan(clickableSpan, startPosition - 2 * index, i - 1 - 2 * index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(span1, startPosition - 2 * index, i - 1 - 2 * index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startPosition = -1;
                    index++;
                }
            }
        }
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void setUnderline(TextView textView, String s) {
        // Underlines the whole string: the end is s.length() because span ends are exclusive.
        setUnderlineRange(textView, s, 0, s.length());
    }

    public static void setUnderlineRange(TextView textView, String s, int startPosition, int endPosition) {
        SpannableString spannableString = new SpannableString(s);
        UnderlineSpan span2 = new UnderlineSpan();
        spannableString.setSpan(span2, startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }
}
