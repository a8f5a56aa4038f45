/*
 * Normalizes phone numbers and message text for comparison and checks whether a recipient string
 * looks like a phone number.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class StringUtils {
    public static
    @NonNull
    String formatNumber(@Nullable String number) {
        // Null gives an empty string; spaces, parentheses and hyphens are removed, so "(044)
        // 12-34" becomes "0441234".
        return number != null? number.replace(" ", "").replace("(", "").replace(")", "").replace("-", "") : "";
    }

    public static boolean isRecipientReachable(@NonNull String recipient) {
        // The whole string must match Patterns.PHONE, not merely contain a number.
        return !TextUtils.isEmpty(recipient) && Patterns.PHONE.matcher(recipient).matches();
    }

    /**
     * Pairs of a lowercase Cyrillic letter and the Latin letter that replaces it.
     */
    private static final List<Pair<Character, Character>> SIMILAR_CHARS = Arrays.asList(
            new Pair<>('а', 'a'),
            new Pair<>('в', 'b'),
            new Pair<>('д', 'g'),
            new Pair<>('е', 'e'),
            new Pair<>('к', 'k'),
            new Pair<>('м', 'm'),
            new Pair<>('н', 'h'),
            new Pair<>('о', 'o'),
            new Pair<>('р', 'p'),
            new Pair<>('с', 'c'),
            new Pair<>('т', 't'),
            new Pair<>('у', 'y'),
            new Pair<>('х', 'x'),
            new Pair<>('і', 'i')
    );

    public static String replaceSimilarAndToLowerCase(@NonNull String str) {
        // Lowercasing first means only lowercase pairs are needed; each Cyrillic letter is then
        // swapped for its Latin partner, e.g. "Вет" becomes "bet".
        String out = str.toLowerCase(Locale.getDefault());
        for (Pair<Character, Character> pair : SIMILAR_CHARS) {
            out = out.replace(pair.first, pair.second);
        }
        return out;
    }
}
