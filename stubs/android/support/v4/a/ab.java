// Stand-in for the Android support library's notification builder under its short names (ab.d);
// hands on to the real NotificationCompat.Builder of support-compat. Not the real library.
package android.support.v4.a;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class ab {

    /** Notification builder. */
    public static class d {
        private final NotificationCompat.Builder builder;

        public d(Context context) {
            builder = new NotificationCompat.Builder(context);
        }

        /** Sets the title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Sets the text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Sets the small icon. */
        public d a(int iconRes) {
            builder.setSmallIcon(iconRes);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }
}
