package com.quavebex.bagai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream's station, "/7.html" on the stream's host and port,
 * and parses it. A station that cannot be reached, or a page in another form, gives
 * AudioLoadResult.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, AudioLoadResult> {
	/**
	 * Gets the station's status.
	 */
	public interface Listener {
		void onShoutcastInfo(AudioLoadResult result);
	}

	/** A station that does not answer within this time counts as down. */
	private static final int TIMEOUT_MILLIS = 10000;

	private final Listener listener;

	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override protected AudioLoadResult doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)status.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
				StringBuilder page = new StringBuilder();
				for (String line; (line = reader.readLine()) != null; ) {
					page.append(line);
				}
				return parse(page.toString());
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			return AudioLoadResult.empty();
		}
	}

	@Override protected void onPostExecute(AudioLoadResult result) {
		listener.onShoutcastInfo(result);
	}

	/**
	 * The page's text, its markup left out, is one line of fields split by commas: current
	 * listeners, stream status (1 while a source is on air), peak listeners, maximum listeners,
	 * unique listeners, bitrate in kbps and the song title, which may itself hold commas.
	 * Example: "&lt;html&gt;&lt;body&gt;2,1,5,32,3,128,Artist - Song&lt;/body&gt;&lt;/html&gt;".
	 */
	static AudioLoadResult parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return AudioLoadResult.empty();
		}
		try {
			return new AudioLoadResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		}
		catch (NumberFormatException e) {
			return AudioLoadResult.empty();
		}
	}
}
