package unnamed

/** How one spoken utterance ended. */
enum class SpeakOutcome { COMPLETED, FAILED, INTERRUPTED }
