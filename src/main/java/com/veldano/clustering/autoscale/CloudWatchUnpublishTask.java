/*
 * Runnable that reports a stream unpublish to AutoScale, passing the path without its leading
 * slash as the app name and the sanitized stream name.
 */
package com.veldano.clustering.autoscale;

class CloudWatchUnpublishTask implements Runnable {
    final String path;
    final String streamName;
    final AutoScale scale;

    CloudWatchUnpublishTask(AutoScale scale, String path, String streamName) {
        this.scale = scale;
        this.path = path;
        this.streamName = streamName;
    }

    public void run() {
        String appName = path;
        // Only one leading slash is removed, so "/live" gives "live" and "//live" gives "/live".
        if (appName.startsWith("/")) {
            appName = appName.substring(1);
        }
        AutoScale.notifyCloudWatchUnpublish(appName, StreamUtils.getSanitizedStreamName(streamName));
    }
}
