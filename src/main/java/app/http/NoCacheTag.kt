package app.http

/**
 * Tag attached to an HTTP request (request.tag(NoCacheTag::class.java)); when set, HttpClient asks
 * the SDK not to use its cache for that request.
 */
class NoCacheTag(val isNoCache: Boolean)
