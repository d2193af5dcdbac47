/*
 * When an application scope is created, registers the AutoScale plugin instance as both the
 * publish and the playback security handler on that scope's application adapter. The instance is
 * looked up from the license manager by plugin name. Other scope types and scope removals are
 * ignored.
 */
package com.veldano.clustering.autoscale;

import com.veldano.license.LicenseManager;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;

class ScopeListener implements IScopeListener {
    final AutoScale scale;

    ScopeListener(AutoScale scale) {
        this.scale = scale;
    }

    public void notifyScopeCreated(IScope scope) {
        if (scope.getType() == ScopeType.APPLICATION) {
            AutoScale.log.info("Adding mpeg-ts scope for {}", scope.getName());
            // A null handler skips registration.
            MultiThreadedApplicationAdapter appAdapter = (MultiThreadedApplicationAdapter) scope.getHandler();
            if (appAdapter != null) {
                AutoScale.log.info("Registered {}", appAdapter.getClass());
                // The same plugin instance serves as both publish and playback security.
                AutoScale manager = (AutoScale) LicenseManager.getInstance().getPlugin("VeldaNo-AutoScale");
                appAdapter.registerStreamPublishSecurity(manager);
                appAdapter.registerStreamPlaybackSecurity(manager);
            }
        }
    }

    public void notifyScopeRemoved(IScope scope) {

    }
}
