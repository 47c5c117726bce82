package com.privinor.popularsong2017;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityLabels {

    private ActivityLabels() {
    }

    /**
     * The label of the activity at index in R.array.activity_000_classes; the app's label when the
     * index is not in the array or the activity is not declared.
     */
    static String getLabel(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();

        if ((index >= 0) && (index < classNames.length)) {
            try {
                ComponentName component = new ComponentName(context.getPackageName(),
                                                            context.getPackageName() + "." + classNames[index]);

                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label below.
            }
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
