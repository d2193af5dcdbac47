package com.veldano.clustering.autoscale;

import com.veldano.cluster.plugin.ClusterNode;

class ResetTask implements Runnable {
    final AutoScale scale;

    ResetTask(AutoScale scale) {
        this.scale = scale;
    }

    public void run() {
        try {
            // compareAndSet lets an active node be deactivated and reactivated once; the node
            // is reset and the cluster reactivated every run.
            if (scale.active.compareAndSet(true, false)) {
                ClusterNode.deactivateThis();
                ClusterNode.activateThis();
            }
            scale.resetNode();
            Thread.sleep(10_000);
            scale.activateCluster();
        } catch (Exception ex) {
            AutoScale.log.warn("Error resetting autoscale node", ex);
        }
    }
}
