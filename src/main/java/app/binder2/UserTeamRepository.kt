/*
 * Keeps the session's teams in a map keyed by teamId, built from responses that carry a groups
 * list. convertItems rebuilds the map from a full list, classifyChanges applies per-item ADD,
 * UPDATE and DELETE operations, and containsTeam answers from the same map. parseTeam admits only
 * items with a non-empty id whose Team has teamType 10 or 20, so no other team enters the map.
 */
package app.binder2

import app.model2.Team
import app.network.SdkClient
import protocol.ResponseData
import protocol.Request

class UserTeamRepository(isdk: SdkClient) : ObjectRepository<Team>(isdk) {
    private val teamsById = mutableMapOf<String, Team>()

    init {
        TAG = "UserTeamRepository"
        addListener(null)
    }

    private fun parseTeam(item : ResponseData) : Team? {
        val id = item.getString("id")
        if (!id.isNullOrEmpty()) {
            val team = Team(coreClient.sessionId,id)
            // Any other teamType returns null, and both callers then skip the item.
            return if (team.teamType == 10 || team.teamType == 20) {
                team
            }  else null
        }
        return null
    }

    private fun clearTeams() {
        teamsById.clear()
    }

    override fun createSubscribeRequest(): Request {
        val request = Request("RETRIEVE_LIST")
        request.objectId = coreClient.sessionId
        request.put("property", "groups")
        return request
    }

    override fun loadData(): Collection<Team>? {
        // A snapshot copy, so later changes to the map do not affect what callers hold.
        return teamsById.values.toList()
    }

    override fun clearData() {
        clearTeams()
    }

    /**
     *
     * Provide a custom implement to get data array in response data
     * @param data: response data
     * @return return teams data list
     */
    override fun parseItems(data: ResponseData?): Collection<ResponseData> {
        return data?.getList("groups") ?: emptyList()
    }

    /**
     * Converts data items to objects.
     *
     * @param items A collection of data items to be converted to objects
     * @return A collection of objects
     */
    override fun convertItems(items: Collection<ResponseData>): Collection<Team>? {
        clearTeams()
        items.forEach { item ->
            // Create map of teams
            val  team = parseTeam(item)
            if (team != null) {
                teamsById[team.teamId] = team
            }
        }
        return loadData()
    }

    override fun classifyChanges(items: Collection<ResponseData>, createdObjects: MutableCollection<Team>, updatedObjects: MutableCollection<Team>, deletedObjects: MutableCollection<Team>) {
        for (item in items) {
            // Items with no operation are skipped, and unknown operations match no branch and have
            // no effect.
            val state = item.getString("operation") ?: continue
            when (state) {
                "DELETE" -> {
                    val teamId = item.getString("id")
                    // Finds the team by comparing the item id with each team's id in a linear
                    // scan, while removal uses teamId as the map key.
                    val team = teamsById.values.find { it.id == teamId }
                    if (team != null) {
                        teamsById.remove(team.teamId)
                        deletedObjects.add(team)
                    }

                }
                "UPDATE","ADD" -> {
                    val team = parseTeam(item) ?: continue
                    val oldTeam = teamsById[team.teamId]
                    if (oldTeam == null) {
                        teamsById[team.teamId] = team
                        createdObjects.add(team)
                    } else {
                        // An existing team is reported as updated, but the cached object is kept
                        // rather than replaced.
                        updatedObjects.add(oldTeam)
                    }
                }
            }

        }
    }
    fun containsTeam(teamId: String): Boolean {
        return teamsById.containsKey(teamId)
    }

}
