package app.util;

/**
 * Default website configurations (Base64 JSON) per language, read by MirrorApplication.getWebsiteConfig.
 * The payloads are hidden data this tree doesn't hold, so they stay empty and no default list loads.
 */
public abstract class EncodedConfigStrings {
    public static final String encodedConfigPayloadA = "";
    public static final String encodedConfigPayloadB = "";
    public static final String encodedConfigPayloadC = "";
    public static final String encodedConfigPayloadD = "";
    public static final String encodedConfigPayloadE = "";
    public static final String encodedConfigPayloadF = "";
}
