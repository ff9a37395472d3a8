/*
 * Holds one shared UTF-8 Charset constant for reuse across the package.
 */
package app.vast;

import java.nio.charset.Charset;

public final class Charsets {
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
