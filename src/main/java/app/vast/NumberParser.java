/*
 * Parses strings into Integer, Long or Double wrapped in this package's Optional, where a held
 * null means no value. Each to* method rejects blank input, trims, checks a regex and only then
 * parses; each get* method unwraps that result with a caller default. isNumeric accepts a wider
 * set of strings than any parser here.
 */
package app.vast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberParser {
    public static final Pattern INTEGER_PATTERN = Pattern.compile("[-+]?\\d+");
    public static final Pattern DECIMAL_PATTERN = Pattern.compile("[-+]?\\d*\\.\\d+");
    /**
     * Also matches several dots, e.g. "1.2.3", and only isNumeric uses it.
     */
    public static final Pattern FLOAT_PATTERN = Pattern.compile("[-+]?\\d*[\\.\\d]*\\.\\d+");

    /**
     * Uses a raw Optional and casts; "1.5" gives 1.5, while "1e3" or "1." fall back to defaultVal
     * because neither pattern accepts them.
     */
    public static Double getDouble(String numberStr,Double defaultVal){
        Optional optional = NumberParser.toDouble(numberStr);
        return (Double) optional.orElse(defaultVal);
    }

    public static Integer getInteger(String numberStr,Integer defaultVal){
        Optional<Integer> integerOptional = NumberParser.toInteger(numberStr);
        return integerOptional.orElse(defaultVal);
    }

    /**
     * The primitive default is boxed, so the result is never null.
     */
    public static  Long getLong(String numberStr,long defaultVal){
        Optional<Long> longOptional = NumberParser.toLong(numberStr);
        return longOptional.orElse(defaultVal);
    }

    public static boolean isNumeric(String numberStr) {
        if (StringUtils.isBlank(numberStr)) {
            return false;
        }

        Matcher matchInteger = INTEGER_PATTERN.matcher(numberStr.trim());
        Matcher matchDecimal = DECIMAL_PATTERN.matcher(numberStr.trim());
        Matcher matchFloat = FLOAT_PATTERN.matcher(numberStr.trim());

        // Signs and surrounding whitespace are allowed, so " -42 " counts, but exponents such as
        // "2e5" do not.
        if (matchInteger.matches() || matchDecimal.matches() || matchFloat.matches()) {
            return true;
        }

        return false;
    }

    public static Optional<Double> toDouble(String numberStr) {
        if (StringUtils.isBlank(numberStr)) {
            return Optional.<Double>of(null);
        }

        // Checking both patterns lets ".5" give 0.5 and "7" give 7.0; a string that passed either
        // pattern parses without exception.
        Matcher matchInteger = INTEGER_PATTERN.matcher(numberStr.trim());
        Matcher matchDecimal = DECIMAL_PATTERN.matcher(numberStr.trim());

        if (matchInteger.matches() || matchDecimal.matches()) {
            return Optional.<Double>of(Double.parseDouble(numberStr.trim()));
        }
        return Optional.<Double>of(null);
    }

    public static Optional<Integer> toInteger(String numberStr){
        if (StringUtils.isBlank(numberStr)) {
            return Optional.<Integer>of(null);
        }

        Matcher matchInteger = INTEGER_PATTERN.matcher(numberStr.trim());
        if (matchInteger.matches()) {
            // The regex has no digit limit, so "99999999999" matches; out of range it is empty.
            try {
                return Optional.of(Integer.parseInt(numberStr.trim()));
            } catch (NumberFormatException e) {
                return Optional.<Integer>of(null);
            }
        }
        return Optional.<Integer>of(null);
    }

    public static Optional<Long> toLong(String numberStr){
        if (StringUtils.isBlank(numberStr)) {
            return Optional.<Long>of(null);
        }

        Matcher matchInteger = INTEGER_PATTERN.matcher(numberStr.trim());
        if (matchInteger.matches()) {
            // Values beyond the long range still match the pattern and are empty.
            try {
                return Optional.of(Long.parseLong(numberStr.trim()));
            } catch (NumberFormatException e) {
                return Optional.<Long>of(null);
            }
        }
        return Optional.<Long>of(null);
    }

}
