package com.veldano.clustering.autoscale;

import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.http.ParseException;

class EdgeDroppedNotifier implements Runnable {

    final AutoScale scale;

    final String edge;

    EdgeDroppedNotifier(AutoScale scale, String edge) {
        this.scale = scale;
        this.edge = edge;
    }

    /**
     * Reports this edge as dropped; parse and IO failures are logged, and the drop is not
     * resent.
     */
    public void run() {
        JsonObject message = new JsonObject();
        message.addProperty("action", "dropped");
        message.addProperty("edge", edge);
        try {
            AutoScale.postToCloudWatch(message.toString());
        } catch (ParseException | IOException ex) {
            AutoScale.log.warn("EdgeDroppedNotifier", ex);
        }
    }
}
