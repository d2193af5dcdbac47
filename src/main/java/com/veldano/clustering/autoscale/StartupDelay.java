/*
 * Runnable that only blocks its thread for 15 seconds so applications can start; an interruption
 * or other exception is logged as a warning.
 */
package com.veldano.clustering.autoscale;

class StartupDelay implements Runnable {
    final AutoScale scale;

    StartupDelay(AutoScale scale) {
        this.scale = scale;
    }

    public void run() {
        AutoScale.log.debug("Going to sleep for 15s to wait for all the apps to start-up");
        try {
            Thread.sleep(15000);
        } catch (Exception ex) {
            AutoScale.log.warn("Exception during AutoScale startup");
        }
    }
}
