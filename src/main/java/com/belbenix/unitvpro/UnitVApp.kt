package com.belbenix.unitvpro

import android.app.Application

/**
 * The Application: builds the network layer, the DNS list and the repository once per process,
 * checks for an upgrade or reinstall, and starts the TV display profile and the security watchdog.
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
        networkManager = NetworkManager()
        dnsManager = DnsManager(this)
        repository = DataRepository(networkManager, dnsManager)
        AppUpgradeCacheHelper.onAppStart(this)
        FixedTvDisplay.install(this)
        SecurityWatchdog.start(this)
    }

    companion object {
        @JvmStatic
        lateinit var instance: UnitVApp
            private set
    }
}
