// Stand-in for the Android support library's android.support.v4.app.NotificationCompat (not on
// Maven Central): the Builder and the two styles that the push code calls, handed on to the
// framework's android.app.Notification.Builder and its styles.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationCompat {

    /**
     * Each setter here hands its value straight to a framework Notification.Builder, so
     * notifications are built as the running API level's builder builds them; the support
     * library's Builder instead keeps the values itself and builds through its compat layer.
     */
    public static class Builder {
        final Notification.Builder framework;

        public Builder(Context context) {
            framework = new Notification.Builder(context);
        }

        /** Only API 26+ knows channels; earlier levels ignore the id. */
        public Builder setChannelId(String channelId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                framework.setChannelId(channelId);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            framework.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            framework.setLargeIcon(icon);
            return this;
        }

        public Builder setColor(int argb) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                framework.setColor(argb);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            framework.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            framework.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            framework.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            framework.setTicker(tickerText);
            return this;
        }

        public Builder setDefaults(int defaults) {
            framework.setDefaults(defaults);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            framework.setVibrate(pattern);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            framework.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return framework.build();
        }
    }

    /** A style attached to a Builder; build() builds that Builder with the style applied. */
    public abstract static class Style {
        Builder mBuilder;

        public Notification build() {
            return mBuilder.build();
        }
    }

    public static class BigTextStyle extends Style {
        final Notification.BigTextStyle framework;

        public BigTextStyle(Builder builder) {
            mBuilder = builder;
            framework = new Notification.BigTextStyle(builder.framework);
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            framework.setBigContentTitle(title);
            return this;
        }

        public BigTextStyle bigText(CharSequence cs) {
            framework.bigText(cs);
            return this;
        }
    }

    public static class BigPictureStyle extends Style {
        final Notification.BigPictureStyle framework;

        public BigPictureStyle(Builder builder) {
            mBuilder = builder;
            framework = new Notification.BigPictureStyle(builder.framework);
        }

        public BigPictureStyle setBigContentTitle(CharSequence title) {
            framework.setBigContentTitle(title);
            return this;
        }

        public BigPictureStyle setSummaryText(CharSequence cs) {
            framework.setSummaryText(cs);
            return this;
        }

        public BigPictureStyle bigPicture(Bitmap b) {
            framework.bigPicture(b);
            return this;
        }
    }
}
