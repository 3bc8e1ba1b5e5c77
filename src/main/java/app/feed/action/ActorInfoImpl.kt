package app.feed.action

import app.res.DrawableRes

/**
 * Values are read from resources on each access, not stored.
 */
internal class ActorInfoImpl : ActorInfo {
    override val minValue: Int
        get() = DrawableRes.actor_info_min

    override val maxValue: Int
        get() = DrawableRes.actor_info_max
}
