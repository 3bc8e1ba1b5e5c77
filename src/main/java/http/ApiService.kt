package http

/**
 * An outside service that a flow step of type 78 (integration) runs through. New-action screens
 * are handed the service's class to tell the integrations apart.
 */
interface ApiService
