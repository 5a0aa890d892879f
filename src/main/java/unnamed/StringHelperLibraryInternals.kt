/*
 * Gathers small helpers that each wrap one or two calls into library classes. Some build a value
 * from an int or a time span, some pass a message to a log, and some add items to the caller's
 * lists before returning a new object. The object holds no fields, so no state carries from one
 * call to the next and the methods need no order of calls.
 */
package unnamed

import androidx.camera.core.CameraControl
import androidx.camera.core.impl.AutoValue_SurfaceConfig
import androidx.camera.core.impl.SurfaceCombination
import androidx.camera.core.impl.SurfaceConfig
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.recyclerview.widget.RecyclerView
import com.applovin.impl.sdk.c.b
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.internal.measurement.zzbl
import com.google.android.gms.internal.measurement.zzh
import com.google.android.gms.internal.mlkit_common.zzbf
import com.google.android.gms.internal.mlkit_common.zzbj
import com.google.android.gms.internal.mlkit_vision_common.zzad
import com.google.android.gms.internal.mlkit_vision_common.zzah
import com.google.android.gms.internal.mlkit_vision_face.zzcq
import com.google.android.gms.internal.mlkit_vision_face.zzcu
import com.google.android.gms.measurement.internal.zzgi
import com.google.firebase.perf.config.DeviceCacheManager
import com.google.firebase.perf.util.Optional
import com.vungle.warren.VungleLogger
import com.vungle.warren.error.VungleException
import android.os.Parcel
import java.util.concurrent.TimeUnit

/**
 * The part of StringHelper that calls obfuscated, private or package-private library members
 * (AppLovin, ML Kit, measurement, Vungle, Firebase Performance internals, RecyclerView's
 * exceptionLabel, AutoValue_SurfaceConfig) or libraries that are not served (CameraX, gms dynamic).
 * Kept out of the build for good (tools/left-out.txt, README).
 */
object StringHelperLibraryInternals {
    /**
     * Converts the amount p2, given in unit p1, to milliseconds before passing it with p3 to b.a;
     * for example, 2 with SECONDS gives 2000. TimeUnit.convert clamps to Long.MAX_VALUE or
     * Long.MIN_VALUE instead of overflowing.
     */
    fun createMillisParam(p1: TimeUnit, p2: Long, p3: String?): b {
        return b.a(p3, TimeUnit.MILLISECONDS.convert(p2, p1))
    }

    /**
     * The binder is read before recycle because a recycled parcel must not be read again, so the
     * caller must not use p1 after this call either.
     */
    fun readObjectWrapper(p1: Parcel): IObjectWrapper {
        val binder = IObjectWrapper.Stub.asInterface(p1.readStrongBinder())
        p1.recycle()
        return binder
    }

    /**
     * Each call makes a fresh zzbf, sets only the int p1 on it and builds the result, so no value
     * carries over from an earlier call; createCommonValue and createFaceValue follow the same
     * steps with their own builder types.
     */
    fun createCommonConfig(p1: Int): zzbj {
        val builder = zzbf()
        builder.zza(p1)
        return builder.zzb()
    }

    /**
     * Passes p2 to the logger that p1.zzaz() gives, through its zzd member; logInfoMessage and
     * logWarnMessage differ only in using zzj and zzk.
     */
    fun logDebugMessage(p1: zzgi, p2: String?) {
        p1.zzaz().zzd().zza(p2)
    }

    fun createCommonValue(p1: Int): zzah {
        val builder = zzad()
        builder.zza(p1)
        return builder.zzb()
    }

    fun logInfoMessage(p1: zzgi, p2: String?) {
        p1.zzaz().zzj().zza(p2)
    }

    fun createFaceValue(p1: Int): zzcu {
        val builder = zzcq()
        builder.zza(p1)
        return builder.zzb()
    }

    fun logWarnMessage(p1: zzgi, p2: String?) {
        p1.zzaz().zzk().zza(p2)
    }

    /**
     * Calls VungleLogger.d with p1, p2 and p3, then returns the exception made from p4 without
     * throwing it, so the caller must throw it itself.
     */
    fun logAndCreateException(p1: VungleLogger.LoggerLevel, p2: String, p3: String, p4: Int): VungleException {
        VungleLogger.d(p1, p2, p3)
        return VungleException(p4)
    }

    /**
     * Hands p2.c a CameraControl.OperationCanceledException whose message is p1.
     */
    fun cancelCompleter(p1: String?, p2: CallbackToFutureAdapter.Completer<*>) {
        p2.c(CameraControl.OperationCanceledException(p1))
    }

    /**
     * Calls zzh.zzh with p1.name, p2 and the list before reading from it. List.get throws
     * IndexOutOfBoundsException when p4 is outside 0 until p3.size.
     */
    fun getListItem(p1: zzbl, p2: Int, p3: List<Any?>, p4: Int): Any? {
        zzh.zzh(p1.name, p2, p3)
        return p3.get(p4)
    }

    /**
     * The !! throws NullPointerException on a null p1 before p2.d runs. The returned value comes
     * from p4.b and does not depend on p1 or p3.
     */
    fun storeAndGetOptional(p1: Long?, p2: DeviceCacheManager, p3: String, p4: Optional<*>): Any? {
        p2.d(p3, p1!!)
        return p4.b()
    }

    /**
     * Any text already in p2 comes before the label in the returned string, and p2 keeps the
     * appended label after the call.
     */
    fun appendExceptionLabel(p1: RecyclerView, p2: StringBuilder): String {
        p2.append(p1.exceptionLabel())
        return p2.toString()
    }

    /**
     * Only p2 is added to p1; the new config built from p3 and p4 is returned but not added here.
     */
    fun addConfigAndCreate(p1: MutableList<Any?>, p2: AutoValue_SurfaceConfig, p3: SurfaceConfig.ConfigType, p4: SurfaceConfig.ConfigSize): AutoValue_SurfaceConfig {
        p1.add(p2)
        return AutoValue_SurfaceConfig(p3, p4)
    }

    /**
     * p2 goes into p1 and p4 into p3, and the SurfaceCombination returned is a new one made with
     * no arguments.
     */
    fun addCombinationAndCreate(p1: MutableList<Any?>, p2: AutoValue_SurfaceConfig, p3: ArrayList<Any?>, p4: SurfaceCombination): SurfaceCombination {
        p1.add(p2)
        p3.add(p4)
        return SurfaceCombination()
    }
}
