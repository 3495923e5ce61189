package com.beldarex.mesh.retention

/**
 * How long saved chat history is kept on this device.
 */
enum class RetentionWindow(val days: Int?, val label: String) {
    FOREVER(null, "Forever"),
    ONE_WEEK(7, "7 days"),
    ONE_MONTH(30, "30 days"),
    THREE_MONTHS(90, "90 days");

    companion object {
        val DEFAULT = THREE_MONTHS

        /**
         * Matches the enum name that RetentionPreferences stores, so renaming an entry resets
         * saved choices to DEFAULT.
         */
        fun fromName(name: String?): RetentionWindow =
            entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
