package com.veldano.clustering.autoscale;

import com.veldano.cluster.plugin.ClusterNode;

class ResetTask implements Runnable {
    final AutoScale scale;

    ResetTask(AutoScale scale) {
        this.scale = scale;
    }

    public void run() {
        try {
            // compareAndSet lets one pending reset deactivate and reactivate the node once; state
            // is cleared and reactivated every run.
            if (scale.resetPending.compareAndSet(true, false)) {
                ClusterNode.deactivateThis();
                ClusterNode.activateThis();
            }
            scale.clearState();
            Thread.sleep(10_000);
            scale.activateCluster();
        } catch (Exception ex) {
            AutoScale.log.warn("Error resetting autoscale node", ex);
        }
    }
}
