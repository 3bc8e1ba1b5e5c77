/*
 * Stand-in for the external video service's recording settings of a user (the service can't be
 * had here, see zoom.ZoomAuthHelper): which automatic recording modes the account offers.
 */
package app.constants

data class RecordSettings(
    val isLocalRecording: Boolean = false,
    val isCloudRecording: Boolean = false
)
