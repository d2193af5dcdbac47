/*
 * Runnable that reports a stream publish to AutoScale, using the path without its leading slash as
 * the app name and a sanitized stream name.
 */
package com.veldano.clustering.autoscale;

class CloudWatchPublishTask implements Runnable {
    final String path;
    final String streamName;
    final AutoScale scale;

    CloudWatchPublishTask(AutoScale scale, String path, String streamName) {
        this.scale = scale;
        this.path = path;
        this.streamName = streamName;
    }

    public void run() {
        String appName = path;
        // Only one slash is removed: "/live" becomes "live", while "//live" becomes "/live".
        if (appName.startsWith("/")) {
            appName = appName.substring(1);
        }
        AutoScale.notifyCloudWatchPublish(appName, StreamUtils.getSanitizedStreamName(streamName));
    }
}
