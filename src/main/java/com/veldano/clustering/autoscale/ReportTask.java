/*
 * Background loop that, once per configured interval, builds a JSON report from AutoScale and
 * sends it as the node's state, until stop() clears the volatile flag.
 */
package com.veldano.clustering.autoscale;

class ReportTask implements Runnable {
    final AutoScale scale;
    volatile boolean running;

    public ReportTask(AutoScale scale) {
        this.scale = scale;
        running = true;
    }

    public void run() {
        AutoScale.log.info("starting report thread for autoscale");
        // The interval is read once, so changing it later does not affect a loop that is already
        // running.
        long speed = AutoScale.config.getReportingSpeed();
        while (running) {
            try {
                Thread.sleep(speed);
                // Rechecked after the sleep so a stop() during the wait skips the send; send
                // failures are logged at debug level and the loop continues.
                if (running) {
                    scale.notifyCloudWatchForState(scale.makeJsonReport().toString());
                } else {
                    AutoScale.log.info("inactive, not reporting. {}", speed);
                }
            } catch (Exception e) {
                AutoScale.log.debug("Fail to deliver state to stream manager {}", e.getClass().getSimpleName());
            }
        }
        AutoScale.log.info("Reporter stopped");
    }

    public void stop() {
        running = false;
    }
}
