/*
 * Scales design pixel values to the real screen and builds styled text for TextViews. init
 * measures the display once and stores the short and long sides in static fields. scaleWidth and
 * scaleHeight then map sizes drawn for a 1080-wide, 1920-tall layout onto those sides, and
 * getInstance throws until init has run. The text helpers take markers in the source string, strip
 * them, and style the enclosed parts.
 */
package com.obtazo.swiftlink.mirror.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

public class UiUtil {
    private static UiUtil instance;
    public static float screenShortSide = 0;
    public static float screenLongSide = 0;
    public static float heightReserve = 0;

    private UiUtil(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // The sides are measured only while either one is still 0, so the values from the first
        // measurement are kept.
        if (screenShortSide == 0 || screenLongSide == 0) {
            manager.getDefaultDisplay().getMetrics(outMetrics);
            // 30 px is taken off the long side, and scaleHeight takes the same amount off its 1920
            // base so the two stay in step.
            heightReserve = 30;
            // The sides are chosen by length, not by the current orientation, so landscape and
            // portrait give the same factors.
            if (outMetrics.widthPixels > outMetrics.heightPixels) {
                screenShortSide = outMetrics.heightPixels;
                screenLongSide = outMetrics.widthPixels - heightReserve;
            } else {
                screenShortSide = outMetrics.widthPixels;
                screenLongSide = outMetrics.heightPixels - heightReserve;
            }
        }
    }

    /*
     * 格式: 马上点击[使用免费存储空间]
     * 结果：马上点击使用免费存储空间
     * 且"使用免费存储空间" 使用 titleColor 颜色
     * */
    public static void setColoredText(TextView targetTextView, String sourceText, int titleColor) {
        if (TextUtils.isEmpty(sourceText)) return;

        int startPos = -1;
        int coloredCount = 0;
        //去掉 [] 后的文本，位置按已去掉的括号数回退
        SpannableString colored = new SpannableString(sourceText.replace("[", "").replace("]", ""));
        for (int i = 0; i < sourceText.length(); i++) {
            if (sourceText.charAt(i) == '[') {
                startPos = i + 1;
            } else if (sourceText.charAt(i) == ']') {
                if (startPos == -1) continue;
                ForegroundColorSpan span = new ForegroundColorSpan(titleColor);
                // Each finished pair removed two characters, and this pair's '[' removes one more.
                // Trace: in "ab[cd]e[fg]" the second pair spans 8 to 10 in the source with offset
                // 3, giving 5 to 7, which is "fg" in "abcdefg".
                int offset = coloredCount * 2 + 1;
                int from = startPos - offset;
                int to = i - offset;
                // A range that falls outside the stripped text is printed and skipped instead of
                // stopping the whole string.
                try {
                    colored.setSpan(span, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                coloredCount++;
                startPos = -1;
            }
        }

        targetTextView.setText(colored);
    }

    public static void setClickableText(TextView targetTextView, String sourceText, int titleColor, ClickableSpan clickableSpan) {
        if (TextUtils.isEmpty(sourceText)) return;

        int startPos = -1;
        int clickableCount = 0;
        SpannableString colored = new SpannableString(sourceText.replace("{", "").replace("}", ""));
        for (int i = 0; i < sourceText.length(); i++) {
            if (sourceText.charAt(i) == '{') {
                // Trace: in "ab{cd}e" the brace at 2 gives start 2, and the closing brace at 5
                // gives end 5 - 1 = 4, so "cd" in "abcde" is both colored and clickable.
                startPos = i - clickableCount * 2;
            } else if (sourceText.charAt(i) == '}') {
                //结束位置需减去开头 { 所占的一个字符
                int endPos = i - 1 - clickableCount * 2;

                if (startPos == -1) continue;

                ForegroundColorSpan span = new ForegroundColorSpan(titleColor);
                colored.setSpan(clickableSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                colored.setSpan(span, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                clickableCount++;
            }
        }

        targetTextView.setText(colored);
        // A ClickableSpan gets taps only when the TextView uses LinkMovementMethod.
        targetTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (context != null) {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                manager.getDefaultDisplay().getMetrics(outMetrics);
            }
        }
        return outMetrics;
    }

    public static UiUtil getInstance() {
        if (instance == null) {
            throw new RuntimeException("UiUtil should call getInstance() with construct first");
        }
        return instance;
    }

    public static UiUtil init(Context context) {
        if (instance == null) {
            instance = new UiUtil(context);
        }
        return instance;
    }

    static public boolean isLandscape(Activity context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static float dpToPx(Context context, final int dp) {
        final DisplayMetrics metrics = getDisplayMetrics(context);
        return dp * metrics.density;
    }

    public int scaleWidth(int width) {
        return Math.round(width * screenShortSide / 1080);
    }

    public int scaleHeight(int height) {
        // Example: on a 720x1280 portrait screen the sides are 720 and 1250, so scaleWidth(100) =
        // round(100*720/1080) = 67 and scaleHeight(100) = round(100*1250/1890) = 66.
        return Math.round(height * screenLongSide / (1920 - heightReserve));
    }
}
