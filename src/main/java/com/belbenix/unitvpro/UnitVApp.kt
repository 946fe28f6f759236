package com.belbenix.unitvpro

import android.app.Application

/**
 * The Application: builds the network layer, the DNS list and the repository once per process,
 * checks for an upgrade or reinstall, and starts the TV display profile and the security watchdog.
 * When its UI is hidden (the app went to background) it writes the caches to disk.
 */
class UnitVApp : Application() {

    lateinit var networkManager: NetworkManager
        private set
    lateinit var dnsManager: DnsManager
        private set
    lateinit var repository: DataRepository
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        networkManager = NetworkManager(this)
        dnsManager = DnsManager(this)
        repository = DataRepository(networkManager, dnsManager)
        AppUpgradeCacheHelper.onAppStart(this)
        FixedTvDisplay.install(this)
        SecurityWatchdog.start(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level == TRIM_MEMORY_UI_HIDDEN) SessionCacheFlushHelper.flushOnAppBackground(this)
    }

    companion object {
        @JvmStatic
        lateinit var instance: UnitVApp
            private set
    }
}
