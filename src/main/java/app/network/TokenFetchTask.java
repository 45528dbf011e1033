/*
 * Runnable that posts form-encoded credentials to the token URL and parses the flat JSON reply by
 * hand into a string map. DemoApi reads access_token and expiryTime from it after joining the
 * thread. run calls requestToken, which writes the body, reads the reply, hands it to parseTokens
 * and returns the status code. Any exception starts the token-failure restriction and returns 500,
 * which run logs as a non-200 result.
 */
package app.network;

import android.content.Context;

import app.consent.ErrorEvent;
import app.util.UiHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;

import app.translation.TranslationLogger;

class TokenFetchTask implements Runnable {

    private static final TranslationLogger log = TranslationLogger.create();
    private String url;
    private String credentials;
    private final String tokenKey = "access_token";
    private HashMap<String, String> tokens = new HashMap<>();
    private Context context;

    /**
     * Time in milliseconds when the token should be renewed; it stays 0 if the reply has no usable
     * expires_in, which makes DemoApi treat the token as expired.
     */
    long expiryTime = 0;

    public TokenFetchTask(Context context, String access_token_url, String formData) {
        this.context = context;
        this.url = access_token_url;
        this.credentials = formData;
    }

    public TokenFetchTask() {
    }

    private int requestToken(String targetURL, String formData) {
        HttpURLConnection connection = null;
        try {
            //Create connection
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            connection.setRequestProperty("Content-Length",
                    Integer.toString(formData.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");

            connection.setUseCaches(false);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, which matches the getBytes-based
            // Content-Length when the form data is ASCII.
            wr.writeBytes(formData);
            wr.close();

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            // Tokens are parsed before the status is read; an error status makes getInputStream
            // throw first, so parseTokens runs only on readable replies.
            parseTokens(response.toString());
            return connection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
            UiHelper.startRestriction(context, ErrorEvent.TOKEN_FAILURE);
            return 500;
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void parseTokens(String response) {
        // Strips the braces and carriage returns, then splits on commas, which expects a flat
        // object whose values contain no commas; for example,
        // {"access_token":"abc","expires_in":7200} becomes access_token:abc and expires_in:7200
        // once quotes are removed.
        String[] values = response.replace("{", "").replace("}", "").replace("\r", "").split(",");

        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].replace("\"", "");
            String[] tokenSet = values[i].split(":");
            // Pairs that split into anything other than two parts, such as a value containing a
            // colon, are ignored.
            if (tokenSet.length == 2) {
                tokens.put(tokenSet[0], tokenSet[1]);
                if (tokenSet[0].equals("expires_in")) {
                    // The token is treated as expiring one hour early
                    long expiryInSeconds = Long.parseLong(tokenSet[1]);
                    // With expires_in 7200, expiryInSeconds becomes 3600 and expiryTime lands one
                    // hour from now; any value under 3600 puts the expiry in the past, so every
                    // later DemoApi call fetches again. A non-numeric value throws
                    // NumberFormatException, which requestToken catches.
                    expiryInSeconds -= 3600L;
                    expiryTime = System.currentTimeMillis() + (expiryInSeconds * 1000L);
                }
            }
        }
    }

    public final String getAccessToken() {
        // Returns null when no access_token pair was parsed, and DemoApi stores that as its cached
        // token.
        return tokens.get(tokenKey);
    }

    @Override
    public void run() {
        int response = requestToken(url, credentials);
        // Non-200 results, including the 500 reported for exceptions, are only logged here;
        // DemoApi learns of a failure through a null token.
        if (response != 200) {
            TranslationLogger.log(Level.SEVERE);
        }
    }
}
