/*
 * Looks up a named page's settings in the page configs held by State, fills keys it lacks from the
 * base entry, and wraps the result for typed reads. A missing config set gives an empty config; a
 * null or unknown page name gives only the base keys.
 */
package com.quabefen.live4dresults;

import java.util.Iterator;

import org.json.JSONObject;

public class PageConfig {
    private JSONObject config;

    public PageConfig(JSONObject config) {
        this.config = config;
    }

    public static PageConfig getPageConfig(String page) {
        JSONObject json = State.getInstance().getPageConfigs();
        if(json == null)
            return new PageConfig(new JSONObject());
        JSONObject pageConfig = page == null ? null : json.optJSONObject(page);
        if(pageConfig == null)
            pageConfig = new JSONObject();
        // A page config holding _merged is returned as stored, with no base merge.
        if(pageConfig.has("_merged"))
            return new PageConfig(pageConfig);
        // fill keys missing from the page config with the base config
        JSONObject baseConfig;
        // Page keys win: with base {cb:1, x:2} and page {cb:0}, the result has cb 0 and x 2.
        // Errors during the merge are ignored, leaving whatever keys were copied so far.
        if((baseConfig = json.optJSONObject("base")) != null) {
            try {
                for(Iterator<String> iter = baseConfig.keys(); iter.hasNext();) {
                    String key = iter.next();
                    if(!pageConfig.has(key))
                        pageConfig.put(key, baseConfig.opt(key));
                }
                pageConfig.put("_merge", true);
            } catch (Throwable t) {
                /* ignore */
            }
        }
        return new PageConfig(pageConfig);
    }

    /**
     * True only when cb is exactly 1; a missing key or any other value gives false.
     */
    public boolean isCollapsibleBannerSupported() {
        return config.optInt("cb", 0) == 1;
    }


}
