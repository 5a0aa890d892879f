/*
 * Stateless helpers that build strings, StringBuilders, maps, bundles and analytics parameters,
 * plus a few arithmetic formulas. The methods share no state. The append methods change the
 * builder passed in, and those that return a value return the builder's whole contents, not just
 * the appended part. Null string arguments follow Kotlin concatenation and become "null".
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.ParserException
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import org.xmlpull.v1.XmlPullParser
import java.lang.reflect.Type
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.sin

object StringHelper {
    /**
     * Nulls print as "null": ("a", 5, null) gives "a5null".
     */
    fun concatStringLongString(p1: String?, p2: Long, p3: String?): String {
        return p1 + p2 + p3
    }

    fun concatStringUri(p1: String?, p2: Uri?): String {
        return p1 + p2
    }

    fun concatStringFragmentString(p1: String?, p2: Fragment?, p3: String?): String {
        return p1 + p2 + p3
    }

    @JvmStatic
    fun concatTwoStrings(p1: String?, p2: String?): String {
        return p1 + p2
    }

    @JvmStatic
    fun concatThreeStrings(p1: String?, p2: String?, p3: String?): String {
        return p1 + p2 + p3
    }

    fun concatFourStrings(p1: String?, p2: String?, p3: String?, p4: String?): String {
        return p1 + p2 + p3 + p4
    }

    fun concatFiveStrings(p1: String?, p2: String?, p3: String?, p4: String?, p5: String?): String {
        return p1 + p2 + p3 + p4 + p5
    }

    fun concatStringType(p1: String?, p2: Type?): String {
        return p1 + p2
    }

    /**
     * Multiplies before dividing, with truncating division: (7, 3, 2, 1) gives 21 / 2 = 10, plus 1
     * = 11. A p3 of 0 throws ArithmeticException, and p1 * p2 can overflow before the division.
     */
    fun scaleDivideOffsetInt(p1: Int, p2: Int, p3: Int, p4: Int): Int {
        return p1 * p2 / p3 + p4
    }

    /**
     * Returns any earlier builder text too: a builder holding "x" with (4, "y") gives "x4y".
     */
    fun appendIntAndString(p1: StringBuilder, p2: Int, p3: String?): String {
        p1.append(p2)
        p1.append(p3)
        return p1.toString()
    }

    fun appendTwoStrings(p1: StringBuilder, p2: String?, p3: String?): String {
        p1.append(p2)
        p1.append(p3)
        return p1.toString()
    }

    fun appendThreeStrings(p1: StringBuilder, p2: String?, p3: String?, p4: String?): String {
        p1.append(p2)
        p1.append(p3)
        p1.append(p4)
        return p1.toString()
    }

    fun appendFourStrings(p1: StringBuilder, p2: String?, p3: String?, p4: String?, p5: String?): String {
        p1.append(p2)
        p1.append(p3)
        p1.append(p4)
        p1.append(p5)
        return p1.toString()
    }

    fun appendPositionDescription(p1: XmlPullParser, p2: StringBuilder, p3: String?): String {
        p2.append(p1.positionDescription)
        p2.append(p3)
        return p2.toString()
    }

    /**
     * Arrays.copyOf keeps the first p2 arguments and pads with null when p2 exceeds the array
     * length: args [a, b, c], p2 2 and "%s-%s" give "a-b". A negative p2 throws
     * NegativeArraySizeException.
     */
    fun formatWithArgs(p1: Array<Any?>, p2: Int, p3: String, p4: String?): String {
        val result = String.format(p3, *java.util.Arrays.copyOf(p1, p2))
        return result
    }

    /**
     * Same argument trimming as formatWithArgs. A null locale means String.format applies no
     * localization.
     */
    fun formatLocalizedWithArgs(p1: Array<Any?>, p2: Int, p3: Locale?, p4: String, p5: String?): String {
        val result = String.format(p3, p4, *java.util.Arrays.copyOf(p1, p2))
        return result
    }

    fun newBuilderChar(p1: Char): StringBuilder {
        return StringBuilder().append(p1)
    }

    /**
     * p1 is only the initial capacity, not content: (16, "a", "b", null, "c") gives "abnullc".
     */
    fun newBuilderIntFourStrings(p1: Int, p2: String?, p3: String?, p4: String?, p5: String?): StringBuilder {
        return StringBuilder(p1).append(p2).append(p3).append(p4).append(p5)
    }

    @JvmStatic
    fun newBuilderString(p1: String?): StringBuilder {
        return StringBuilder().append(p1)
    }

    /**
     * A null p1 becomes "null", so (null, 2) gives 6.
     */
    fun lengthPlus(p1: String?, p2: Int): Int {
        return p1.toString().length + p2
    }

    fun newBuilderStringIntString(p1: String?, p2: Int, p3: String?): StringBuilder {
        return StringBuilder().append(p1).append(p2).append(p3)
    }

    fun newBuilderMixedFive(p1: String?, p2: Int, p3: String?, p4: Int, p5: String?): StringBuilder {
        return StringBuilder().append(p1).append(p2).append(p3).append(p4).append(p5)
    }

    fun newBuilderStringLongString(p1: String?, p2: Long, p3: String?): StringBuilder {
        return StringBuilder().append(p1).append(p2).append(p3)
    }

    fun newBuilderTwoStrings(p1: String?, p2: String?): StringBuilder {
        return StringBuilder().append(p1).append(p2)
    }

    fun newBuilderThreeStrings(p1: String?, p2: String?, p3: String?): StringBuilder {
        return StringBuilder().append(p1).append(p2).append(p3)
    }

    fun newBuilderFiveStrings(p1: String?, p2: String?, p3: String?, p4: String?, p5: String?): StringBuilder {
        return StringBuilder().append(p1).append(p2).append(p3).append(p4).append(p5)
    }

    @JvmStatic
    fun sinLinear(p1: Double, p2: Double, p3: Double): Double {
        return sin(p1) * p2 + p3
    }

    fun unmodifiableCopy(p1: HashMap<Any?, Any?>): Map<Any?, Any?> {
        // Copies before wrapping, so later changes to p1 do not show. Mutating the result throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(HashMap<Any?, Any?>(p1))
    }

    /**
     * (5, 2, 3, 1) gives 3 * 3 + 1 = 10.
     */
    fun diffScaleOffset(p1: Float, p2: Float, p3: Float, p4: Float): Float {
        return (p1 - p2) * p3 + p4
    }

    fun logWarning(p1: Int, p2: String?, p3: Int, p4: String?) {
        // p4 is the log tag and p1 only the builder capacity: (0, "count=", 3, "T") logs "count=3"
        // under tag T.
        Log.w(p4, StringBuilder(p1).append(p2).append(p3).toString())
    }

    fun appendHex(p1: Int, p2: StringBuilder, p3: String?) {
        // Hex is lowercase with no prefix, and negatives show as unsigned: 255 gives "ff" and -1
        // gives "ffffffff".
        p2.append(Integer.toHexString(p1))
        p2.append(p3)
    }

    fun malformedContainerException(p1: Int, p2: String?, p3: Int, p4: Throwable?): ParserException {
        // The message is built as in concatWithInt and wrapped with p4 as the cause.
        return ParserException.createForMalformedContainer(StringBuilder(p1).append(p2).append(p3).toString(), p4)
    }

    fun putIntEntries(p1: Int, p2: HashMap<String?, Int>, p3: String?, p4: Int, p5: String?, p6: Int, p7: String?, p8: Int, p9: String?) {
        // Puts happen in argument order, so a repeated key keeps its last value: if p3 equals p9,
        // the key maps to p8.
        p2.put(p3, p1)
        p2.put(p5, p4)
        p2.put(p7, p6)
        p2.put(p9, p8)
    }

    fun hashMix(p1: String, p2: Int, p3: Int): Int {
        // Int arithmetic wraps silently on overflow.
        return (p1.hashCode() + p2) * p3
    }

    fun buildEventParams(p1: String, p2: String, p3: String, p4: String): EventParams.Builder {
        val c = EventParams.newBuilder()
        c.putString(p1, p2)
        c.putString(p3, p4)
        return c
    }

    fun logWarningWithCount(p1: String?, p2: Int, p3: String?) {
        Log.w(p3, p1 + p2)
    }

    fun putEventParams(p1: String, p2: EventParams.Builder, p3: String, p4: String, p5: String) {
        // Keys and values interleave: p1 goes under key p3 and p4 under key p5. Only the values
        // are normalized.
        p2.putString(p3, AnalyticsEvent.normalizeName(p1))
        p2.putString(p5, AnalyticsEvent.normalizeName(p4))
    }

    fun logError(p1: String?, p2: String?, p3: String?) {
        Log.e(p3, p1 + p2)
    }

    fun divDiffOffset(p1: Float, p2: Float, p3: Float, p4: Float): Float {
        // Float division by a p3 of 0 gives Infinity or NaN, not an exception. (6, 2, 2, 1) gives
        // 3.
        return (p1 - p2) / p3 + p4
    }

    fun appendStringCharString(p1: StringBuilder, p2: String?, p3: Char, p4: String?) {
        p1.append(p2)
        p1.append(p3)
        p1.append(p4)
    }

    fun concatWithInt(p1: Int, p2: String?, p3: Int): String {
        // p1 is capacity only: (0, "w=", 5) gives "w=5".
        return StringBuilder(p1).append(p2).append(p3).toString()
    }

    fun appendStringLongString(p1: StringBuilder, p2: String?, p3: Long, p4: String?) {
        p1.append(p2)
        p1.append(p3)
        p1.append(p4)
    }

    fun concatWithTwoInts(p1: Int, p2: String?, p3: Int, p4: String?, p5: Int): String {
        return StringBuilder(p1).append(p2).append(p3).append(p4).append(p5).toString()
    }

    fun appendStringTriple(p1: StringBuilder, p2: String?, p3: String?, p4: String?) {
        p1.append(p2)
        p1.append(p3)
        p1.append(p4)
    }

    fun createStringBundle(p1: String?, p2: String?): Bundle {
        val bundle = Bundle()
        bundle.putString(p1, p2)
        return bundle
    }

    fun concatWithLongValue(p1: Int, p2: String?, p3: Long, p4: String?): String {
        return StringBuilder(p1).append(p2).append(p3).append(p4).toString()
    }

    fun concatThreeStringsWithCapacity(p1: Int, p2: String?, p3: String?, p4: String?): String {
        return StringBuilder(p1).append(p2).append(p3).append(p4).toString()
    }

    fun appendStringQuad(p1: StringBuilder, p2: String?, p3: String?, p4: String?, p5: String?) {
        p1.append(p2)
        p1.append(p3)
        p1.append(p4)
        p1.append(p5)
    }

    fun appendSimpleName(p1: Class<*>, p2: StringBuilder, p3: String?): String {
        p2.append(p1.getSimpleName())
        p2.append(p3)
        return p2.toString()
    }

    /**
     * The simple name is written twice: class Foo with " vs " and "!" on an empty builder gives
     * "Foo vs Foo!". Anonymous classes have an empty simple name.
     */
    fun appendSimpleNamePair(p1: Class<*>, p2: StringBuilder, p3: String?, p4: String?): String {
        p2.append(p1.getSimpleName())
        p2.append(p3)
        p2.append(p1.getSimpleName())
        p2.append(p4)
        return p2.toString()
    }

    fun concatStringInt(p1: String?, p2: Int): String {
        return p1 + p2
    }

    fun concatStringIntString(p1: String?, p2: Int, p3: String?): String {
        return p1 + p2 + p3
    }

    fun concatStringIntStringInt(p1: String?, p2: Int, p3: String?, p4: Int): String {
        return p1 + p2 + p3 + p4
    }

    fun subtractScaledSum(p1: Int, p2: Int, p3: Int, p4: Int): Int {
        // (1, 2, 3, 10) gives 10 - 3 * 3 = 1.
        return p4 - (p1 + p2) * p3
    }

    fun concatMixedFive(p1: String?, p2: Int, p3: String?, p4: Int, p5: String?): String {
        return p1 + p2 + p3 + p4 + p5
    }

    fun concatStringLong(p1: String?, p2: Long): String {
        return p1 + p2
    }
}
