/*
 * Builds a GET request to a suggestion service from a search string and an optional position,
 * downloads the reply and turns its JSON "suggestions" array into a string array. fetchSuggestions
 * assembles the query string and parses the reply, while fetchResponse does the blocking HTTP
 * read, so the call belongs on a background thread on Android. The token parameter is filled from
 * the location settings and the user id from the network handler of the shared AppCore instance.
 */
package se.pridatra.android.client.searchbar;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import se.pridatra.android.client.config.AppConfig;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.Waypoint;

public class SuggestionFetcher {

    /**
     * Returns null on any failure, whether in encoding, network, timeout or JSON parsing, because
     * every exception is caught and only logged; an empty array means the server sent an empty
     * suggestions list.
     */
    public static String[] fetchSuggestions(Waypoint position, String searchString) {
        try {
            Settings networkSettings = AppCore.getInstance().locationSettings;
            StringBuilder url = new StringBuilder();
            String serverUrl = "http://suggestions.mapvendor.example/suggestion/";
            url.append(serverUrl);
            url.append("?query=");
            // The query is form-encoded as UTF-8, so for example "main st" becomes "main+st".
            url.append(URLEncoder.encode(searchString, "utf-8"));
            // Without a position the parameter is left out entirely; otherwise latitude and
            // longitude are joined by a comma in their default string form.
            String searchPosition = position != null ? "&position=" + position.latitude + "," + position.longitude : "";
            url.append(searchPosition);

            url.append("&version=");
            url.append("1");

            url.append("&lang=");
            url.append("en");

            url.append("&token=");
            url.append(URLEncoder.encode(networkSettings.serverUrl, "utf-8"));

            url.append("&user_id=");
            url.append(AppCore.getInstance().networkHandler.getUserId());

            url.append("&limit=");
            url.append("6");

            // A reply without a "suggestions" key makes getJSONArray throw, which ends in the null
            // return even when the reply carries an error field.
            String response = fetchResponse(url.toString());
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonSuggestionArray = jsonObject.getJSONArray("suggestions");
            // optString gives an empty string, not null, when "error" is absent; an error is only
            // logged after the suggestions are copied, and they are still returned.
            String error = jsonObject.optString("error");

            int size = jsonSuggestionArray.length();
            String[] suggestions = new String[size];

            for (int i = 0; i < size; i++) {
                suggestions[i] = jsonSuggestionArray.getString(i);
            }
            if (error != null && !error.isEmpty()) {
                Log.e("SuggestionHandler", "Got error from server: " + error + " id " + Thread.currentThread().getId());
            }
            if (AppConfig.debug) {
                Log.d("SuggestionHandler", "Nof suggestions: " + suggestions.length + " id " + Thread.currentThread().getId());
            }

            return suggestions;
        } catch (Exception e) {
            Log.e("SuggestionHandler", "Failed to fetch suggestions for query: " + searchString + " and search position: " + position + ". Exception " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reads the whole body as text. readLine drops line breaks, so a multi-line reply is joined
     * without separators, which JSON parsing tolerates. An HTTP error status of 400 or above makes
     * getInputStream throw IOException, which reaches the caller after the finally block has run.
     */
    private static String fetchResponse(String urlString) throws IOException {
        String responseString = null;
        InputStream stream = null;
        HttpURLConnection connection = null;
        try {
            if (AppConfig.debug) {
                // The token is masked so that it does not end up in the log
                Log.i("SuggestionHandler", "Request URL: " + urlString.replaceAll("token=[^&]*", "token=***") + " id " + Thread.currentThread().getId());
            }
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Only connecting is limited to 9000 ms; reading the body uses the connection's
            // default read timeout.
            connection.setConnectTimeout(9000);
            connection.connect();

            stream = connection.getInputStream();

            // The reader decodes with the platform default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            responseString = sb.toString();
            rd.close();
            return responseString;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
