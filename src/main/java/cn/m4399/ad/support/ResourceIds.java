/*
 * Resolves resource names to integer IDs at run time through a stored context, so code can refer
 * to resources by name alone; setContext must run before any lookup can return a real ID.
 */
package cn.m4399.ad.support;

import android.content.Context;

/**
 * Utility to look up the resource identifiers.
 *
 */
public class ResourceIds {

    /**
     * Shared by every lookup; it stays null until setContext runs, and a later call replaces it.
     */
    private static Context appContext;

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Searches only the context's own package with Resources.getIdentifier, which returns 0 when
     * no resource of that name and type exists, so callers get 0 both before setContext and for
     * unknown names.
     */
    private static int lookupResourceId(String name, String type) {
        // Before initialize there is no context: 0, which Result reports as an unknown result.
        return appContext == null ? 0 : appContext.getResources().
                getIdentifier(name, type, appContext.getPackageName());
    }

    /**
     * Each typed helper only fixes the type string; for example, dimenId("gap") looks up a dimen
     * named gap.
     */
    public static int dimenId(String name) {
        return lookupResourceId(name, "dimen");
    }

    public static int viewId(String name) {
        return lookupResourceId(name, "id");
    }

    public static int integerId(String name) {
        return lookupResourceId(name, "integer");
    }

    public static int layoutId(String name) {
        return lookupResourceId(name, "layout");
    }

    public static int stringId(String name) {
        return lookupResourceId(name, "string");
    }

    public static int styleId(String name) {
        return lookupResourceId(name, "style");
    }

    public static int mipmapId(String name) {
        return lookupResourceId(name, "mipmap");
    }

    public static int colorId(String name) {
        return lookupResourceId(name, "color");
    }

    public static int boolId(String name) {
        return lookupResourceId(name, "bool");
    }
}
