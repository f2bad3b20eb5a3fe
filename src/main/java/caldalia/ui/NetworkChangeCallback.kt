/*
 * Reacts to network capability changes by re-running DataGuardService.updateVpnMode, but only
 * while the service is in BLOCK mode.
 */
package caldalia.ui

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.security.citadel.DataGuardService

class NetworkChangeCallback(private val service: DataGuardService) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        if (service.currentVpnMode == VpnMode.BLOCK) {
            service.updateVpnMode()
        }
    }
}
