/*
 * Feeds a RecyclerView from a mutable list of ItemFbPost, where each item's typeView picks either
 * a comic row or an ad row. A comic row gets its photo from Glide and shows a video icon for media
 * type 2. An ad row requests a banner when it is built. Taps on the photo report the adapter
 * position through the listener, which must be set before any comic row is created.
 */
package com.privevik.araby.comics

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.privevik.araby.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.util.ArrayList

class AdapterComics(private val fbPostList: ArrayList<ItemFbPost>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Passed into each comic holder when it is built, so setOnItemClickListener has to run first
     * or the lateinit access throws.
     */
    private lateinit var mListener: OnItemClickListener
    /**
     * Taken from the parent in onCreateViewHolder and reused by onBindViewHolder for Glide, which
     * relies on a holder having been created first.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        this.context = parent.context
        val inflater = LayoutInflater.from(context)
        var viewHolder: RecyclerView.ViewHolder? = null

        // view type 1 is a comic post, 2 is an ad
        when (viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.item_comics, parent, false)
                viewHolder = CViewHolder(view, mListener)
            }
            2 -> {
                val v = inflater.inflate(R.layout.item_ads, parent, false)
                viewHolder = ViewHolderAdMob(v)
            }
        }
        // A view type other than 1 or 2 leaves the holder null, so the !! throws.
        return viewHolder!!
    }

    override fun getItemCount(): Int {
        return fbPostList.size
    }

    override fun getItemViewType(position: Int): Int {
        // The item's stored typeView decides which branch onCreateViewHolder and onBindViewHolder
        // take.
        return fbPostList[position].typeView
    }

    fun removeItem(position: Int) {
        // The item leaves the backing list before the notify, so getItemCount already reports one
        // fewer when the RecyclerView asks.
        fbPostList.removeAt(position)
        notifyItemRemoved(position)
    }

    fun getItem(position: Int): ItemFbPost {
        return fbPostList[position]
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = fbPostList[position]

        // Ad rows need no binding, since their ad was requested once in the holder's init.
        when (holder.itemViewType) {
            1 -> {
                val postHolder = holder as CViewHolder
                Glide.with(context).load(model.link).placeholder(R.drawable.placeholder).into(postHolder.postPhoto)
                // media type 2 is a video
                if (model.typeMedia == 2) {
                    postHolder.videoThumb.visibility = View.VISIBLE
                } else {
                    // Recycled holders keep the previous row's visibility, so both cases are set,
                    // and INVISIBLE keeps the icon's space in the layout.
                    postHolder.videoThumb.visibility = View.INVISIBLE
                }
            }
        }

    }

    class ViewHolderAdMob(view: View) : RecyclerView.ViewHolder(view) {
        init {
            val mAdView: AdView = view.findViewById(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            // Runs once per holder creation, so a recycled ad row keeps its loaded ad rather than
            // making a new request.
            mAdView.loadAd(adRequest)
        }
    }

    class CViewHolder (itemView: View, listener: OnItemClickListener) : RecyclerView.ViewHolder(itemView) {
        var postPhoto : ImageView = itemView.findViewById(R.id.photo_view)
        var videoThumb : ImageView = itemView.findViewById(R.id.videoicon)

        init {
            postPhoto.setOnClickListener {
                val position = adapterPosition
                // adapterPosition is read at tap time, so a row that is being removed or laid out
                // gives NO_POSITION and is ignored.
                if (position != RecyclerView.NO_POSITION)
                    listener.onItemClick(position)
            }

        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

}
