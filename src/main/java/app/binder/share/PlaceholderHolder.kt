/*
 * Holds an inflated placeholder row that needs no binding; SharingAdapter shows it as the last of
 * its three rows.
 */
package app.binder.share

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.R
internal class PlaceholderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
  LayoutInflater.from(parent.context).inflate(R.layout.item_share_placeholder, parent, false)
)
