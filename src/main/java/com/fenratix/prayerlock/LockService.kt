package com.fenratix.prayerlock

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.os.IBinder
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.fenratix.lockkit.LockTheme
import com.fenratix.lockkit.QuietMode
import com.fenratix.prayerlock.ui.LockOverlayContent

/**
 * Foreground service that keeps the lock (or the strict question) over every app in a full-screen
 * overlay while [LockUi.mode] is not None, and ticks the engine every second meanwhile.
 */
class LockService : Service(), LifecycleOwner, SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

    private var overlay: View? = null
    private var player: MediaPlayer? = null
    private val tick = object : Runnable {
        override fun run() {
            Scheduler.run(this@LockService)
            update()
            main.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        saved.performRestore(null)
        registry.currentState = Lifecycle.State.RESUMED
        main.postDelayed(tick, 1000)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(Notifier.LOCK_ID, Notifier.lock(this))
        // A restart of the process brings the engine's lock back first.
        Scheduler.restoreUi(PrayerApp.get(this).engine)
        begin(intent?.getBooleanExtra(ADHAN, false) == true)
        return START_STICKY
    }

    /** Plays the adhan if told to, silences the phone for a lock, and shows the overlay. */
    fun begin(adhan: Boolean) {
        if (adhan && player == null) player = Adhan.play(this)
        if (LockUi.mode == LockUi.Mode.Lock && PrayerApp.get(this).engine.config.silenceDuringLock != false) QuietMode.begin(this)
        update()
    }

    /** Checks the mode once the current work is done: the lock may be followed straight away by the strict question. */
    fun stopWhenIdle() { main.post { update() } }

    private fun update() {
        if (LockUi.mode != LockUi.Mode.Lock) { player?.release(); player = null }
        if (LockUi.mode == LockUi.Mode.None) { stopSelf(); return }
        if (overlay == null && Settings.canDrawOverlays(this)) {
            val view = ComposeView(this).apply {
                setViewTreeLifecycleOwner(this@LockService)
                setViewTreeSavedStateRegistryOwner(this@LockService)
                setContent { LockTheme { LockOverlayContent(PrayerApp.get(this@LockService)) } }
            }
            getSystemService(WindowManager::class.java).addView(view, WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE,
            ))
            overlay = view
        }
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        overlay?.let { getSystemService(WindowManager::class.java).removeView(it) }
        overlay = null
        player?.release()
        player = null
        registry.currentState = Lifecycle.State.DESTROYED
        instance = null
        // With no service left, this ends quiet mode.
        Scheduler.sync(this)
        super.onDestroy()
    }

    companion object {
        private const val ADHAN = "adhan"
        var instance: LockService? = null

        fun start(ctx: Context, adhan: Boolean) {
            instance?.let { it.begin(adhan); return }
            ctx.startForegroundService(Intent(ctx, LockService::class.java).putExtra(ADHAN, adhan))
        }
    }
}
