// Stands in for the device's per-network DNS (libcore's InetAddress.getAllByNameOnNet, absent on the JDK):
// Network lookups resolve through the host's InetAddress, keeping ShadowNetwork's other behaviour.
package host

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
open class NetworkDnsShadow : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
