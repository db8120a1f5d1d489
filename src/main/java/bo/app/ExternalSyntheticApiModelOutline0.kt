package bo.app

import android.app.Notification
import android.app.job.JobInfo
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.net.Uri
import android.webkit.TracingConfig
import androidx.work.impl.foreground.SystemForegroundService

/**
 * Members use platform types added in API 24 and later, so call each only after checking
 * Build.VERSION.SDK_INT.
 */
public object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    public fun createTriggerContentUri(uri: Uri, flags: Int): JobInfo.TriggerContentUri {
        // Needs API 24; flags holds trigger flags such as FLAG_NOTIFY_FOR_DESCENDANTS.
        return JobInfo.TriggerContentUri(uri, flags)
    }

    @JvmStatic
    public fun createBlendModeColorFilter(color: Int, blendMode: BlendMode): BlendModeColorFilter {
        // Needs API 29; color is an ARGB color.
        return BlendModeColorFilter(color, blendMode)
    }

    @JvmStatic
    public fun createTracingConfigBuilder(): TracingConfig.Builder {
        return TracingConfig.Builder()
    }

    @JvmStatic
    public fun noOp() {
    }

    // Starts the service in the foreground with an explicit foreground service type.
    @JvmStatic
    public fun startForeground(systemForegroundService: SystemForegroundService, id: Int, notification: Notification, foregroundServiceType: Int) {
        // Needs API 29; foregroundServiceType is a bitmask.
        systemForegroundService.startForeground(id, notification, foregroundServiceType)
    }

    @JvmStatic
    public fun noOpSecond() {
    }

    @JvmStatic
    public fun noOpThird() {
    }

    @JvmStatic
    public fun noOpFourth() {
    }

    @JvmStatic
    public fun noOpFifth() {
    }

    @JvmStatic
    public fun noOpSixth() {
    }
}
