/*
 * Keeps the user's signature stamps in a map keyed by stamp id, filled from responses that carry a
 * signature_stamps list. createSubscribeRequest asks for that property on the session object, and
 * parseItems pulls the list out. convertItems rebuilds the whole cache from a full list, and
 * classifyChanges applies per-item ADD, UPDATE and DELETE operations to it. In both paths,
 * StampFactory drops items whose id is empty.
 */
package app.binder2

import android.text.TextUtils
import app.model2.Stamp
import app.network.SdkClient
import protocol.Request
import protocol.ResponseData

/**
 * Repository for User stamps. Provide all stamps of an user
 */
class UserStampRepository(isdk: SdkClient) : ObjectRepository<Stamp>(isdk) {

    private val mUserStamps = hashMapOf<String, Stamp>()

    init {
        TAG =  UserStampRepository::class.java.simpleName
    }

    override fun createSubscribeRequest(): Request {
        val request = Request("RETRIEVE_LIST")
        request.objectId = coreClient.sessionId
        request.put("property", "signature_stamps")
        return request
    }

    /**
     * Returns a copy in HashMap order, unlike convertItems, which sorts by id.
     */
    override fun loadData(): Collection<Stamp> {
        val dataList = ArrayList<Stamp>()
        dataList.addAll(mUserStamps.values)
        return dataList
    }

    override fun clearData() {
        // Emptied when the subscription ends so the next full list replaces the cache.
        clearCache()
    }

    private fun clearCache() {
        mUserStamps.clear()
    }

    override fun parseItems(data: ResponseData?): Collection<ResponseData> {
        val arrayList = ArrayList<ResponseData>()
        // A null data or a missing list gives an empty collection, not null.
        val list = data?.getList("signature_stamps") ?: emptyList()
        arrayList.addAll(list)
        return arrayList
    }

    override fun convertItems(items: Collection<ResponseData>): Collection<Stamp> {
        // Cleared first so that stamps missing from the new list disappear. If an id appears
        // twice, the last item wins.
        clearCache()

        for (item in items) {
            val stamp = StampFactory.create(factory, item, coreClient.sessionId)
            if (stamp != null) {
                val stampId = stamp.id
                mUserStamps.put(stampId, stamp)
            }
        }
        return ArrayList(mUserStamps.values.sortedWith(StampIdComparator()))
    }

    override fun classifyChanges(items: Collection<ResponseData>, createdObjects: MutableCollection<Stamp>, updatedObjects: MutableCollection<Stamp>, deletedObjects: MutableCollection<Stamp>) {
        for (item in items) {
            val stamp = StampFactory.create(factory, item, coreClient.sessionId) ?: continue

            val itemId = stamp.id
            val oldStamp = mUserStamps[itemId]
            val state = item.getString("operation")
            // UPDATE for an unknown id counts as a creation. For a known id, the cached stamp is
            // reported and kept, not replaced by the new one. Any other operation value is
            // ignored.
            if ("ADD" == state || "UPDATE" == state) {
                if (oldStamp == null) {
                    mUserStamps[itemId] = stamp
                    createdObjects.add(stamp)
                } else {
                    updatedObjects.add(oldStamp)
                }
            } else if ("DELETE" == state) {
                // Deleting an id that is not cached reports nothing.
                if (oldStamp != null) {
                    mUserStamps.remove(itemId)
                    deletedObjects.add(oldStamp)
                }
            }
        }
    }


    class StampFactory {
        private fun createStamp(item: ResponseData, objectId: String): Stamp? {
            val stampId = item.getString("id")
            return if (TextUtils.isEmpty(stampId)) {
                null
            } else Stamp(objectId,stampId)
        }

        companion object {

            fun create(factory: StampFactory, item: ResponseData, objectId: String): Stamp? {
                return factory.createStamp(item, objectId)
            }
        }
    }

    class StampIdComparator : Comparator<Stamp> {
        override fun compare(entity1: Stamp, entity2: Stamp): Int {
            // compareValues sorts a null id before any non-null one.
            return compareValues(entity1.id, entity2.id)
        }
    }

    companion object {

        /**
         * One factory instance shared by every repository and passed to StampFactory.create.
         */
        val factory = StampFactory()
    }
}
