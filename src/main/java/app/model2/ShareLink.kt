package app.model2

/**
 * Only sequence is cached on first access; token and the flags are read again on every access, so
 * they reflect later changes.
 */
class ShareLink(objectId: String, itemId: String) : Entity(objectId, itemId) {

   /**
    * The sequence number of this link.
    *
    * @return the sequence number
    */
   val sequence: Long by lazy { getLongProperty("sequence") }

   /**
    * The token of this share link.
    *
    * @return the token, or an empty string if there is none
    */
   val token: String
      get() = getStringProperty("token") ?: ""

   /**
    * Whether the share link is only valid for members.
    *
    * @return true if the share link is member only, otherwise is not member only
    */
   val isMemberOnly: Boolean
      get() = getBooleanProperty("member_only")

   /**
    * Whether the share link is a shared token.
    *
    * @return true if the share link is shared token, otherwise false
    */
   val isShareToken: Boolean
      get() = getBooleanProperty("is_share_token")
}
