// Stand-in for the maker's native core library's LSCoreManager (a plain stand-in, not the
// vendor's code): it holds the folder the core reads its resources (filters, models) from.
package com.dalmenix.core;

public class LSCoreManager {
    public static String sResourcesPath;

    public static void setResourcePath(final String path) {
        sResourcesPath = path;
    }
}
