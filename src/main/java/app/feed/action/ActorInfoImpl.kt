/*
 * Supplies fixed drawable resource ids as an actor's icon and label.
 */
package app.feed.action

import app.res.R
internal class ActorInfoImpl : ActorInfo {
    override fun getIconRes(): Int = R.drawable.actor_info_min

    override fun getLabelRes(): Int = R.drawable.actor_info_max
}
