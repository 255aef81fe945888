/*
 * Provides string helpers that cut text between markers, keep only digits, build text from offset
 * codes, read the locale's decimal separator, copy to the clipboard and capitalize words. The
 * resource and clipboard helpers depend on AppContext.context.
 */
package core.g;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.TextUtils;

import core.AppContext;
import core.ui.Activity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringUtils {

    public static String substringBetween(String text, String s, String e) {
        return substringBetweenFrom(text, s, e, 0);
    }

    public static String substringBetweenAfter(String text, String s, String e, String afterText) {
        // The marker search starts at the beginning of afterText, not after it, so s may match
        // inside afterText itself.
        int a = text.indexOf(afterText);
        if (a == -1)
            return "";
        return substringBetweenFrom(text, s, e, a);
    }

    /**
     * Returns the trimmed text between the first s at or after from and the next e after it, or ""
     * when either marker is missing; for "a[ x ]b" with "[" and "]" it returns "x".
     */
    public static String substringBetweenFrom(String text, String s, String e, int from) {
        int a = text.indexOf(s, from);
        if (a == -1)
            return "";
        a += s.length();
        int b = text.indexOf(e, a);
        if (b == -1)
            return "";
        return text.substring(a, b).trim();
    }

    public static List<String> listBetween(String text, String s, String e) {
        return listBetweenFrom(text, s, e, 0);
    }

    public static List<String> listBetweenFrom(String text, String s, String e, int from) {
        List<String> lst = new ArrayList<String>();
        int index = from;
        while (true) {
            int a = text.indexOf(s, index);
            if (a == -1)
                break;
            a += s.length();
            int b = text.indexOf(e, a);
            if (b == -1)
                break;
            lst.add(text.substring(a, b).trim());
            // The search resumes after the end marker, so matches never overlap: "[a][b]" yields
            // "a" and "b".
            index = b + e.length();
        }
        return lst;
    }

    public static String getString(int id) {
        return AppContext.context.getString(id);
    }

    public static String digitsOnly(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    /**
     * Each code is reduced by the array's length before becoming a char, so in a three-element
     * array every value drops by 3.
     */
    public static String buildStringFromCodes(int[] arr) {
        int bias = arr.length;
        StringBuilder sb = new StringBuilder();
        for (int x : arr) {
            sb.append((char) (x - bias));
        }
        return sb.toString();
    }

    public static String getDecimalSeparator() {
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        // Falls back to '/' when the default locale's format is not a DecimalFormat.
        char separator = '/';
        if (nf instanceof DecimalFormat) {
            separator = ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator();
        }
        return String.valueOf(separator);
    }

    public static void copyToClipboard(String s) {
        // Requires AppContext.context to be a core.ui.Activity; the clip label is empty.
        ClipboardManager clipboard = (ClipboardManager) ((Activity) AppContext.context).getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", s);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Lowercases the whole text first unless keepCase is set, so "hELLO wORLD" becomes "Hello
     * World".
     */
    public static String capitalizeWords(String text, boolean keepCase) {
        if (!keepCase)
            text = text.toLowerCase(Locale.getDefault());
        String[] words = TextUtils.split(text, " ");
        int len = words.length;
        for (int i = 0; i != len; i++) {
            try {
                // Consecutive spaces produce empty words, on which substring(0, 1) throws; the
                // exception is swallowed, so those words stay empty and the spacing is kept.
                words[i] = words[i].substring(0, 1).toUpperCase(Locale.getDefault()) + words[i].substring(1);
            } catch (Exception e) {
            }
        }
        return TextUtils.join(" ", words);
    }
}
