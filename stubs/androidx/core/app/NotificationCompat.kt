// Stand-in for androidx.core.app.NotificationCompat (Google's Maven repository is out of reach): its
// Builder hands on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun build(): Notification = builder.build()
    }
}
