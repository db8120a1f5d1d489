package com.jalriria.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.jalriria.ShakerApplication;

public class HapticUtils {

    public static boolean hasHapticFeedbackSupport() {
        Vibrator v = (Vibrator) ShakerApplication.get().getSystemService(Context.VIBRATOR_SERVICE);
        return (v != null && v.hasVibrator());
    }

    /**
     * percentForce is expected in 0..100; 50 gives amplitude 127 (127.5 truncated) and 100 gives
     * 255, while 0 does not vibrate. Before API 26 only the duration is used. Without amplitude control the default strength
     * is used.
     */
    public static void vibrateStart(int percentForce, int timeMillis) {
        Vibrator v = (Vibrator) ShakerApplication.get().getSystemService(Context.VIBRATOR_SERVICE);

        if (v != null && v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (v.hasAmplitudeControl()) {
                    // Maps 0..100 to 0..255; a force of 0 gives amplitude 0, which is no vibration
                    int amplitude = percentForce * 255 / 100;
                    if (amplitude > 0)
                        v.vibrate(VibrationEffect.createOneShot(timeMillis, amplitude));
                }
                else {
                    v.vibrate(VibrationEffect.createOneShot(timeMillis, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            }
            else {
                v.vibrate(timeMillis);
            }
        }
    }

    /**
     * Cancels any running vibration; does nothing on devices without a vibrator.
     */
    public static void vibrateStop() {
        Vibrator v = (Vibrator) ShakerApplication.get().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            v.cancel();
        }
    }

}
