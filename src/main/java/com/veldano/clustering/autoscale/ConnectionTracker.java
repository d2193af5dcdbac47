/*
 * Listens for ended connections to release autoscale bookkeeping. A disconnect that carries both a
 * clusterPass and a publicIp connect parameter is treated as an edge leaving and is unregistered
 * by that IP. Otherwise the connection's autoscale attributes decide: publish markers are cleared,
 * and a subscriber lowers its stream's shared count in AutoScale.streamCounts while holding that
 * map's lock.
 */
package com.veldano.clustering.autoscale;

import com.veldano.cluster.streams.Provision;

import org.red5.server.api.IConnection;
import org.red5.server.api.listeners.IConnectionListener;

class ConnectionTracker implements IConnectionListener {
    final AutoScale scale;

    ConnectionTracker(AutoScale scale) {
        this.scale = scale;
    }

    @Override
    public void notifyConnected(IConnection connection) {

    }

    @Override
    public void notifyDisconnected(IConnection connection) {
        // determine if this was an edge / node disconnecting and mark it as inactive
        String publicIp = null;
        String token = null;
        // Connect params may be absent; such a connection falls through to the attribute checks.
        if (connection.getConnectParams() != null) {
            for (String key : connection.getConnectParams().keySet()) {
                AutoScale.log.trace("  {} {} ", key, connection.getConnectParams().get(key));
                if (key.equals("clusterPass")) {
                    token = connection.getConnectParams().get(key).toString();
                } else if (key.equals("publicIp")) {
                    publicIp = connection.getConnectParams().get(key).toString();
                }
            }
        }
        // Both values are needed; a connection with only one of them is handled as a client.
        if (publicIp != null && token != null) {
            scale.unregisterEdge(publicIp);
        } else {
            if (connection.hasAttribute("autoscale-publish")) {
                connection.setAttribute("autoscale-publish", null);
                connection.setAttribute("autoscale-publish-name", null);
            } else if (connection.hasAttribute("autoscale-subscribe")) {
                // Holding the map's lock keeps the read, decrement and put together against other
                // code that locks the same map.
                synchronized (scale.streamCounts) {
                    String key = Provision.makeGuid(connection.getAttribute("autoscale-subscribe").toString(),
                            connection.getAttribute("autoscale-subscribe-name").toString());
                    Number count = scale.streamCounts.get(key);
                    if (count != null) {
                        // The count is floored at zero, so 0 stays 0; a key with no entry is left
                        // unset rather than added.
                        count = count.intValue() - 1;
                        if (count.intValue() < 0)
                            count = 0;
                        scale.streamCounts.put(key, count);
                    }
                }
            }
        }
    }
}
