package api

import android.content.Context
import com.nordanix.meterd.ConfigStore
import javax.inject.Inject

class ApiOperator @Inject constructor() {

    /**
     * Keeps the latest push token; a new token replaces the old one.
     */
    fun registerToken(context: Context, token: String) {
        ConfigStore.putString(context, "push_token", token)
    }
}
