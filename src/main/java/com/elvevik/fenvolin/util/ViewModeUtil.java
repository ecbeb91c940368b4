/*
 * Chooses how image URLs are rewritten for the current network and a persisted view-mode setting.
 * adjustUrl returns the URL as is in high mode, for advertise and constants images, or when the
 * scale is 1. Otherwise it passes the URL to adjustPhotoUrl, which rewrites the size in one of two
 * URL formats, CYZS or GeiL. The width parsers also feed shouldReload, which asks whether a cached
 * bitmap is too small for the width its URL encodes. config holds per-image-type minimum widths
 * that both rewrite paths apply after scaling.
 */
package com.elvevik.fenvolin.util;

import android.graphics.Bitmap;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.net.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class ViewModeUtil {

    private final static ILogger logger = LoggerFactory.getLogger("elvevik");

    public final static int     VIEWMODE_LOWER      = 0;

    public final static int     VIEWMODE_HIGH       = 1;

    private static final String VIEWMODE            = "viewmode";

    /**
     * Divisor applied to image widths; 2G and 3G use the same value.
     */
    private static final float  SCALE_2G            = 1.4F;

    private static final float  SCALE_3G            = 1.4F;

    /**
     * Minimum width per image type, applied after scaling; it can exceed the width given in the
     * URL.
     */
    public static Map<String, Integer> config = new HashMap<String, Integer>();

    static {
        config.put("babydetail", 400);
        config.put("picwall", 200);
    }

    /**
     * Reads the persisted mode, or VIEWMODE_LOWER when nothing is saved; getCurrentViewMode reads
     * the same key.
     */
    public static int getViewMode() {
        return FileUtil.loadInt(AppUtil.getAppContext(), VIEWMODE, VIEWMODE_LOWER);
    }

    public static int getCurrentViewMode() {
        return FileUtil.loadInt(AppUtil.getAppContext(), VIEWMODE, VIEWMODE_LOWER);
    }

    public static void saveViewMode(int viewmode) {
        FileUtil.saveInt(AppUtil.getAppContext(), VIEWMODE, viewmode);
    }

    /*
     * 是否需要重新加载包含url的框里面的图片
     */
    public static boolean shouldReload(String url, Bitmap cacheBitmap) {
        int width = getImgWidth(url);
        // A width of 0 means an unknown format or no parsable width, so no reload. Example: a URL
        // width of 300 reloads a cached bitmap 150 pixels wide but not one 151 wide. cacheBitmap
        // must be non-null whenever a width is found.
        if (width != 0 && cacheBitmap.getWidth() <= width / 2) {
            return true;
        }
        return false;
    }

    private static String adjustPhotoUrl(String imgType, String url, float scale) {
        if (url == null) {
            return url;
        }
        String newUrl = url;
        if (newUrl.indexOf("image.yourdream.cc") >= 0) {
            newUrl = adjustCYZSUrl(imgType, newUrl, scale);
        } else if (newUrl.indexOf("geilicdn") >= 0) {

            try {
                // Example with scale 1.4 and a name ending _300x200.jpg: newwidth = min(214.3,
                // 385.7), cast to 214, and the height is 214*200/300 = 142, giving _214x142.jpg.
                // For babydetail the minimum raises them to 400 and 266.
                int pos1 = newUrl.lastIndexOf("_");
                int pos2 = newUrl.lastIndexOf(".");
                String wxh = newUrl.substring(pos1 + 1, pos2); // 300x200
                String[] wxhArr = wxh.split("x");
                if (wxhArr.length == 2) {
                    int width = Integer.parseInt(wxhArr[0]);
                    int height = Integer.parseInt(wxhArr[1]);
                    int newwidth = (int) Math.min(width / scale, 540f / scale);
                    if (config.containsKey(imgType)) {
                        newwidth = Math.max(newwidth, config.get(imgType));
                    }
                    // A zero width throws on this division; the catch logs it, and newUrl keeps
                    // the original URL because it is assigned only after a full rewrite.
                    int newheight = newwidth * height / width;
                    newUrl = newUrl.substring(0, pos1 + 1) + newwidth + "x" + newheight
                             + newUrl.substring(pos2, newUrl.length());
                }
            } catch (Exception e) {
                logger.e("tranfer url error", e);
            }
        }

        return newUrl;
    }

    private static int getImgWidth(String url) {
        int width = 0;
        if (url != null) {
            if (url.indexOf("geilicdn") >= 0) {
                width = getGeiLWidth(url);
            } else if (url.indexOf("image.yourdream.cc") >= 0) {
                width = getCYZSWidth(url);
            }
        }
        return width;
    }

    private static String adjustCYZSUrl(String imgType, String url, float scale) {
        if (url.indexOf("image.yourdream.cc") >= 0) {
            // Caps the width at 720/scale, about 514 at 1.4; an unparsable width gives 0 and falls
            // back to 640, which is not capped.
            int width = (int) Math.min(getCYZSWidth(url), 720f / scale);
            if (width == 0) {
                width = 640;
            }
            int wpos = url.indexOf("?");
            // Drops any existing query so that the appended imageView parameters replace the old
            // ones; a '?' at index 0 is kept.
            if (wpos > 0) {
                url = url.substring(0, wpos);
            }
            if (config.containsKey(imgType)) {
                width = Math.max(width, config.get(imgType));
            }
            url = url + "?imageView/2/w/" + width + "/q/60/format/jpg";
        }
        return url;
    }

    private static int getCYZSWidth(String url) {
        int width = 0;
        try {
            // Reads the digits between the first "2/w/" and the first "/q"; a missing marker or
            // non-numeric text throws, and the catch leaves the width at 0.
            int pos1 = url.indexOf("2/w/");
            int pos2 = url.indexOf("/q");
            width = Integer.parseInt(url.substring(pos1 + 4, pos2));
        } catch (Exception e) {
            // 解析失败时宽度按0处理
        }
        return width;
    }

    private static int getGeiLWidth(String url) {
        int width = 0;
        try {
            int pos1 = url.lastIndexOf("_");
            int pos2 = url.lastIndexOf(".");
            String wxh = url.substring(pos1 + 1, pos2); // 300x200
            String[] wxhArr = wxh.split("x");
            // A width is taken only when the part after the last underscore splits into exactly
            // two pieces; otherwise the width stays 0.
            if (wxhArr.length == 2) {
                width = Integer.parseInt(wxhArr[0]);
            }
        } catch (Exception e) {
            logger.e("tranfer url error", e);
        }
        return width;
    }

    public static String adjustUrl(String url, String imageType) {
        if (getViewMode() == ViewModeUtil.VIEWMODE_HIGH || "advertise".equals(imageType) || "constants".equals(imageType)) {
            return url;
        }
        float scale = getScale();
        if (scale == 1) {
            return url;
        }
        // A null url comes back as null.
        return adjustPhotoUrl(imageType, url, scale);
    }

    private static float getScale() {
        int networkType = HttpUtil.getNetworkType();
        switch (networkType) {
            // Wifi and any unknown type use scale 1, which makes adjustUrl return the URL
            // untouched.
            case HttpUtil.NETWORKTYPE_WIFI:
                return 1;
            case HttpUtil.NETWORKTYPE_2G:
                return SCALE_2G;
            case HttpUtil.NETWORKTYPE_3G:
                return SCALE_3G;
            default:
                return 1;
        }
    }
}
