// Stand-in for the Android support library's NotificationCompat (support-v4 is served only as r7,
// which lacks setProgress and build): the called members, handed on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

	/**
	 * The support library's Builder has many more setters; only these exist here.
	 */
	public static class Builder {

		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setProgress(int max, int progress, boolean indeterminate) {
			mBuilder.setProgress(max, progress, indeterminate);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}
}
