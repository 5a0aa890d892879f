/*
 * Orders InstrumentData through its own compareTo, and yields 0 while CrashShieldHandler reports
 * ANRHandler as crashing.
 */
package unnamed

import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.anrreport.ANRHandler
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.util.Comparator

internal object InstrumentDataComparator : Comparator<InstrumentData?> {
    override fun compare(o1: InstrumentData?, o2: InstrumentData?): Int {
        return if (CrashShieldHandler.isObjectCrashing(ANRHandler::class.java)) {
            0
        } else try {
            // A null argument throws at !! and is caught below, so for example compare(null, x)
            // returns 0 like any other failure.
            o1!!.compareTo(o2!!)
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ANRHandler::class.java)
            0
        }
    }
}
