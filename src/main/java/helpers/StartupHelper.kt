/*
 * Schedules the repeating new-video alarm with MyApplication.context, so MyApplication.onCreate
 * must have run first.
 */
package helpers

import br.com.zenviza.notificacaodenovosvideos.MyApplication
import br.com.zenviza.notificacaodenovosvideos.services.NotificationEventReceiver

object StartupHelper {
    /** Schedules the repeating new-video check. */
    fun run() {
        NotificationEventReceiver.setupAlarm(MyApplication.context)
    }
}
