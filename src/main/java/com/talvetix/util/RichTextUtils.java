package com.talvetix.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.ColorInt;

public class RichTextUtils {

    /**
     * The text in one colour.
     */
    public static CharSequence stringWithColor(String text, @ColorInt int color) {
        SpannableString string = new SpannableString(text);
        string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * The text without leading and trailing white space, keeping its spans (Html.fromHtml often
     * ends in newlines).
     */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /**
     * A link span that hands its URL to a listener instead of opening it.
     */
    public static class CustomUrlSpan extends URLSpan {

        public interface OnCustomUrlSpanClickListener {
            void onClick(View widget, String url);
        }

        private final OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            super(url);
            _listener = listener;
        }

        @Override
        public void onClick(View widget) {
            _listener.onClick(widget, getURL());
        }
    }
}
