/*
 * The concrete ChannelSearchFragment. It inflates the search layout and assigns the views and the
 * ChannelAdapter that the base class uses before calling setupViews, then opens the search dialog
 * from the FAB. searchChannels runs on a background executor. Results and errors are posted back
 * to the main thread because they change views and show toasts.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import adapters.ChannelAdapter
import app.channels.ChannelSearchFragment
import br.com.zenviza.notificacaodenovosvideos.R
import com.google.api.services.youtube.model.SearchResult
import org.androidannotations.api.BackgroundExecutor
import org.androidannotations.api.UiThreadExecutor

/** The channel search screen: binds its views, searches off the main thread, shows results on it. */
class ChannelsFragment : ChannelSearchFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_channels, container, false)
        rv_channel = view.findViewById(R.id.rv_channel)
        initial_text = view.findViewById(R.id.initial_text)
        fab = view.findViewById(R.id.fab)
        // Built with the activity, so the adapter's startActivity runs from an activity context
        // and needs no new-task flag.
        channelAdapter = ChannelAdapter(requireActivity())
        setupViews()
        fab.setOnClickListener { showSearchDialog() }
        return view
    }

    override fun searchChannels() = BackgroundExecutor.execute { super.searchChannels() }

    override fun showChannels(channels: List<SearchResult>) =
        UiThreadExecutor.runTask("", { super.showChannels(channels) }, 0L)

    override fun showError(msg: String) = UiThreadExecutor.runTask("", { super.showError(msg) }, 0L)
}
