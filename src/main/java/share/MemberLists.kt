package share

import app.model2.BoardCollaborator
import app.model2.Entity

/** The entities (users or teams) as the members that a project's header counts. */
fun toMemberList(entities: List<Entity>): List<BoardCollaborator> =
    entities.map { it as? BoardCollaborator ?: BoardCollaborator(it.objectId, it.id) }
