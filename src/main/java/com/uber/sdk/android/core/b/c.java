package com.uber.sdk.android.core.b;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A utility class to provide common utility methods for package installation checking.
 */
public class c {
    /**
     * Gets the {@link PackageInfo} for a package on the device
     *
     * @param context A Context
     * @param packageName Name of package
     * @return {@link PackageInfo} for package if it is installed, null otherwise
     */
    @Nullable
    public static PackageInfo a(@NonNull Context context,
                                @NonNull String packageName) {
        // GET_META_DATA also loads the package's meta-data. Only NameNotFoundException is turned
        // into null.
        try {
            return context.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Checks whether a package is installed on the device or not
     *
     * @param context A Context
     * @param packageName Name of package
     * @return true if package is installed, false otherwise
     */
    public static boolean b(@NonNull Context context,
                            @NonNull String packageName) {
        // Installed means only that PackageManager returns info for the name. Enabled state and
        // version are not checked.
        return a(context, packageName) != null;
    }
}
