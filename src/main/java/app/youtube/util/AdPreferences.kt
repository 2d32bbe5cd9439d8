package app.youtube.util

/**
 * Ad pacing shared by the screens: the back-press counter of both channel screens, and whether a
 * full-screen ad is on screen now.
 */
object AdPreferences {
    private var adCounter = 0
    private var showingAd = false

    fun getAdCounter(): Int = adCounter

    fun setAdCounter(counter: Int) {
        adCounter = counter
    }

    fun setShowingAd(showing: Boolean) {
        showingAd = showing
    }

    fun setAdDisplayed(displayed: Boolean) {
        showingAd = displayed
    }

    fun canShowAd(): Boolean = !showingAd

    fun shouldSkipAd(): Boolean = showingAd
}
