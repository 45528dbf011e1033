/*
 * Runnable that performs one authenticated GET and keeps the body for DemoApi.getQuestions to read
 * after joining the thread. run calls fetchWithBearer with the URL and token given to the
 * constructor. The status code that run gets back is discarded, so callers see success only
 * through a non-null responseBody.
 */
package app.network;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import app.translation.TranslationLogger;

class QuestionFetchTask implements Runnable {

    private static final TranslationLogger log = TranslationLogger.create();
    public static String TAG = "APIQuestion";
    private String url;
    private String tokenValue;
    private int responseCode;


    /**
     * Package-visible so DemoApi can read it; stays null when the request throws.
     */
    String responseBody;

    public QuestionFetchTask(String url, String token) {
        this.url = url;
        this.tokenValue = token;
    }

    private int fetchWithBearer(String targetURL, String token) {
        TranslationLogger.log(Level.INFO);
        TranslationLogger.log(Level.INFO);
        HttpURLConnection connection = null;
        try {
            //Create connection
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setUseCaches(false);

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            // Each line is followed by a carriage return, so line breaks become \r and the last
            // line also ends with one.
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            // The code is read only after the body has been consumed; an error status makes
            // getInputStream throw, so the catch path returns 500 instead.
            this.responseCode = connection.getResponseCode();
            this.responseBody = response.toString();
            return this.responseCode;
        } catch (Exception e) {
            TranslationLogger.log(Level.SEVERE);
            // 500 is reported for any exception, whatever status the server actually sent.
            return 500;
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void run() {
        fetchWithBearer(url, tokenValue);
    }
}
