// Stand-in for Tencent XG push's XGPushManager (not served): a push service, not rebuilt. Unbinding an
// account from push always succeeds here, as there is no push server.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {
    public static void delAccount(Context context, String account) {
        delAccount(context, account, null);
    }

    public static void delAccount(Context context, String account, XGIOperateCallback callback) {
        android.util.Log.i("XGPush", "delAccount " + account);
        if (callback != null) callback.onSuccess(account, 0);
    }
}
