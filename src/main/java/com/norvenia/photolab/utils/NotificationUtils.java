/*
 * Creates notification channels when first needed, hands out builders tied to them, and reports
 * notification state for analytics. getNotificationBuilder and NotificationStatus both go through
 * ensureChannel, which creates a missing channel once, choosing importance and sound from its id.
 * A channel that already exists is left as the system or user configured it.
 * countActiveNotifications tallies shown notifications by two fixed ids, and
 * getActiveNotificationsJson formats that tally. NotificationStatus captures the global switch and
 * the per-channel switches as nullable Booleans and round-trips them through Gson with Boolean
 * adapters from JsonUtils.
 */
package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.internal.Primitives;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.informe.halloween.R;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.reflect.Type;
import java.util.Locale;

public class NotificationUtils {
    public static final String TAG = UtilsCommon.getTag(NotificationUtils.class.getSimpleName());

    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channel, @StringRes int channelName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Falls back to a builder with a null channel id when the notification service is missing
        // or ensureChannel returns false, which happens below Oreo where channels don't exist.
        return notificationManager != null && ensureChannel(context, notificationManager, channel, channelName) ?
                new NotificationCompat.Builder(context, channel) : new NotificationCompat.Builder(context, (String) null);
    }

    /**
     * Returns true once the channel exists and false only below Oreo; the manager must be
     * non-null. An existing channel returns early, so the importance and sound chosen below take
     * effect only when the channel is first created and never alter a channel already on the
     * device.
     */
    public static boolean ensureChannel(Context context, NotificationManager notificationManager, String channel, @StringRes int channelName) {
        if (!UtilsCommon.isOreo()) return false;

        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channel);
        if (notificationChannel != null) return true;

        // Importance follows the id: "high" gets IMPORTANCE_HIGH, "push" gets IMPORTANCE_DEFAULT,
        // and any other id, such as "saving_and_sharing" or "reminders", gets IMPORTANCE_LOW.
        boolean highPriority = NotificationUtils.CHANNEL_HIGH.equals(channel);
        boolean pushNotification = NotificationUtils.CHANNEL_PUSH_NOTIFICATION.equals(channel);
        notificationChannel = new NotificationChannel(channel, context.getString(channelName),
                highPriority ? NotificationManager.IMPORTANCE_HIGH :
                        (pushNotification ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW)
        );

        // Push and high priority channels keep the system's default sound and vibration
        if (!pushNotification && !highPriority) {
            // A failure to silence the channel is logged and swallowed, so the channel is still
            // created, just with default sound.
            try {
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
            } catch (Throwable ex) {
                ex.printStackTrace();
                AnalyticsUtils.logException(ex, null);
            }
        }

        notificationManager.createNotificationChannel(notificationChannel);
        return true;
    }

    private static final String CHANNEL_SHARING = "saving_and_sharing";

    public static NotificationCompat.Builder getSavingAndSharingBuilder(Context context) {
        return getNotificationBuilder(context, CHANNEL_SHARING, R.string.share_notification_channel);
    }

    /**
     * Channel ids are also matched as strings in ensureChannel and NotificationStatus; changing
     * one makes a new channel on devices instead of renaming the old one.
     */
    private static final String CHANNEL_REMINDERS = "reminders";

    private static final String CHANNEL_PUSH_NOTIFICATION = "push";

    private static final String CHANNEL_HIGH = "high";

    /**
     * Returns null when counting is unavailable. Example: two push and no local notifications give
     * {"push":2,"loc":0}, and Locale.US keeps the digits ASCII.
     */
    public static String getActiveNotificationsJson(Context context) {
        Pair<Integer, Integer> notifications = countActiveNotifications(context);
        if (notifications == null) return null;

        String json = String.format(Locale.US, "{\"push\":%d,\"loc\":%d}",
                notifications.first, notifications.second);
        return json;
    }

    // Counts active push and local notifications; null if not supported or on error
    public static Pair<Integer, Integer> countActiveNotifications(Context context) {
        // getActiveNotifications needs API 23, so older devices get null rather than zero counts.
        if (!UtilsCommon.isMarshmallow()) return null;

        // Any failure, including a null service, lands in the catch and yields null.
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications(); //API Level 23 required
            int activePush = 0;
            int activeLoc = 0;

            if (!UtilsCommon.isEmpty(notifications)) {
                for (StatusBarNotification notification : notifications) {
                    if (notification != null) {
                        // Only two fixed ids are counted, the first as push and the second as
                        // local; every other id is ignored.
                        if (notification.getId() == 1578734135) {
                            ++activePush;
                        } else if (notification.getId() == 659457524) {
                            ++activeLoc;
                        }
                    }
                }
            }

            return Pair.create(activePush, activeLoc);
        } catch (Throwable ex) {
            ex.printStackTrace();
            AnalyticsUtils.logException(ex, context);
        }

        return null;
    }

    /**
     * Immutable snapshot of whether notifications are enabled overall and per channel. Each
     * channel field is null when unknown: below Oreo, with no notification service, after an
     * exception, or for the high channel when it was never created.
     */
    @SuppressWarnings("WeakerAccess")
    public static class NotificationStatus {
        /**
         * Checking reminders and push creates those channels if they are missing, through
         * isChannelEnabled, while the high channel is only read and never created here.
         */
        @SuppressLint("NewApi")
        public NotificationStatus(Context context) {
            areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

            // Locals collect the results so each final field is assigned exactly once after the
            // try blocks.
            Boolean areHighPriorityChannelEnabled = null;
            Boolean areReminderEnabled = null;
            Boolean arePushChannelEnabled = null;

            // Each channel is checked in its own try, so one failure still leaves the other
            // results.
            if (UtilsCommon.isOreo()) {
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    try {
                        areReminderEnabled = isChannelEnabled(context,
                                notificationManager, NotificationUtils.CHANNEL_REMINDERS,
                                R.string.extra_push_notification_channel);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        AnalyticsUtils.logException(ex, context);
                    }
                    try {
                        arePushChannelEnabled = isChannelEnabled(context,
                                notificationManager, NotificationUtils.CHANNEL_PUSH_NOTIFICATION,
                                R.string.push_notification_channel);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        AnalyticsUtils.logException(ex, context);
                    }
                    try {
                        NotificationChannel highChannel =
                                notificationManager.getNotificationChannel(NotificationUtils.CHANNEL_HIGH);
                        if (highChannel != null) {
                            // A channel the user blocked has IMPORTANCE_NONE, so any other
                            // importance counts as enabled.
                            areHighPriorityChannelEnabled = highChannel.getImportance() !=
                                    NotificationManager.IMPORTANCE_NONE;
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        AnalyticsUtils.logException(ex, context);
                    }
                }
            }

            this.areHighPriorityChannelEnabled = areHighPriorityChannelEnabled;
            this.areReminderEnabled = areReminderEnabled;
            this.arePushChannelEnabled = arePushChannelEnabled;
        }

        /**
         * Returns null when ensureChannel fails or the channel can't be read back; otherwise true
         * unless its importance is IMPORTANCE_NONE.
         */
        private static Boolean isChannelEnabled(Context context,
                                                NotificationManager notificationManager,
                                                String channel, @StringRes int channelName) {
            if (ensureChannel(context, notificationManager, channel, channelName)) {
                NotificationChannel notificationChannel =
                        notificationManager.getNotificationChannel(channel);
                if (notificationChannel != null) {
                    return notificationChannel.getImportance() !=
                            NotificationManager.IMPORTANCE_NONE;
                }
            }

            return null;
        }

        /**
         * These serialized names are the JSON keys read and written by fromJson and toJson, so a
         * field can be renamed without changing the JSON.
         */
        @SerializedName("push")
        public final Boolean arePushChannelEnabled;

        @SerializedName("loc")
        public final Boolean areReminderEnabled;

        @SerializedName("high")
        public final Boolean areHighPriorityChannelEnabled;

        @SerializedName("all")
        public final Boolean areNotificationsEnabled;

        /**
         * Returns null for null or empty input. One shared IntToBooleanDeserializer is created
         * under a class lock if absent and registered for Boolean, so all four fields are read
         * through it.
         */
        public static NotificationStatus fromJson(String json) {
            if (TextUtils.isEmpty(json)) return null;

            GsonBuilder builder = new GsonBuilder();
            JsonUtils.IntToBooleanDeserializer deserializer = JsonUtils.IntToBooleanDeserializer.instance;
            if (deserializer == null) {
                synchronized (JsonUtils.IntToBooleanDeserializer.class) {
                    deserializer = JsonUtils.IntToBooleanDeserializer.instance;
                    if (deserializer == null) {
                        deserializer = new JsonUtils.IntToBooleanDeserializer();
                        JsonUtils.IntToBooleanDeserializer.instance = deserializer;
                    }
                }
            }
            builder.registerTypeAdapter(Boolean.class, deserializer);
            Object result = builder.create().fromJson(json, (Type) NotificationStatus.class);
            // Primitives.wrap returns a non-primitive class unchanged, so this is a checked cast
            // to NotificationStatus.
            return (NotificationStatus) Primitives.wrap(NotificationStatus.class).cast(result);
        }

        /**
         * Mirrors fromJson: the shared BooleanToIntSerializer is registered for Boolean, so all
         * four fields are written through it.
         */
        public String toJson() {
            GsonBuilder builder = new GsonBuilder();
            JsonUtils.BooleanToIntSerializer serializer = JsonUtils.BooleanToIntSerializer.instance;
            if (serializer == null) {
                synchronized (JsonUtils.BooleanToIntSerializer.class) {
                    serializer = JsonUtils.BooleanToIntSerializer.instance;
                    if (serializer == null) {
                        serializer = new JsonUtils.BooleanToIntSerializer();
                        JsonUtils.BooleanToIntSerializer.instance = serializer;
                    }
                }
            }
            builder.registerTypeAdapter(Boolean.class, serializer);
            return builder.create().toJson(this);
        }
    }
}
