package app.feed.action

import app.res.R
/**
 * Values are read from resources on each access, not stored.
 */
internal class ActorInfoImpl : ActorInfo {
    override val minValue: Int
        get() = R.drawable.actor_info_min

    override val maxValue: Int
        get() = R.drawable.actor_info_max
}
