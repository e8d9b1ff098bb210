/*
 * Host part, not product code: the device's network. Robolectric's ConnectivityManager has a default
 * network that is neither online nor validated and never reports it to a registered callback, so
 * WorkManager's network constraint (NetworkType.CONNECTED) never holds and queued work never runs.
 * As Android does, a callback that registers is told of the default network, online, validated and
 * not blocked (WorkManager waits for both the capabilities and the blocked status).
 * Installed for every sandbox by robolectric.properties (shadows=).
 */
package stubs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

@Implements(ConnectivityManager::class)
class DeviceConnectivity : ShadowConnectivityManager() {
    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerNetworkCallback(request, callback, handler)
        announce(callback, handler) { request.canBeSatisfiedBy(it) }
    }

    @Implementation
    override fun registerDefaultNetworkCallback(callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerDefaultNetworkCallback(callback, handler)
        announce(callback, handler) { true }
    }

    private fun announce(callback: ConnectivityManager.NetworkCallback, handler: Handler?, matches: (NetworkCapabilities) -> Boolean) {
        val network = activeNetwork ?: return
        val capabilities = NetworkCapabilities(getNetworkCapabilities(network))
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
        ).forEach { shadowOf(capabilities).addCapability(it) }
        if (!matches(capabilities)) return
        val deliver = Runnable {
            if (callback !in networkCallbacks) return@Runnable
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, capabilities)
            callback.onBlockedStatusChanged(network, false)
        }
        // Without a handler Android calls back on its own connectivity thread, not on the main thread.
        if (handler != null) handler.post(deliver) else connectivityThread.execute(deliver)
    }

    private companion object {
        val connectivityThread: Executor = Executors.newSingleThreadExecutor { Thread(it, "ConnectivityThread").apply { isDaemon = true } }
    }
}
