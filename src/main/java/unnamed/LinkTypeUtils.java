/*
 * Maps link and media kind strings to int codes, and maps those codes to overlay drawables and
 * layout groups. parseMediaKind and parseLinkType turn strings into codes and return -1 for
 * unknown text. getOverlayIcon, isWideType and isNarrowType then read those codes. The media
 * constants reuse link values: MEDIA_MEDIA equals VIDEO (2) and MEDIA_SHAPE_MEDIA equals WIKI (3).
 */
package unnamed;

public final class LinkTypeUtils {
    public final static int LINK = 0;
    public final static int LINK_SIMPLE = 1;
    public final static int VIDEO = 2;
    public final static int WIKI = 3;
    public final static int MAP = 4;
    public final static int CONVERSATION = 5;
    public final static int GALLERY = 6;
    public final static int TWITTER = 7;
    public final static int FACEBOOK = 8;
    public final static int GOOGLE_PLUS = 9;
    public final static int YOUTUBE = 10;
    public final static int REPUBLIQUE = 11;

    public final static int MEDIA_MEDIA = 2;
    public final static int MEDIA_SHAPE_MEDIA = 3;

    /**
     * Matching is exact and case-sensitive. "Media" returns VIDEO, the same value 2 as
     * MEDIA_MEDIA, so isMediaType accepts the results for both "Media" and "ShapeMedia". A null
     * type throws NullPointerException.
     */
    public static int parseMediaKind(String type) {
        if (type.equals("Link")) {
            return LINK;
        } else if (type.equals("ShapeLink")) {
            return LINK_SIMPLE;
        } else if (type.equals("Media")) {
            return VIDEO;
        } else if (type.equals("ShapeMedia")) {
            return MEDIA_SHAPE_MEDIA;
        }
        return -1;
    }

    /**
     * The "video" check with type 0 comes before the plain "video" check, so type 0 yields YOUTUBE
     * and any other type yields VIDEO. "internal" maps to LINK and "link" maps to LINK_SIMPLE.
     * Unknown strings give -1, and a null s throws NullPointerException.
     */
    public static int parseLinkType(String s, int type) {
        if (s.equals("link")) {
            return LINK_SIMPLE;
        } else if ((s.equals("video")) && (type == 0)) {
            return YOUTUBE;
        } else if (s.equals("video")) {
            return VIDEO;
        } else if (s.equals("wiki")) {
            return WIKI;
        } else if (s.equals("map")) {
            return MAP;
        } else if (s.equals("conversation")) {
            return CONVERSATION;
        } else if (s.equals("gallery")) {
            return GALLERY;
        } else if (s.equals("twitter")) {
            return TWITTER;
        } else if (s.equals("facebook")) {
            return FACEBOOK;
        } else if (s.equals("googleplus")) {
            return GOOGLE_PLUS;
        } else if (s.equals("internal")) {
            return LINK;
        } else if (s.equals("repub")) {
            return REPUBLIQUE;
        }
        return -1;
    }

    public static int getOverlayIcon(int type) {
        int icon;
        switch (type) {
            case LINK_SIMPLE:
                icon = R.drawable.overlay_link;
                break;
            case LINK:
                icon = R.drawable.overlay_internal;
                break;
            case VIDEO:
                icon = R.drawable.overlay_video;
                break;
            case WIKI:
                icon = R.drawable.overlay_wiki;
                break;
            case MAP:
                icon = R.drawable.overlay_map;
                break;
            case CONVERSATION:
                icon = R.drawable.overlay_conversation;
                break;
            case GALLERY:
                icon = R.drawable.overlay_gallery;
                break;
            case TWITTER:
                icon = R.drawable.overlay_twitter;
                break;
            case FACEBOOK:
                icon = R.drawable.overlay_facebook;
                break;
            case GOOGLE_PLUS:
                icon = R.drawable.overlay_googleplus;
                break;
            case YOUTUBE:
                icon = R.drawable.overlay_youtube;
                break;
            // REPUBLIQUE, -1 and any other unlisted code fall back to the same icon as
            // LINK_SIMPLE.
            default:
                icon = R.drawable.overlay_link;
                break;
        }
        return icon;
    }

    /**
     * LINK_SIMPLE counts as both wide and narrow.
     */
    public static boolean isWideType(int linkType) {
        return linkType == WIKI || linkType == LINK_SIMPLE;
    }

    public static boolean isNarrowType(int linkType) {
        return linkType == LINK_SIMPLE || linkType == LINK;
    }

    /**
     * Accepts the values 2 and 3, so the VIDEO and WIKI link codes pass this test as well.
     */
    public static boolean isMediaType(int mediaType) {
        return mediaType == MEDIA_MEDIA || mediaType == MEDIA_SHAPE_MEDIA;
    }
}
