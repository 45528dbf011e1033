package app.util

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * The record RequestPermissionsActivity saves once the meter may start: the panelist id and the
 * base app's package.
 */
class CacheRecord(val bidKey: String?, val basePackage: String?) {

    companion object {
        private const val FILE_NAME = "cache_record"

        // The file of the last saveToDisk or exists call; none() deletes it.
        @Volatile
        private var lastFile: File? = null

        private fun recordFile(context: Context): File =
            File(context.filesDir, FILE_NAME).also { lastFile = it }

        @JvmStatic
        @Throws(IOException::class)
        fun saveToDisk(record: CacheRecord, context: Context) {
            recordFile(context).writeText(
                (record.bidKey ?: "") + "\n" + (record.basePackage ?: "") + "\n"
            )
        }

        @JvmStatic
        fun exists(context: Context): Boolean = recordFile(context).exists()

        /**
         * Deletes the saved record, if one is known.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun none() {
            val file = lastFile ?: return
            if (file.exists() && !file.delete()) {
                throw IOException("cannot delete $file")
            }
        }
    }
}
