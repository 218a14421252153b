/*
 * Binds a list of drawable ids to tappable tiles and draws the tile at posSelected highlighted. A
 * tap sends the tile's adapter position to onTypeChoose. The owner then sets posSelected and
 * refreshes the list, so the adapter never changes the selection itself.
 */
package com.galrelia.smarthome.ui.device.sensor.env.config

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseAdapter

class EnvTypeParamAdapter(
    val context: Context,
    val onTypeChoose: (Int) -> Unit
) : BaseAdapter<Int>(context) {

    /**
     * Starts at 0 so the first tile is highlighted, matching the pager's first page.
     */
    var posSelected: Int = 0

    inner class TypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardParent: CardView? = itemView.findViewById(R.id.card_parent)
        val deviceImg: ImageView? = itemView.findViewById<AppCompatImageView>(R.id.img_bg)

        init {
            itemView.setOnClickListener {
                // Reports only the position; highlighting waits for the owner to set posSelected
                // and rebind.
                onTypeChoose(adapterPosition)
            }
        }
    }

    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent?.context)
                .inflate(R.layout.env_param_sensor_item, parent, false)
        return TypeViewHolder(view)
    }

    override fun onBindData(holder: RecyclerView.ViewHolder?, data: Int, position: Int) {
        val vhs = holder as TypeViewHolder?
        vhs?.deviceImg?.setImageResource(data)
        // The selected tile inverts the colours: a primary background with a white icon, against
        // white with a primary icon for the rest. SRC_ATOP tints only the icon's opaque pixels.
        if (position == posSelected) {
            vhs?.cardParent?.setCardBackgroundColor(context.resources.getColor(R.color.colorPrimary))
            vhs?.deviceImg?.setColorFilter(
                context.resources.getColor(R.color.white),
                android.graphics.PorterDuff.Mode.SRC_ATOP
            )
        } else {
            vhs?.cardParent?.setCardBackgroundColor(context.resources.getColor(R.color.white))
            vhs?.deviceImg?.setColorFilter(
                context.resources.getColor(R.color.colorPrimary),
                android.graphics.PorterDuff.Mode.SRC_ATOP
            )
        }
    }

}
