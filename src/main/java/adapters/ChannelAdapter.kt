/*
 * Holds YouTube search results for a RecyclerView and turns each one into a row showing a
 * thumbnail and a title. clear and addAll change the list, and each is followed by a full redraw.
 * Binding a row sets a click that starts ChannelActivity_ with the channel id, title and default
 * thumbnail URL as string extras, the keys that screen reads back. The nested ViewHolder is also
 * used by the favourites list, which binds stored values into the same layout.
 */
package adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.zenviza.notificacaodenovosvideos.R
import br.com.zenviza.notificacaodenovosvideos.ui.activities.ChannelActivity_
import com.google.api.services.youtube.model.SearchResult
import com.squareup.picasso.Picasso

/** The channels a search found; a tap opens the channel's screen. */
class ChannelAdapter(private val context: Context) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {
    /**
     * ChannelSearchTest reads this field by reflection under the name channels, so renaming it
     * breaks that test.
     */
    private val channels = ArrayList<SearchResult>()

    fun clear() {
        channels.clear()
        notifyDataSetChanged()
    }

    fun addAll(list: List<SearchResult>) {
        channels.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = channels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val snippet = channels[position].snippet
        // The same default-size URL fills the row and is sent to the channel screen.
        val thumbnail = snippet.thumbnails.default.url
        holder.bind(snippet.title, thumbnail)
        // The listener is set again on every bind, so a recycled row opens the channel it now
        // shows.
        holder.itemView.setOnClickListener {
            context.startActivity(
                Intent(context, ChannelActivity_::class.java)
                    .putExtra("channelId", snippet.channelId)
                    .putExtra("channelName", snippet.title)
                    .putExtra("thumbnail", thumbnail)
            )
        }
    }

    /** A row: the channel's thumbnail and title. */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        private val title: TextView = view.findViewById(R.id.title)

        fun bind(name: String?, thumbnailUrl: String?) {
            title.text = name
            // Picasso loads off the main thread and drops a pending load when the same ImageView
            // is bound again, as happens when rows are recycled.
            Picasso.with(itemView.context).load(thumbnailUrl).into(thumbnail)
        }
    }
}
