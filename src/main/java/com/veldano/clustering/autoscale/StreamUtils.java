/*
 * Cleans stream names by removing container prefixes.
 */
package com.veldano.clustering.autoscale;

public class StreamUtils {

	public static String getSanitizedStreamName(String streamName) {
		String sanitized = streamName;
		if(sanitized.contains(":")) {
			// Removes every mp4:, mp3: or f4v:, in any case, so "MP4:live" becomes "live".
			sanitized = sanitized.replaceAll("((?i)mp4:|(?i)mp3:|(?i)f4v:)", "");
		}
		return sanitized;
	}

}
