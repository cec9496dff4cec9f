package net.zaldevan.myapplication

/**
 * Intent extra keys for notification deep-link payloads.
 */
object NotificationIntentExtras {
    /**
     * Senders and readers must use these same constants for the extras to match.
     */
    const val EXTRA_TYPE = "type"
    const val EXTRA_DEEP_LINK = "deep_link"
    const val EXTRA_APPLICATION_ID = "application_id"
    const val EXTRA_LOAN_ID = "loan_id"
}
