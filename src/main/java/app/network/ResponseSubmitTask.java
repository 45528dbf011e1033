/*
 * Runnable that submits the full questionnaire state as XML to the Demos URL. When the JSON reply
 * carries the valid-bidc message code, it stores the reply's message text in ConfigStore.
 * DemoApi.sendResponses sets status, ppVersion and tosVersion before starting the thread and reads
 * result after join. buildXml writes the answered questions plus every checkbox of the current
 * consent content, under a root carrying bidc, pp_ver, tos_ver, status and a version read from
 * ConfigStore. Any exception, including a message code other than the valid one, yields a null
 * result.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import com.nordanix.meterd.ConfigStore;

import app.consent.Checkbox;
import app.consent.Question;
import app.util.ConsentContent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;

import app.translation.TranslationLogger;

class ResponseSubmitTask implements Runnable {

    private static final TranslationLogger log = TranslationLogger.create();
    private String url;
    private String tokenValue;
    private List<Question> responses;
    /**
     * Set on the worker thread by run; the joining caller reads it, and null means failure or an
     * unexpected message code.
     */
    ApiResponse result;
    private String bidc;
    /**
     * These package-visible fields are set by DemoApi after construction and before the thread
     * starts; buildXml writes a null one as the text null.
     */
    String status;
    String ppVersion;
    String tosVersion;

    private Context context;


    public ResponseSubmitTask(Context context, String url, String bidc, List<Question> responses, String token) {
        this.context = context;
        this.url = url;
        this.bidc = bidc;
        this.tokenValue = token;
        this.responses = responses;
    }

    private ApiResponse submitResponses() {
        TranslationLogger.log(Level.INFO);
        TranslationLogger.log(Level.INFO);

        HttpURLConnection connection = null;
        ApiResponse apiResponse;
        try {
            String payload = buildXml();
            //Create connection
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + tokenValue);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Both the Content-Length count and the writer use UTF-8, so the header matches the
            // bytes actually sent, even for non-ASCII answers.
            connection.setRequestProperty("Content-Length",
                    Integer.toString(payload.getBytes(StandardCharsets.UTF_8).length));
            connection.setUseCaches(false);
            connection.setDoOutput(true);


            //Send request
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(payload);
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
            apiResponse = DemoApi.parseValidationResult(response.toString());
            TranslationLogger.log(Level.INFO);
            // Only the valid-bidc code counts as success and its message text is persisted; any
            // other code throws, so the catch returns null.
            if(apiResponse.getMessageCode().equals(DemoApi.getValidBidcKey())) {
                ConfigStore.putString(context, "VjJQHX7nKOAWld1LCXfp", apiResponse.getMessageText());
            }else {
                throw new Exception("Bad Response");
            }
        } catch (Exception e) {
            TranslationLogger.log(Level.SEVERE);
            TranslationLogger.log(Level.SEVERE);

            return null;
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a successful parse with the expected code; the stored text is also
        // returned inside apiResponse.
        TranslationLogger.log(Level.SEVERE);
        return apiResponse;
    }

    private String buildXml() {
        // Read on every build, so the version attribute reflects the value stored at submission
        // time.
        String version = ConfigStore.getString(context, "KXU8rrXAoro1WgGvIJ2F");
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buffer.append("<responses bidc=\"");
        buffer.append(escapeXml(bidc));
        buffer.append("\" ");
        buffer.append("pp_ver=\"");
        buffer.append(escapeXml(ppVersion));
        buffer.append("\" ");
        buffer.append("tos_ver=\"");
        buffer.append(escapeXml(tosVersion));
        buffer.append("\" ");
        buffer.append("status=\"");
        buffer.append(escapeXml(status));
        buffer.append("\" ");
        buffer.append("version=\"");
        buffer.append(escapeXml(version));
        buffer.append("\">");

        for(Question question : responses) {
            // Questions with a null answer input are skipped; the answers pass through escapeXml,
            // which converts them with toString.
            if(question.getAnswerInput() != null) {
                buffer.append("<response key=\"");
                buffer.append(escapeXml(question.getKey()));
                buffer.append("\">");
                buffer.append(escapeXml(question.getAnswerInput()));
                buffer.append("</response>");
            }
        }

        // Every checkbox of the consent content is written, as 1 when checked and 0 otherwise,
        // independent of the questions list; for example, a checked box with key c1 gives
        // <response key="c1">1</response>.
        for(Checkbox checkbox : ConsentContent.ContentParser.getConsent().getCheckboxes())  {
            buffer.append("<response key=\"");
            buffer.append(escapeXml(checkbox.getKey()));
            buffer.append("\">");
            buffer.append(checkbox.getChecked() ? "1" : "0" );
            buffer.append("</response>");
        }

        buffer.append("</responses>");
        TranslationLogger.log(Level.INFO);
        return buffer.toString();
    }

    private static String escapeXml(Object value) {
        // Takes Object so that non-String values are escaped through toString; null passes through
        // as null.
        return value == null ? null : TextUtils.htmlEncode(value.toString());
    }

    @Override
    public void run() {
        result = submitResponses();
    }


}
