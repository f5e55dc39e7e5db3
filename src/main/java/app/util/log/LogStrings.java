package app.util.log;

import android.util.Log;

/**
 * Utility methods for logging and string operations.
 */
public class LogStrings {
    /**
     * Creates and initialises a {@link StringBuilder} with a starting prefix.
     *
     * @param prefix text appended immediately to the builder.
     * @return builder seeded with {@code prefix}; callers may continue chaining
     * {@link StringBuilder#append(Object)} calls to extend the message.
     */
    public static StringBuilder startBuilder(String prefix) {
        // The builder is not pre-sized; callers append more text and call toString themselves.
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        return sb;
    }

    /**
     * Concatenates {@code prefix} and {@code value}.
     *
     * @param prefix text rendered before {@code value}.
     * @param value  value appended to {@code prefix}.
     * @return String containing the concatenated representation.
     */
    public static String concatPair(String prefix, Object value) {
        // String concatenation renders a null prefix or value as the text "null", so this does not
        // throw on null.
        return prefix + value;
    }

    /**
     * Concatenates {@code prefix + value + suffix}.
     *
     * @param prefix text rendered before {@code value}.
     * @param value  value appended to {@code prefix}.
     * @param suffix trailing literal appended after {@code value}.
     * @return concatenated String.
     */
    public static String concatTriple(String prefix, Object value, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * Writes a verbose log entry with {@code tag}.
     *
     * @param prefix  text rendered before {@code value}.
     * @param value   value appended after {@code prefix}.
     * @param logTag  tag forwarded to {@link Log}.
     */
    public static void logVerbose(String prefix, Object value, String logTag) {
        // The message is concatenated before the call, so the cost is paid even when verbose
        // output is filtered out.
        Log.v(logTag, prefix + value);
    }
}
