/*
 * Contract for checking and requesting a set of runtime permissions, with a callback for when they
 * are denied.
 */
package com.lornerix.safety.utils;

import android.app.Activity;
import android.content.Context;

public interface RequestPermissionsTool {

    /** 检查权限是否获取 */
    boolean isPermissionsGranted(Context context, String[] permissions);

    /** 请求权限 */
    void requestPermissions(Activity object, String[] permissions);

    /** 权限被拒绝 */
    void onPermissionDenied();
}
