package com.bellerel.ovpnplugin.helpers.resource;

import android.content.Context;
import android.content.res.Resources;

public class ResourceHelper {

    /**
     * Get Resource by name.
     *
     * @param resourceName
     *                     - Resource name from XML.
     * @param resType
     *                     - Resource type
     *
     * @return Returns resource ID.
     */
    public static int GetResourceByName(Context context, String resourceName, EDefResType resType) {

        // The name is lower-cased first, so a mixed-case name still finds a lowercase resource.
        resourceName = resourceName.toLowerCase();

        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource matches, so callers must check for it.
        int resId = resources.getIdentifier(resourceName, resType.toString(), packageName);

        return resId;
    }
}
