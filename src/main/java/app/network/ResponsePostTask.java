/*
 * Runnable that posts a map of answers as an XML document with a bearer token. It then parses the
 * JSON reply into an ApiResponse stored in result, which DemoApi.sendAnswers reads after join.
 * buildXml wraps each map entry in a response element under a responses root carrying the bidc
 * attribute, escaping the text with TextUtils.htmlEncode. Any exception while building, sending,
 * reading or parsing leaves result null.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;

import app.translation.TranslationLogger;

public class ResponsePostTask implements Runnable {

    private static final TranslationLogger log = TranslationLogger.create();
    private String url;
    private String tokenValue;
    private HashMap<String, String> answers;
    /**
     * Written by run on the worker thread and read by the joining caller; null on failure.
     */
    ApiResponse result;
    private String bidc;
    private Context context;


    public ResponsePostTask(Context context, String url, String token, String bidc, HashMap<String, String> answers) {
        this.context = context;
        this.url = url;
        this.tokenValue = token;
        this.bidc = bidc;
        this.answers = answers;
    }

    private ApiResponse postResponses() {
        TranslationLogger.log(Level.INFO);
        TranslationLogger.log(Level.INFO);

        HttpURLConnection connection = null;
        try {
            // The payload is built before connecting, so a null answers map fails before any
            // network use.
            String payload = buildXml();
            //Create connection
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + tokenValue);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // The length uses the default charset, the same one the OutputStreamWriter below
            // encodes with, so the header and the body agree.
            connection.setRequestProperty("Content-Length",
                    Integer.toString(payload.getBytes().length));
            connection.setUseCaches(false);
            connection.setDoOutput(true);


            //Send request
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write(payload);
            // Closing the writer flushes the body; the response stream is read only after that.
            writer.close();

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
            // The reply is parsed as JSON; a missing MessageCode or MessageText throws, and the
            // method returns null.
            ApiResponse apiResponse = DemoApi.parseValidationResult(response.toString());
            TranslationLogger.log(Level.INFO);
            return apiResponse;
        } catch (Exception e) {
            TranslationLogger.log(Level.SEVERE);

            return null;
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String buildXml() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<responses bidc=\"");
        buffer.append(escapeXml(bidc));
        buffer.append("\">");

        Set<String> keys = answers.keySet();
        // Entries follow HashMap iteration order, not insertion order; for example, bidc b1 and
        // {q1=yes} give <responses bidc="b1"><response key="q1">yes</response></responses>.
        for(String key : keys) {
            String answer = answers.get(key);
            buffer.append("<response key=\"");
            buffer.append(escapeXml(key));
            buffer.append("\">");
            buffer.append(escapeXml(answer));
            buffer.append("</response>");
        }

        buffer.append("</responses>");
        return buffer.toString();
    }

    private static String escapeXml(String value) {
        // Null passes through as null, which StringBuffer.append writes as the text null;
        // otherwise characters such as &, <, > and quotes become entities.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    @Override
    public void run() {
        result = postResponses();
    }


}
