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
    public fun createTriggerContentUri(uri: Uri, i: Int): JobInfo.TriggerContentUri {
        // Needs API 24; i holds trigger flags such as FLAG_NOTIFY_FOR_DESCENDANTS.
        return JobInfo.TriggerContentUri(uri, i)
    }

    @JvmStatic
    public fun createBlendModeColorFilter(i: Int, blendMode: BlendMode): BlendModeColorFilter {
        // Needs API 29; i is an ARGB color.
        return BlendModeColorFilter(i, blendMode)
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
    public fun startForeground(systemForegroundService: SystemForegroundService, i: Int, notification: Notification, i2: Int) {
        // Needs API 29; i2 is the service type bitmask.
        systemForegroundService.startForeground(i, notification, i2)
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
