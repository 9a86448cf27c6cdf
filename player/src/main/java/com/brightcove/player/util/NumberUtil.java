package com.brightcove.player.util;

import com.brightcove.player.logging.Log;

import java.util.Locale;

/**
 * Provides utility methods for safely manipulating numbers (needed only sometimes in rare situations).
 */
public class NumberUtil {
    private static final String TAG = NumberUtil.class.getSimpleName();
    /**
     * The three %d slots take the rejected value, then the lower and upper int bounds, in that
     * order.
     */
    private static final String boundsMessage = "long primitive value: %d cannot be safely converted to an int because it is " +
            "outside the bounds of the Integer data type (%d to %d), returning Integer.MIN_VALUE instead. Please use the " +
            "_LONG version of this property or variable instead.";

    /**
     * Converts a long into an int. This is usually unnecessary unless you are forced to convert
     * due to the outside world (meaning you are forced to use int instead of long for some reason).
     * The need to do this may be rare and would most likely occur when having to make a call
     * into third party code (another SDK for instance). You need to make a decision about
     * the long property you want to use:
     *
     * <p>1. If the long value you are previously using is within the bounds of the int data type
     * then you don't need to worry about this conversion or even use this method at all since it
     * will simply return the long as an int. i.e. Simply call any sane API as desired. This conversion
     * and therefore use of this method is only really necessary when the data type you need
     * to use is limited to int values.
     *
     * <p>2. If the long value is outside of the bounds of the int data type you will not wish
     * to call this method since it will result in the destruction of your data leaving
     * you with Integer.MIN_VALUE so that you have a valid int, but essentially the value
     * you are most likely looking for is now completely useless. You will either need
     * to not call the API you can from this method with the declared types you don't match
     * or if you absolutely must call the API with a long (i.e. API forces long), you will
     * need to perform a "safe" cast over to your downstream low level type so that you
     * can continue to work with that type. In other words, the logic will need to be adjusted
     * to get around the declared data type.
     *
     * @param value a long to be converted to an int, protected data loss will naturally occur if
     *              the value is outside the bounds of an int primitive. Safe conversion is not possible,
     *              but data loss is absolutely protected against by using this conversion method.
     * @return returns an int primitive value whose value is based on the bounds checking of the Integer
     * primitive data type. If the long type is within the bounds of the Integer data type,
     * the long value will be cast to an int and returned. int values range from -2^31 to 2^31 − 1. If your
     * long value is outside of those bounds, this method will not be able to perform the conversion
     * and will return Integer.MIN_VALUE to inform you that the value is outside of the bounds of the
     * Integer primitive data type. -2^31 to 2^31 − 1 is inclusive.
     */
    public static int safeLongToInt(long value) {
        // Both ends are inclusive, so Integer.MIN_VALUE and Integer.MAX_VALUE themselves convert
        // exactly, and the cast below cannot wrap.
        if ((value >= Integer.MIN_VALUE) && (value <= Integer.MAX_VALUE)) {
            return (int) value;
        } else {
            // The default locale only affects how the numbers in the warning are formatted, not
            // the value returned.
            Log.w(TAG, String.format(
                    Locale.getDefault(),
                    boundsMessage,
                    value,
                    (Integer.MIN_VALUE),
                    (Integer.MAX_VALUE)
            ));
            // Integer.MIN_VALUE doubles as the out-of-range marker, so a caller cannot tell it
            // apart from a real input of -2147483648 without checking the long first. For example,
            // 3000000000L gives -2147483648 here, where a plain cast would give -1294967296.
            return Integer.MIN_VALUE;
        }
    }
}
