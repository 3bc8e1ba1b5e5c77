package settings;

/**
 * The settings a meet controller hands to the meet screen; a new one holds the defaults.
 */
public class MeetSettings {
}
