/*
 * Shows a list of photos in a RecyclerView, loading each ItemPhoto link into its cell with Glide.
 * A tap on a photo is passed by its position to the OnItemClickListener. setOnItemClickListener
 * must install that listener before the first view holder is created, because onCreateViewHolder
 * reads the lateinit mListener. The context field is filled in onCreateViewHolder and then used by
 * onBindViewHolder.
 */
package com.privevik.araby.templates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.privevik.araby.R
import java.util.ArrayList

class AdapterTemplts(photos: ArrayList<ItemPhoto>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private lateinit var mListener: OnItemClickListener
    private var photosList = photos

    class CViewHolder(itemView: View, listener: OnItemClickListener) : RecyclerView.ViewHolder(itemView) {
        var postPhoto: ImageView

        init {
            postPhoto = itemView.findViewById(R.id.photo_view)
            postPhoto.setOnClickListener() {
                val position: Int = adapterPosition
                // adapterPosition is NO_POSITION while the item is being removed or a layout
                // update is pending, and such taps are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return photosList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_templts, parent, false)
        return CViewHolder(view, mListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val photoItem = photosList[position]
        holder as CViewHolder
        // Glide shows the placeholder drawable until the image at the link has loaded.
        Glide.with(context)
            .load(photoItem.link)
            .placeholder(R.drawable.placeholder)
            .into(holder.postPhoto)
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }
    fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener

    }
    interface  OnItemClickListener{
        fun onItemClick(position: Int)
    }


    lateinit var context: Context
}
