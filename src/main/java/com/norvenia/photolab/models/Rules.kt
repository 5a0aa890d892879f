/*
 * Decides whether the current device satisfies a map of targeting rules. match walks the rules one
 * by one: an "installed" rule passes if any listed package is installed, and every other rule name
 * is split by check into a device-info key plus an Op suffix, with IN used when no suffix matches.
 * Op compares the lower-cased device value with the rule's parameters, either as substrings or as
 * integers. Every rule must pass for match to return true.
 */
package com.norvenia.photolab.models

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.stickers.utils.UtilsCommon
import java.util.Locale

class Rules {
    /**
     * Each constant is keyed by the suffix on a rule name; the string ops override check, while
     * the numeric ops override checkInt and are reached through the base check.
     */
    enum class Op(val suffix: String) {
        IN("_in") {
            // True when any non-null parameter, lower-cased, is a substring of the value; for
            // example, params ["sam"] match the value "samsung", and null entries are skipped.
            override fun check(currentValue: String, ruleParams: List<String?>) =
                ruleParams.any { it != null && it.lowercase(Locale.ROOT) in currentValue }
        },
        NIN("_nin") {
            override fun check(currentValue: String, ruleParams: List<String?>) =
                !IN.check(currentValue, ruleParams)
        },
        GT("_gt") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>) =
                currentValue > ruleParams.first()
        },
        GTE("_gte") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>) =
                currentValue >= ruleParams.first()
        },
        LT("_lt") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>) =
                currentValue < ruleParams.first()
        },
        LTE("_lte") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>) =
                currentValue <= ruleParams.first()
        },
        /**
         * Inclusive range from the first to the last parameter: params ["18","30"] give true for
         * the value 25 and false for 31, and a single parameter serves as both bounds.
         */
        BT("_bt") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>) =
                currentValue >= ruleParams.first() && currentValue <= ruleParams.last()
        },
        NBT("_nbt") {
            override fun checkInt(currentValue: Int, ruleParams: List<Int>) =
                currentValue < ruleParams.first() || currentValue > ruleParams.last()
        };

        @Throws(NumberFormatException::class, NullPointerException::class)
        open fun check(currentValue: String, ruleParams: List<String?>): Boolean {
            // Parses both sides as integers, so a non-numeric value or a null parameter throws,
            // and the catch in the companion's check turns that into a failed rule.
            return checkInt(currentValue.toInt(), ruleParams.map { it!!.toInt() })
        }

        /**
         * IN and NIN never reach this default because they override check instead.
         */
        open fun checkInt(currentValue: Int, ruleParams: List<Int>) = false
    }

    companion object {
        val TAG = KtUtils.getTag(Rules::class)
        private const val INSTALLED_RULE = "installed"

        /**
         * @param rules rule_name => [value1, value2,...]
         */
        @JvmStatic
        fun match(context: Context?, rules: Map<String, List<String?>?>?): Boolean {
            // Start time for the duration logged in the finally block, which runs on every return
            // path.
            val before = SystemClock.uptimeMillis()
            try {
                // No rules means no restriction, so the device matches.
                if (UtilsCommon.isEmpty(rules)) {
                    return true
                }

                // The context must be non-null once there are rules to test.
                val deviceInfo = AnalyticsDeviceInfo.getInstance(context!!)
                val opParams = deviceInfo.getDeviceInfoForRules(context)

                mainLoop@ for ((ruleName, params) in rules!!) {
                    // A rule with a blank name or a null or empty parameter list is ignored rather
                    // than failed, which also keeps first() and last() in the ops from seeing an
                    // empty list.
                    if (UtilsCommon.isEmpty(params) || TextUtils.isEmpty(ruleName)) {
                        continue
                    }

                    if (INSTALLED_RULE == ruleName) {
                        for (packageName in params!!) {
                            // do not interrupt with the first mismatch
                            if (Utils.isAppInstalled(packageName!!, context)) {
                                Log.d(
                                    TAG,
                                    "Check op " + INSTALLED_RULE + ": result=true; packageName=" + packageName
                                )
                                // One installed package is enough, so control skips to the next
                                // rule.
                                continue@mainLoop
                            }
                        }
                        Log.d(TAG, "No matching param: $ruleName: $params")
                        // None of the listed packages is installed, so the whole match fails.
                        return false
                    }

                    // Rules are combined with AND, so the first failing rule ends the loop with
                    // false.
                    if (!check(opParams, ruleName, params!!)) {
                        return false
                    }
                }

                return true
            } finally {
                Log.d(TAG, "matchRules time: " + (SystemClock.uptimeMillis() - before))
            }
        }

        /**
         * Resolves the op from the name's suffix; for example, "version_gte" becomes the key
         * "version" with GTE, while a name with no known suffix is looked up whole with IN.
         */
        private fun check(opParams: Map<String, String>, paramName: String, params: List<String?>): Boolean {
            var curParam = paramName
            var curOp = Op.IN
            for (op in Op.values()) {
                if (curParam.endsWith(op.suffix)) {
                    curOp = op
                    curParam = curParam.substring(0, curParam.length - op.suffix.length)
                    Log.d(TAG, "currentOp: $op; param=$curParam")
                    break
                }
            }

            // A key that is absent from the device info fails the rule.
            var currentValue = opParams[curParam] ?: return false
            currentValue = currentValue.lowercase(Locale.US)

            return try {
                val result = curOp.check(currentValue, params)
                Log.d(
                    TAG,
                    "Check op $curOp: result=$result; $curParam=$currentValue"
                )
                result
            } catch (ex: Throwable) {
                Log.w(TAG, "Check op $curOp failed: currentValue=$currentValue", ex)
                Log.d(TAG, "No matching param: $curParam: $params")
                false
            }
        }
    }
}
