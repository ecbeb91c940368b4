/*
 * Gives each screen a base download prior from its place in WINDOW_TOKENS, a list of context class
 * names ordered by latest request, so the newest screen's downloads get the highest base.
 */
package com.elvevik.fenvolin.cache;

import android.content.Context;
import android.text.TextUtils;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public final class ImgLoadPriorManager {
    private static final ILogger logger = LoggerFactory.getLogger("cache");
    private static final int STEP = 10000;

    public static List<String> WINDOW_TOKENS = new ArrayList<String>();

    private ImgLoadPriorManager() {
    }

    public static void cleanWindowToken(Context context){
        String key = getKey(context);
        WINDOW_TOKENS.remove(key);
    }

    /**
     * Example: with [A, B], a request from A moves it to the end and returns 2 * 10000 = 20000. A
     * request from new C gives [A, B, C] and 30000, and a null context gives 0.
     */
    public static int getStartPrior(Context context) {
        String key = getKey(context);
        int startPrior = 0;
        if (TextUtils.isEmpty(key)) {
            startPrior = 0;
        } else {
            int size = WINDOW_TOKENS.size();
            if (size == 0) {
                WINDOW_TOKENS.add(key);
            }

            if (size > 0 && !WINDOW_TOKENS.get(size - 1).equals(key)) {
                WINDOW_TOKENS.remove(key);
                WINDOW_TOKENS.add(key);
            }
            startPrior = WINDOW_TOKENS.size() * STEP;

            logger.v("prior for key["+ key +"]："  + startPrior);
        }
        return startPrior;
    }

    /**
     * All instances of one class share a key.
     */
    private static String getKey(Context context) {
        return  context == null ? "" : context.getClass().getSimpleName();
    }

}
