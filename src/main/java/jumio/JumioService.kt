package jumio

import http.ApiService

/**
 * The identity-verification integration that identity steps (type 73) create their type-78
 * transaction with; NewActionActivity opens its screen when handed this class.
 */
class JumioService : ApiService
