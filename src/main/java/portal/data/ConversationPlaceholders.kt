/*
 * Holds eleven conversation, step, assignee and transobject values under fixed template keys, and
 * builds a regex that matches a "${key}" placeholder for any of those keys. The map is filled once
 * in the constructor, so getValues and toRegex always see the same keys in the same order.
 */
package portal.data

/** Placeholder values keyed by template name. */
class ConversationPlaceholders(
  private val conversationId: String,
  private val conversationReferenceId: String,
  private val conversationEmail: String,
  private val stepId: String,
  private val assigneeUniqueId: String,
  private val assigneeFirstName: String,
  private val assigneeLastName: String,
  private val assigneeEmail: String,
  private val assigneePhoneNumber: String,
  private val assigneeJobTitle: String,
  private val transobjectId: String,
) {
  /* Kept in insertion order. */
  private val values: MutableMap<String, String> = linkedMapOf(
    "conversation_id" to conversationId,
    "conversation_reference_id" to conversationReferenceId,
    "conversation_email" to conversationEmail,
    "step_id" to stepId,
    "assignee_unique_id" to assigneeUniqueId,
    "assignee_first_name" to assigneeFirstName,
    "assignee_last_name" to assigneeLastName,
    "assignee_email" to assigneeEmail,
    "assignee_phone_number" to assigneePhoneNumber,
    "assignee_job_title" to assigneeJobTitle,
    "transobject_id" to transobjectId,
  )

  /**
   * Returns the backing map itself, typed as read-only, so no copy is made.
   */
  fun getValues(): Map<String, String> = values

  /**
   * Keys are joined with "|" in a non-capturing group, so "${step_id}" matches but "${stepid}" or
   * "$step_id" do not; the keys use only letters and underscores and need no escaping.
   */
  fun toRegex(): Regex = "\\$\\{(?:${values.keys.joinToString("|")})\\}".toRegex()
}
