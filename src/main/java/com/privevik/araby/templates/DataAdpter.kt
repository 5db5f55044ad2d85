/*
 * Lists ItemTemp names in a RecyclerView and narrows them with a text filter. dataListFull keeps
 * the list given at construction, and dataList holds the rows on screen. The filter searches
 * dataListFull, and publishResults moves the matches into dataList before the list is redrawn. A
 * tap on a row passes that row's item to the onItemClick callback, if one is set.
 */
package com.privevik.araby.templates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privevik.araby.R

class DataAdpter(
    var dataList: List<ItemTemp>,
    val context: Context,
    ): RecyclerView.Adapter<DataAdpter.ViewHolder>(),
    Filterable {

    /**
     * Assigning a new list to dataList alone does not change the list that the filter searches.
     */
    var dataListFull: List<ItemTemp> = dataList
    var onItemClick: ((ItemTemp) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_temp_list, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val temp = dataList[position]
        holder.name.text = temp.name
        holder.itemView.setOnClickListener {
            onItemClick?.invoke(dataList[position])
        }
    }

    class ViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView) {
        var name: TextView = itemLayoutView.findViewById(R.id.name)
    }
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val search = charSequence?.toString()
                // A null or empty query returns the full list.
                val list = if (search.isNullOrEmpty()) {
                    dataListFull
                } else {
                    val filter = ArrayList<ItemTemp>()
                    // Normalize alef with hamza and yeh in the query and in the names and keywords alike
                    fun normalize(text: String) = text.replace('أ', 'ا').replace('ي', 'ى')
                    val normalized = normalize(search)
                    for (item in dataListFull) {
                        // This is a plain substring test on normalized text: a query typed with أ
                        // also finds a name stored with ا, and letter case is not folded.
                        if ((normalize(item.name).contains(normalized)) || (normalize(item.keywords).contains(normalized))) {
                            filter.add(item)
                        }
                    }
                    filter
                }

                val filterResults = FilterResults()
                filterResults.values = list
                return filterResults
            }
            override fun publishResults(
                charSequence: CharSequence?,
                filterResults: FilterResults
            ) {
                // Android's Filter runs performFiltering off the main thread and runs this method
                // on it, so dataList is replaced and the adapter notified on the UI thread.
                dataList = filterResults.values as List<ItemTemp>
                notifyDataSetChanged()
            }
        }
    }
}
