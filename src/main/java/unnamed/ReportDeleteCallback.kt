/*
 * Deletes the files of the given reports after a GraphResponse arrives. This happens only when
 * response.d is null and the boolean "success" read from response.e is true, and the file removed
 * is the one named by each report's b.
 */
package unnamed

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.anrreport.ANRHandler
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import org.json.JSONException

internal class ReportDeleteCallback(private val validReports: List<InstrumentData>) : GraphRequest.Callback {
    override fun onCompleted(response: GraphResponse) {
        val isSuccess: Boolean?

        if (CrashShieldHandler.isObjectCrashing(ANRHandler::class.java)) {
            return
        }

        try {
            if (response.d == null) {
                isSuccess = response.e?.getBoolean("success")
                // A null e gives a null isSuccess, which fails this check, so nothing is deleted.
                if (isSuccess == true) {
                    // the reports were sent, remove their files
                    for (report in validReports) {
                        InstrumentUtility.deleteFile(report.b)
                    }
                }
            }
        } catch (je: JSONException) {
            /* swallow */
        } catch (t: Throwable) {
            // A JSONException from reading the flag is ignored, while every other throwable goes
            // to CrashShieldHandler under ANRHandler.
            CrashShieldHandler.handleThrowable(t, ANRHandler::class.java)
        }
    }
}
