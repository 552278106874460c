/*
 * Advertises the local venue server over DNS-SD through Android's network service discovery and
 * browses for other services of the same type. Each peer it finds is resolved, and its IPv4 HTTP
 * base URL is passed to the LAN discovery helper. start registers the advertisement, starts
 * browsing and watches Wi-Fi networks. close undoes these three and then closes the helper.
 * Network changes refresh the server's LAN addresses and the helper.
 */
package org.privelor.app.matside

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

class AndroidVenueDiscovery(context: Context, private val server: AndroidLocalVenueServer) : AutoCloseable {
    /**
     * getSystemService may return null, so every use of nsd and connectivity goes through ?. and
     * becomes a no-op when the service is absent.
     */
    private val nsd = context.getSystemService(NsdManager::class.java)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val lan = VenueLanDiscovery(server)

    private val registration = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(info: NsdServiceInfo) {
            Log.i("PriveLorDiscovery", "NSD advertised ${info.serviceName}")
        }
        override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) {
            Log.w("PriveLorDiscovery", "NSD registration $code")
        }
        override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
        override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) = Unit
    }

    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(type: String) = Unit
        override fun onServiceLost(info: NsdServiceInfo) = Unit
        override fun onDiscoveryStopped(type: String) = Unit
        override fun onStartDiscoveryFailed(type: String, code: Int) {
            Log.w("PriveLorDiscovery", "NSD discovery $code")
        }
        override fun onStopDiscoveryFailed(type: String, code: Int) = Unit
        override fun onServiceFound(info: NsdServiceInfo) {
            // Found services carry no address yet, so each one is resolved to get its host and
            // port; failed resolves are ignored.
            nsd?.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, code: Int) = Unit
                override fun onServiceResolved(info: NsdServiceInfo) {
                    val host = info.host?.hostAddress?.takeIf { ':' !in it } ?: return
                    lan.discover("http://$host:${info.port}")
                }
            })
        }
    }

    private val networks = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = lan.refresh()
        // The server's LAN addresses are refreshed before the helper is refreshed.
        override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
            server.refreshLanAddresses()
            lan.refresh()
        }
    }

    /**
     * Both NSD calls are wrapped in runCatching, so a failed registration or browse does not stop
     * the later steps; the network callback registration is not wrapped, so its exception reaches
     * the caller.
     */
    fun start() {
        lan.start()
        runCatching {
            nsd?.registerService(NsdServiceInfo().apply {
                // The name is PriveLor- plus the first 12 characters of the publisher key hex, and
                // the advertised port is the server's bound port.
                serviceName = "PriveLor-${server.publisherPubkeyHex.take(12)}"
                serviceType = "_privelor._tcp."
                port = server.boundPort
            }, NsdManager.PROTOCOL_DNS_SD, registration)
        }
        runCatching { nsd?.discoverServices("_privelor._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery) }
        connectivity?.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            networks,
        )
    }

    /**
     * Each unregister is wrapped separately, so one failure does not skip the others; the helper
     * is closed last.
     */
    override fun close() {
        runCatching { nsd?.stopServiceDiscovery(discovery) }
        runCatching { nsd?.unregisterService(registration) }
        runCatching { connectivity?.unregisterNetworkCallback(networks) }
        lan.close()
    }
}
