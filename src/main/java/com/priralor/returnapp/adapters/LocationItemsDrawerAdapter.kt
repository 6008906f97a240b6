package com.priralor.returnapp.adapters

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.bumptech.glide.Glide
import com.priralor.returnapp.R
import com.priralor.returnapp.db.entity.LocationItem
import com.priralor.returnapp.helper.toShortTimeOrDate
import java.io.File

/**
 * Drawer list of saved locations. Items swiped away stay hidden across reloads until undone, and
 * one item may be marked as selected.
 */
class LocationItemsDrawerAdapter : RecyclerView.Adapter<LocationItemsDrawerAdapter.LocationItemHolder>() {

    private val logTag =
        LocationItemsDrawerAdapter::class.java.name
    private var items: MutableList<LocationItem> = mutableListOf()
    /** Bundle(itemId, itemPos) */
    private var selectedItemIdAndPos = Pair(-1, -1)
    /** Bundle(item, itemPos) */
    private var removedItemAndPos = Pair(LocationItem("", "", .0, .0, null, 0L, null, null), -1)
    /** Items that have been removed from the list but are still present in the database. */
    private var removedItemIds = HashMap<Int, String>()

    override fun getItemCount(): Int = items.size

    /**
     * Keeps the removed item and its position so `undoRemovedItem` can put it back. Only the
     * latest removal is kept for undo. Its id goes into `removedItemIds` so later
     * `setLocationItem` calls keep it hidden. Returns that id.
     */
    fun removeItemAtPos(position: Int): Int {
        // update list
        removedItemAndPos = Pair(items[position], position)
        items.removeAt(position)
        notifyItemRemoved(position)
        // update temp data source
        removedItemIds[removedItemAndPos.first.id] = removedItemAndPos.first.name
        return removedItemAndPos.first.id
    }

    fun getRemovedItemId(): Int {
        return removedItemAndPos.first.id
    }

    /**
     * Drops ids still in `removedItemIds`. For example, loading ids 1, 2 and 3 after 2 was swiped
     * shows 1 and 3.
     */
    fun setLocationItem(locationItems: List<LocationItem>) {
        this.items = locationItems.toMutableList().filter { item ->
            !removedItemIds.containsKey(item.id)
        }.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Sets the [LocationItem] of the current Activity or [Fragment].
     * It signals the user which item the map is currently showing.
     */
    fun setSelectedItem(selectedLocationItem: LocationItem?) {
        if (selectedLocationItem != null) {
            Log.d(logTag, "setSelectedItem is ${selectedLocationItem.name}")
            // quick selectedItem.id check
            if (selectedItemIdAndPos.first == selectedLocationItem.id) {
                return
            }

            var newItemPos = -1 // default is item not present
            for ((pos, listItem) in items.withIndex()) { // check if item is present
                if (listItem.id == selectedLocationItem.id) {
                    newItemPos = pos
                    break
                }
            }

            // if pos is >= 0 menu item is in items
            if (newItemPos >= 0) {
                // set new selected items

                // remember old pos, found by id since a swipe or undo may have moved its row
                val oldPos = items.indexOfFirst { it.id == selectedItemIdAndPos.first }

                // set new item to be selected
                selectedItemIdAndPos = Pair(selectedLocationItem.id, newItemPos)

                // notify adapter to re-draw items that changed selected status
                notifyItemChanged(oldPos) // previous selected item
                notifyItemChanged(newItemPos) // new selected item, we just switched there so pos == selectedPos
            } else {
                // navDrawer menu item not present. example, location is swiped away
                // this new item will be visible, next time navDrawer is reloaded
                selectedItemIdAndPos = Pair(selectedLocationItem.id, 0)
                return
            }
        } else {
            Log.d(logTag, "setSelectedItem is null")
            // A position of -1 means nothing is selected, so no row needs redrawing.
            if (selectedItemIdAndPos.second != -1) {
                val remPos = items.indexOfFirst { it.id == selectedItemIdAndPos.first }
                selectedItemIdAndPos = Pair(-1, -1)
                notifyItemChanged(remPos)
            }
        }
    }

    /**
     * Reinserts at the position recorded by the last `removeItemAtPos`. Clearing the id from
     * `removedItemIds` lets later `setLocationItem` calls include it again.
     */
    fun undoRemovedItem() {
        items.add(removedItemAndPos.second, removedItemAndPos.first)
        removedItemIds.remove(removedItemAndPos.first.id)
        notifyItemInserted(removedItemAndPos.second)
    }

    override fun onBindViewHolder(holder: LocationItemHolder, pos: Int) {
        val locationItem: LocationItem = items[pos]
        // get state
        holder.tvName.text = locationItem.name
        holder.tvAddress.text =
            locationItem.getAddressNullSafe(holder.ivPicture.context.getString(R.string.no_address))
        holder.tvTime.text = locationItem.time.toShortTimeOrDate(holder.tvTime.context)

        // Loads the picture only when a path exists and it is either not a legacy source or
        // storage write permission is granted. Otherwise a letter tile is shown.
        if (locationItem.imagePath != null &&
            (!locationItem.hasLegacyImageSource() || (ContextCompat.checkSelfPermission(
                holder.ivPicture.context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED))
        ) {
            Glide.with(holder.ivPicture.context)
                .load(File(locationItem.imagePath!!))
                .centerCrop()
                .into(holder.ivPicture)
        } else {
            // The tile shows the name's first character in upper case on a rectangle in the
            // add-image button colour.
            val drawable = TextDrawable.builder()
                .beginConfig()
                .fontSize(75)
                .toUpperCase()
                .endConfig()
                .buildRect(
                    locationItem.name[0].toString(),
                    ResourcesCompat.getColor(
                        holder.tvTime.context.resources,
                        R.color.dnAddImageButton,
                        null
                    )
                )
            holder.ivPicture.setImageDrawable(drawable)
        }
        // Binding the selected item refreshes its stored position, so later selection changes
        // redraw the right row.
        if (selectedItemIdAndPos.first == locationItem.id) {
            holder.itemView.isActivated = true
            selectedItemIdAndPos = Pair(locationItem.id, pos)
        } else {
            holder.itemView.isActivated = false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationItemHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.drawer_list_item, parent, false)
        return LocationItemHolder(view)
    }

    /**
     * Receives the id of the tapped row's item. Its adapter position would not match the
     * database's list while a swiped item waits for deletion.
     */
    var onItemClickId: ((id: Int) -> Unit)? = null

    inner class LocationItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.name)
        val tvAddress: TextView = itemView.findViewById(R.id.address)
        val tvTime: TextView = itemView.findViewById(R.id.time)
        val ivPicture: ImageView = itemView.findViewById(R.id.imageList)

        init {
            itemView.setOnClickListener {
                items.getOrNull(layoutPosition)?.let { onItemClickId?.invoke(it.id) }
            }
        }
    }
}
