/*
 * Lists every stored FavoriteChannel sorted by title. It reads from the database again each time
 * the fragment resumes and puts in a fresh adapter. Rows reuse ChannelAdapter.ViewHolder and
 * item_channel, so they look like search results. A tap builds the favourite screen's intent with
 * the channel fields and the last-video fields as string extras, the keys FavoriteChannelActivity_
 * requires.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.ChannelAdapter
import br.com.zenviza.notificacaodenovosvideos.R
import br.com.zenviza.notificacaodenovosvideos.model.FavoriteChannel
import br.com.zenviza.notificacaodenovosvideos.ui.activities.FavoriteChannelActivity_
import com.activeandroid.query.Select

/** The stored favourites; a tap opens the favourite's screen with its last video. */
class FavoritesFragment : Fragment() {
    /**
     * Assigned in onCreateView, which runs before onResume uses it.
     */
    private lateinit var rvFavorites: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_favorites, container, false)
        rvFavorites = view.findViewById(R.id.rv_favorites)
        rvFavorites.layoutManager = LinearLayoutManager(requireActivity())
        return view
    }

    override fun onResume() {
        super.onResume()
        // Read again on each return, so a favourite removed on its screen leaves the list.
        val favorites = Select().from(FavoriteChannel::class.java).orderBy("title asc").execute<FavoriteChannel>()
        // A new adapter on each resume, in place of notifying the old one. Each adapter holds the
        // rows as they were read at that moment.
        rvFavorites.adapter = FavoritesAdapter(favorites)
    }

    private inner class FavoritesAdapter(private val favorites: List<FavoriteChannel>) :
        RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

        override fun getItemCount() = favorites.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ChannelAdapter.ViewHolder(layoutInflater.inflate(R.layout.item_channel, parent, false))

        override fun onBindViewHolder(holder: ChannelAdapter.ViewHolder, position: Int) {
            val favorite = favorites[position]
            // title and thumb may be null in the model, and bind accepts null for both.
            holder.bind(favorite.title, favorite.thumb)
            holder.itemView.setOnClickListener {
                // The Long date is sent as text because the screen reads every extra with
                // getStringExtra. For example, 1764601200000 goes out as the string
                // "1764601200000".
                startActivity(
                    FavoriteChannelActivity_.intent(requireActivity())
                        .extra("id", favorite.channelId)
                        .extra("name", favorite.title)
                        .extra("thumb", favorite.thumb)
                        .extra("last_video_id", favorite.last_video_id)
                        .extra("last_video_date", favorite.last_video_date.toString())
                        .extra("last_video_img", favorite.last_video_img)
                        .extra("last_video_tlt", favorite.last_video_tlt)
                        .get()
                )
            }
        }
    }
}
