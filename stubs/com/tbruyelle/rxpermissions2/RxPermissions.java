// Stand-in for RxPermissions (not served): asks for a runtime permission and answers whether it is
// granted. A permission already granted answers true at once; otherwise the system dialog is asked
// for and the answer is read back when the activity resumes.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Observable;

public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String permission) {
        return Observable.fromCallable(() -> {
            if (isGranted(permission)) return true;
            activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity, new String[]{permission}, 42));
            return isGranted(permission);
        });
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
