/*
 * Stops, resets and releases a Compose effect's MediaPlayer at most once, with the shared
 * BooleanRef making every later dispose call return immediately.
 */
package com.taldefen.travelguard.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.internal.Ref

// 这里使用 Ref.BooleanRef 管理一次性资源释放，避免同一个 MediaPlayer 在跳出时被重复 stop/release。
class AlertSoundEffectDisposable(
    private val released: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val mediaPlayer: MediaPlayer?
) : DisposableEffectResult {
    override fun dispose() {
        if (released.element) return
        // The flag is set before releasing, so a release that throws is never retried.
        released.element = true
        // A null player is skipped, and runCatching swallows exceptions from stop, reset or
        // release.
        mediaPlayer?.runCatching {
            if (isPlaying) stop()
            reset()
            release()
        }
    }
}
