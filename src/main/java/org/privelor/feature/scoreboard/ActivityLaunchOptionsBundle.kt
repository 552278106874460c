package org.privelor.feature.scoreboard

/**
 * Represents the set of ActivityOptions used when launching the external scoreboard content,
 * routing the render surface onto the matched external display.
 */
data class ActivityLaunchOptionsBundle(
    val launchDisplayId: Int,
    val singleTopMultiResume: Boolean = true,
) {
    class Builder {
        /**
         * If the id is never set, build() targets display 0, which the controller treats as the
         * phone.
         */
        private var targetDisplayId: Int = 0

        fun setLaunchDisplayId(displayId: Int): Builder {
            targetDisplayId = displayId
            return this
        }
        /**
         * build() always leaves singleTopMultiResume at its default of true.
         */
        fun build(): ActivityLaunchOptionsBundle =
            ActivityLaunchOptionsBundle(launchDisplayId = targetDisplayId)
    }

    companion object {
        fun makeBasic(): Builder = Builder()
    }
}
