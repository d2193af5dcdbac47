package com.veldano.clustering.autoscale;

class CloudWatchRetry implements Runnable {
    final AutoScale scale;

    CloudWatchRetry(AutoScale scale) {
        this.scale = scale;
    }

    public void run() {
        try {
            AutoScale.log.info("Will retry cloudwatch");
            Thread.sleep(10_000);
            // Retries only if no role came in during the wait; any exception, including
            // interruption, is silently dropped.
            if (scale.role == null) {
                AutoScale.log.info("Retry cloudwatch");
                scale.activateCluster();
            }
        } catch (Exception ex) {
        }
    }
}
