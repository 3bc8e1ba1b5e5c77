/*
 * Names the text styles a caller can choose from: a branded background or bold.
 */
package app.media2;

public enum StyleOption {
    BRANDING_BACKGROUND,
    BOLD,
}
