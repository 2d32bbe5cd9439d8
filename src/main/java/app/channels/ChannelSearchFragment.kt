/*
 * Lets the user search YouTube channels from a text dialog, lists the results in a RecyclerView,
 * and may show an interstitial ad once results appear. setupViews must run first, because it wires
 * the list, starts loading the ad and builds the YouTube client that searchChannels uses.
 * showSearchDialog stores the query, resets paging and calls searchChannels. searchChannels
 * normalizes a pasted URL, picks search.list or channels.list, and passes results to showChannels
 * or a message to showError. A daily-quota 403 advances apiKeyIndex through MyApplication.apiKeys
 * and retries.
 */
package app.channels

import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenviza.notificacaodenovosvideos.MyApplication
import br.com.zenviza.notificacaodenovosvideos.R
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.youtube.YouTube
import com.google.api.services.youtube.model.SearchListResponse
import com.google.api.services.youtube.model.SearchResult
import com.google.api.services.youtube.model.SearchResultSnippet
import com.melnykov.fab.FloatingActionButton
import adapters.ChannelAdapter
import app.youtube.util.AdPreferences
import app.youtube.util.AppHelper
import java.io.IOException
import java.util.ArrayList

open class ChannelSearchFragment : Fragment() {
    private var interstitialAd: InterstitialAd? = null
    protected lateinit var rv_channel: RecyclerView
    protected lateinit var initial_text: LinearLayout
    protected lateinit var channelAdapter: ChannelAdapter
    protected lateinit var fab: FloatingActionButton
    private var progressDialog: MaterialDialog? = null
    private var resultsShown = true
    /**
     * When true, showChannels appends to the adapter instead of replacing its contents;
     * showSearchDialog sets it false for each new query.
     */
    private var loadingMore = false
    private var query: String? = null
    /**
     * Index into MyApplication.apiKeys; it is only ever incremented, on quota errors, and it is
     * kept across searches.
     */
    private var apiKeyIndex = 0

    /**
     * Page token from the last search.list response; null requests the first page, and the
     * channels.list path always leaves it null.
     */
    private var nextPageToken: String? = null
    private var layoutManager: LinearLayoutManager? = null
    private var youTube: YouTube? = null

    /**
     * Loading is asynchronous: on success the ad is stored with a logging callback, and on failure
     * the field is cleared so showChannels skips showing an ad.
     */
    private fun loadInterstitialAd() {
        val adRequest = AppHelper.buildAdRequestConfig(requireActivity())

        InterstitialAd.load(
            requireActivity(),
            getString(R.string.search_ad_unit_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(javaClass.name, adError.toString())
                    interstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(javaClass.name, "Ad was loaded.")
                    this@ChannelSearchFragment.interstitialAd = interstitialAd
                    this@ChannelSearchFragment.interstitialAd?.fullScreenContentCallback = FullScreenAdListener()
                }
            }
        )
    }

    /**
     * execute() blocks until the response arrives, so this runs on whatever thread calls it; every
     * outcome ends in showChannels, showError or a recursive retry.
     */
    open fun searchChannels() {
        try {
            var searchResponse: SearchListResponse? = SearchListResponse()

            if (query!!.contains("youtube.com")) {
                query = query!!
                    .replace("https://youtube.com/@", "")
                    .replace("http://youtube.com/@", "")
                    .replace("https://www.youtube.com/", "")
                    .replace("http://www.youtube.com/", "")
                    .replace("https://youtube.com/", "")
                    .replace("http://youtube.com/", "")
            }

            // Anything without channel/ or user/ goes through search.list; a c/ path such as
            // c/Name is reduced to Name and searched as free text.
            if (!query!!.contains("channel/") && !query!!.contains("user/")) {
                if (query!!.contains("c/")) {
                    query = query!!.replace("c/", "")
                }

                val search = youTube!!.search().list("snippet")
                    ?.setKey(MyApplication.apiKeys!![apiKeyIndex])

                // A 24-character query containing UC is sent as channelId, and any other text is
                // sent as the q search term.
                if (query!!.contains("UC") && query!!.length == 24) {
                    search?.channelId = query
                } else {
                    search?.type = "channel"
                    search?.q = query
                }

                if (nextPageToken != null) {
                    search!!.pageToken = nextPageToken
                }

                search!!.maxResults = 50L
                // type is set to channel here regardless of which branch above ran.
                search.type = "channel"
                search.order = "relevance"
                // Partial-response mask: only these snippet fields and the page tokens come back.
                search.fields = "items/snippet(publishedAt,channelId,title,thumbnails/default),nextPageToken,prevPageToken"

                searchResponse = search.execute()
            } else {
                // channel/ paths are looked up by id, and user/ paths by username.
                val search = youTube!!.channels().list("snippet")
                    ?.setKey(MyApplication.apiKeys!![apiKeyIndex])

                if (query!!.contains("channel/")) {
                    search?.id = query!!.replace("channel/", "")
                }
                else {
                    search?.forUsername = query!!.replace("user/", "")
                }

                search!!.setMaxResults(50L)

                val response = search.execute()

                // channels.list returns Channel objects, so each is copied into a SearchResult
                // with id, title and thumbnails, letting showChannels treat both paths alike; with
                // no items, searchResponse stays the initial empty object, whose null items lead
                // to the error_empty message.
                if (response != null && response.items != null && response.items.size > 0) {
                    val items: MutableList<SearchResult> = ArrayList()

                    for (channel in response.items) {
                        val searchResult = SearchResult()

                        val searchResultSnippet = SearchResultSnippet()
                        searchResultSnippet.channelId = channel.id
                        searchResultSnippet.channelTitle = channel.snippet.title
                        searchResultSnippet.title = channel.snippet.title
                        searchResultSnippet.thumbnails = channel.snippet.thumbnails

                        searchResult.snippet = searchResultSnippet

                        items.add(searchResult)
                    }

                    searchResponse = SearchListResponse()

                    if (items.isNotEmpty()) {
                        searchResponse.items = ArrayList()
                        searchResponse.items.addAll(items)
                    }
                }
            }

            val searchResults: List<SearchResult>? = searchResponse?.items
            // Overwritten on every call; it becomes null when the response has no further page.
            nextPageToken = searchResponse?.nextPageToken

            if (searchResults != null && searchResults.size > 0) {
                showChannels(searchResults)
            } else {
                showError(getString(R.string.error_empty))
            }
        } catch (e: GoogleJsonResponseException) {
            // Only a 403 whose first error has reason "dailyLimitExceeded" in domain "usageLimits"
            // moves to the next key. Any other API error closes the progress dialog with the error
            // toast.
            if (e.statusCode == 403) {
                // Only the first error entry of the response is inspected.
                val reason = e.details.errors[0].reason
                val domain = e.details.errors[0].domain

                if (reason == "dailyLimitExceeded" && domain == "usageLimits") {
                    // Quota exhausted for this key: retry with the next one
                    apiKeyIndex++

                    if (apiKeyIndex < MyApplication.apiKeys!!.size) {
                        // Retries recursively with the same query and page token, so the depth is
                        // bounded by the number of keys.
                        searchChannels()
                    } else {
                        showError(getString(R.string.error_getlistchannels))
                        e.printStackTrace()
                    }
                } else {
                    showError(getString(R.string.error_getlistchannels))
                    e.printStackTrace()
                }
            } else {
                showError(getString(R.string.error_getlistchannels))
                e.printStackTrace()
            }
        } catch (e: IOException) {
            showError(getString(R.string.error_getlistchannels))
            e.printStackTrace()
        } catch (t: Throwable) {
            showError(getString(R.string.error_getlistchannels))
            t.printStackTrace()
        }
    }

    /**
     * rv_channel, channelAdapter and fab are lateinit, so they must be assigned before this call
     * or it throws.
     */
    open fun setupViews() {
        loadInterstitialAd()
        layoutManager = LinearLayoutManager(requireActivity())

        rv_channel.setHasFixedSize(true)
        rv_channel.layoutManager = layoutManager
        rv_channel.adapter = channelAdapter

        fab.attachToRecyclerView(rv_channel)

        val httpTransport = NetHttpTransport()
        val jsonFactory = JacksonFactory()

        val requestInitializer = AppHelper.createRequestInitializer(requireActivity().applicationContext)

        // The client targets MyApplication.rootUrl instead of the library's default endpoint, and
        // every request passes through the shared request initializer.
        youTube = YouTube.Builder(httpTransport, jsonFactory, requestInitializer)
            .setApplicationName("new-video-notification")
            .setRootUrl(MyApplication.rootUrl)
            .build()
    }

    open fun showSearchDialog() {
        MaterialDialog.Builder(requireActivity())
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(
                getString(R.string.input_search_hint),
                null
            ) { _, _ -> }
            .positiveText(R.string.input_search_positive)
            .negativeText(R.string.input_search_negative)
            .onPositive { dialog, _ ->
                if (AppHelper.isNetworkConnected(requireActivity())) {
                    // Whatever text was typed becomes the query, including an empty string.
                    query = dialog.inputEditText!!.text.toString()
                    // A new query replaces the list instead of appending and restarts paging from
                    // the first page.
                    loadingMore = false
                    nextPageToken = null
                    // searchChannels runs in the background (ChannelsFragment), so it returns at
                    // once.
                    searchChannels()
                    // The progress dialog is assigned before the search's results come back on
                    // the main thread, where showChannels or showError dismisses it.
                    progressDialog = AppHelper.createLoadingDialog(requireActivity())
                } else {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.error_internet),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            .onNegative { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * isAdded guards requireActivity, which throws once the fragment is detached; a detached
     * fragment silently drops the message and leaves the dialog open.
     */
    open fun showError(msg: String) {
        if (isAdded) {
            progressDialog?.dismiss()

            Toast.makeText(
                requireActivity(),
                msg,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    open fun showChannels(channels: List<SearchResult>) {
        if (isAdded) {
            // Appending is used for further pages of the same query, while a fresh search clears
            // old results first.
            if (loadingMore) {
                channelAdapter.addAll(channels)
            } else {
                channelAdapter.clear()
                channelAdapter.addAll(channels)
            }

            // Hides the initial placeholder text and reveals the list the first time results
            // arrive.
            initial_text.visibility = View.GONE
            rv_channel.visibility = View.VISIBLE

            progressDialog?.dismiss()
            resultsShown = true

            // The ad is shown only when one has loaded and AdPreferences.canShowAd() returns true,
            // and both preference setters run before show.
            if (interstitialAd != null) {
                if (AdPreferences.canShowAd()) {
                    AdPreferences.setShowingAd(false)
                    AdPreferences.setAdDisplayed(true)
                    interstitialAd?.show(requireActivity())
                }
            }
        }
    }

    /**
     * Only logs each full-screen event; it changes no fragment or preference state.
     */
    class FullScreenAdListener : FullScreenContentCallback() {
        override fun onAdClicked() {
            // Called when a click is recorded for an ad.
            Log.d(javaClass.name, "Ad was clicked.")
        }

        override fun onAdDismissedFullScreenContent() {
            // Called when ad is dismissed.
            Log.d(javaClass.name, "Ad dismissed fullscreen content.")
        }

        override fun onAdImpression() {
            // Called when an impression is recorded for an ad.
            Log.d(javaClass.name, "Ad recorded an impression.")
        }

        override fun onAdShowedFullScreenContent() {
            // Called when ad is shown.
            Log.d(javaClass.name, "Ad showed fullscreen content.")
        }

    }
}
