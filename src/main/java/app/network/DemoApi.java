/*
 * Static facade for the questionnaire service: it fetches question sets, posts answers and submits
 * full responses. Each call runs a Runnable task on a fresh thread that the caller joins, so every
 * public call blocks until the network work ends. All requests share one cached bearer token and
 * expiry time held in static fields. Each public method first calls ensureAccessToken, which
 * refetches the token through TokenFetchTask when none is cached or it has expired. Interruptions
 * and question-fetch failures are logged and start a restriction flow through UiHelper, with null
 * or an empty list returned.
 */
package app.network;

import android.content.Context;
import android.os.Build;

import com.nordanix.meterd.AppUtils;
import com.nordanix.meterd.ConfigStore;

import app.consent.ErrorEvent;
import app.consent.Question;
import app.consent.QuestionSet;
import app.util.UiHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

import app.translation.TranslationLogger;

public class DemoApi {

    private static final TranslationLogger log = TranslationLogger.create();
    /**
     * Wall-clock time in milliseconds after which the token counts as expired; starting at 0 makes
     * the first check refetch.
     */
    private static long tokenExpiryTime = 0;
    /**
     * Cached bearer token shared by all requests; null until a token fetch yields an access_token,
     * and replaced by whatever each later fetch returns.
     */
    private static String token = null;

    public static ApiResponse sendAnswers(Context context, String bidc, HashMap<String, String> answers) {
        ensureAccessToken(context);

        ResponsePostTask responsePostTask = new ResponsePostTask(context, ConfigStore.getString(context, "shpTKnwr7dErVx8T9fET") + "/demoValidation", token, bidc, answers);
        // The task runs on its own thread, but join waits for it, so the calling thread blocks for
        // the whole request; result is null if the post failed.
        Thread thread = new Thread(responsePostTask);
        thread.start();
        try {
            thread.join();
            return responsePostTask.result;
        } catch (InterruptedException e) {
            // On interruption the result is discarded and the answer-posting failure restriction
            // is started, so null is returned.
            TranslationLogger.log(Level.SEVERE);
            UiHelper.startRestriction(context, ErrorEvent.POST_ANS_FAILED);
        }
        return null;

    }

    public static ApiResponse sendResponses(Context context, String bidc, List<Question> responses, String status,
                                            String ppVersion, String tosVersion) {
        ensureAccessToken(context);
        // The submit task gets the token as it stands after ensureAccessToken; status and the
        // version fields are set before start, so the worker thread sees them.
        ResponseSubmitTask responseSubmitTask = new ResponseSubmitTask(context, getDemosUrl(context), bidc, responses, token);
        responseSubmitTask.status = status;
        responseSubmitTask.ppVersion = ppVersion;
        responseSubmitTask.tosVersion = tosVersion;
        Thread thread = new Thread(responseSubmitTask);
        thread.start();
        try {
            thread.join();
            return responseSubmitTask.result;
        } catch (InterruptedException e) {
            TranslationLogger.log(Level.SEVERE);
            UiHelper.startRestriction(context, ErrorEvent.POST_ANS_FAILED);
            TranslationLogger.log(Level.SEVERE);
        }
        return null;
    }

    /**
     * Parses a JSON body that must hold MessageCode and MessageText strings, or a JSONException
     * propagates; TriggerTermination is optional and selects the three-argument constructor only
     * when present.
     */
    public static ApiResponse parseValidationResult(String responseBody) throws JSONException {
        JSONObject jsonObject = new JSONObject(responseBody);
        String messageCode = jsonObject.getString("MessageCode");
        String messageText = jsonObject.getString("MessageText");
        if (jsonObject.has("TriggerTermination")) {
            boolean triggerTermination = jsonObject.getBoolean("TriggerTermination");
            return new ApiResponse(messageCode, messageText, triggerTermination);
        } else {

            return new ApiResponse(messageCode, messageText);
        }
    }

    /**
     * Message code that ResponseSubmitTask treats as success before storing the reply's message
     * text.
     */
    public static String getValidBidcKey() {
        return "valid_bidc";
    }


    /**
     * Builds a form body with the values appended as given; for example, the password grant yields
     * grant_type=password&username=...&password=....
     */
    private static String buildTokenForm(String grantType, String user, String password) {
        return new StringBuffer()
                .append("grant_type=")
                .append(grantType)
                .append("&username=")
                .append(user)
                .append("&password=")
                .append(password)
                .toString();
    }

    public static List<QuestionSet> getQuestions(Context context) {
        ensureAccessToken(context);
        String campaignId = ConfigStore.getString(context, "campaign_id_1");
        // Country and language come from the same locale; for example, a US English locale gives
        // country=US and language=en-US.
        String country = AppUtils.getLocale(context).getCountry();
        String lang = AppUtils.getLocale(context).toLanguageTag();
        String deviceType = "phone";
        String osType = "android";
        String osVersion = Build.VERSION.RELEASE;
        String appsflyerId = ConfigStore.getString(context, "yULkzxQHyqJBf61ONiFT");
        String sdkType = ConfigStore.getString(context, "znHxUKcuRRJUi4VjUcuU");
        String appLang = AppUtils.getIosLangCode(context);

        StringBuffer sb = new StringBuffer();
        sb.append("?campaign_id=").append(campaignId)
                .append("&country=").append(country)
                .append("&language=").append(lang)
                .append("&app_lang=").append(appLang)
                .append("&device_type=").append(deviceType)
                .append("&os_type=").append(osType)
                .append("&os_version=").append(osVersion)
                .append("&appsflyer_id=").append(appsflyerId)
                .append("&sdk_type=").append(sdkType);

        // The query string is appended to the Demos URL, so the GET goes to the base URL plus
        // /Demos?campaign_id=....
        QuestionFetchTask questionFetchTask = new QuestionFetchTask(getDemosUrl(context) + sb.toString(), token);
        Thread thread = new Thread(questionFetchTask);
        thread.start();
        try {
            thread.join();
            String xml = questionFetchTask.responseBody;
            TranslationLogger.log(Level.INFO);

            // The body is parsed as XML from its default-charset bytes; if the fetch failed,
            // responseBody is still null and the resulting exception lands in the catch below.
            ByteArrayInputStream xmlByteArray = new ByteArrayInputStream(xml.getBytes());
            return QuestionParser.parseQuestions(xmlByteArray);
        } catch (Exception e) {
            // Any failure, including interruption or a parse error, starts the question-fetch
            // restriction and yields an empty list rather than null.
            UiHelper.startRestriction(context, ErrorEvent.GET_QUESTIONS_FAILED);
            TranslationLogger.log(Level.SEVERE);

        }
        return new ArrayList<>();
    }

    private static void ensureAccessToken(Context context) {

        // A missing token or a passed expiry time triggers a blocking token request; otherwise the
        // cached token is reused.
        if (token == null || isTokenExpired()) {
            String form_data = buildTokenForm("password", "YOUR_API_USERNAME", "YOUR_API_PASSWORD");
            TokenFetchTask tokenFetchTask = new TokenFetchTask(context, getAccessTokenUrl(context), form_data);
            Thread thread = new Thread(tokenFetchTask);
            thread.start();
            try {
                thread.join();
                token = tokenFetchTask.getAccessToken();
                // The expiry is copied even when the fetch failed, where it stays 0, so the next
                // call tries again.
                tokenExpiryTime = tokenFetchTask.expiryTime;
            } catch (InterruptedException e) {
                TranslationLogger.log(Level.SEVERE);
            }
        }
    }

    private static boolean isTokenExpired() {
        long currentTime = System.currentTimeMillis();
        // Returns true only once the current time passes the stored expiry; an equal time still
        // counts as valid.
        if (currentTime > tokenExpiryTime) {
            return true;
        }
        return false;
    }

    private static String getAccessTokenUrl(Context context) {
        // The token endpoint and the Demos endpoint share one base URL from ConfigStore and differ
        // only in their path suffix.
        return ConfigStore.getString(context, "shpTKnwr7dErVx8T9fET") + "/AccessToken";
    }

    private static String getDemosUrl(Context context) {
        return ConfigStore.getString(context, "shpTKnwr7dErVx8T9fET") + "/Demos";
    }

}
