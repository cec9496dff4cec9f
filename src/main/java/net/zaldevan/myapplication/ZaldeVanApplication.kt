/*
 * Holds app-wide objects: an I/O coroutine scope under a SupervisorJob, so one failed launch does
 * not cancel the others, plus a session store and push registrar that are built lazily.
 */
package net.zaldevan.myapplication

import android.app.Application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ZaldeVanApplication : Application() {

    /** App-wide I/O scope for push token registration (no UI coupling). */
    val applicationIoScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Built on first access, so the keystore setup runs then rather than in onCreate.
     */
    val memberSessionStore: MemberSessionStore by lazy { MemberSessionStore(this) }

    val pushTokenRegistrar: PushTokenRegistrar by lazy {
        PushTokenRegistrar(this, memberSessionStore, applicationIoScope)
    }

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureDefaultChannel(this)
    }
}
