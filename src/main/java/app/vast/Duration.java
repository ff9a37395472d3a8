/*
 * Represents a length of time as a count of whole seconds, with factories from hours or seconds,
 * additions of minutes or seconds that return new instances, and a millisecond conversion that
 * checks for long overflow; equality and hashing depend only on the seconds count.
 */
package app.vast;

import java.io.Serializable;

public final class Duration implements Serializable
{
    public long durationInSec;
    public final static Duration ZERO = new Duration();

    public Duration()
    {
        this.durationInSec = 0;
    }

    public Duration(long durationInSec)
    {
        this.durationInSec = durationInSec;
    }

    /**
     * Multiplies two longs and throws ArithmeticException when the true product does not fit, e.g.
     * x = 2^40 and y = 2^30 wraps, and r / y then differs from x.
     */
    public static long safeMultiply(long x, long y) {

        long r = x * y;
        long ax = Math.abs(x);
        long ay = Math.abs(y);
        // If both magnitudes are below 2^31 the product fits in 62 bits and needs no check;
        // Math.abs(Long.MIN_VALUE) stays negative, so that value always reaches the division
        // check.
        if ((ax | ay) >>> 31 != 0) {
            // Some bits greater than 2^31 that might cause overflow
            // Check the result using the divide operator
            // and check for the special case of Long.MIN_VALUE * -1
            if (((y != 0) && (r / y != x)) ||
                    (x == Long.MIN_VALUE && y == -1)) {
                throw new ArithmeticException("long overflow");
            }
        }
        return r;
    }

    /**
     * Unboxes hours, so null throws NullPointerException; 2 hours gives 7200 seconds, and this
     * product is not overflow-checked.
     */
    public static Duration ofHours(Long hours)
    {
        return new Duration(hours*60*60);
    }

    public static Duration ofSeconds(Long seconds)
    {
        return new Duration(seconds);
    }

    public long getSeconds()
    {
        return durationInSec;
    }

    public Duration plusMinutes(Long minutes)
    {
        return new Duration(durationInSec+ (minutes*60));
    }

    public long toMillis()
    {
        // Any count above Long.MAX_VALUE / 1000 seconds throws instead of wrapping.
        return safeMultiply(durationInSec, 1000L);
    }

    public Duration plusSeconds(Long seconds)
    {
        return new Duration(durationInSec+ seconds);
    }

    @Override
    public boolean equals(Object obj) {
        // self check
        if (this == obj)
            return true;
        // null check
        if (obj == null)
            return false;
        // type check and cast
        if (getClass() != obj.getClass())
            return false;
        Duration other = (Duration) obj;
        if (durationInSec != other.durationInSec)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, the same mix Long.hashCode uses.
        int result = (int) (durationInSec ^ (durationInSec >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Duration{" +
                "durationInSec=" + durationInSec +
                '}';
    }


}
