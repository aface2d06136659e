package unnamed

import android.util.Log

/** Reports a failure the app can do nothing about, as an error in the log. */
object ErrorReporter {
    fun report(message: String) {
        Log.e("ErrorReporter", message)
    }
}
