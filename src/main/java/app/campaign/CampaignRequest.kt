/*
 * Builds the ordered parameter map for a CampaignCheck query, either version alone or the four utm
 * values plus version, and turns any such map into a URL-encoded query string.
 */
package app.campaign

import android.content.Context
import java.net.URLEncoder

/**
 * The query of a CampaignCheck request: the utm values and the version, in that order.
 */
class CampaignRequest private constructor(
    val context: Context,
    val params: LinkedHashMap<String, String>
) {

    var baseUrl: String? = null

    /**
     * Holds a single version entry, so its encoded query is just version=... with the given value.
     */
    constructor(context: Context, version: String) : this(context, linkedMapOf("version" to version))

    constructor(
        context: Context, utmCampaign: String, utmSource: String, utmMedium: String,
        utmContent: String, version: String
    ) : this(
        context,
        linkedMapOf(
            "utm_campaign" to utmCampaign,
            "utm_source" to utmSource,
            "utm_medium" to utmMedium,
            "utm_content" to utmContent,
            "version" to version
        )
    )

    companion object {
        /**
         * URL-encoded `k=v&k=v` (UTF-8).
         */
        @JvmStatic
        fun encodeParams(params: Map<String, String>): String =
            params.entries.joinToString("&") {
                // Key and value are encoded separately, so {utm_source: "a b&c"} gives
                // utm_source=a+b%26c; an empty map gives "".
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
    }
}
