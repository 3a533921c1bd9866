// Stand-in for the DToast library (not served): a toast whose view is the app's layout
// R.layout.toast_view (a TextView tv_content), shown through a plain android.widget.Toast.
package com.dovar.dtoast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.dratavia.taotao.english.R;

public class DToast {
    private final Toast toast;
    private final View view;

    private DToast(Context context) {
        toast = new Toast(context.getApplicationContext());
        view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    public static DToast make(Context context) {
        return new DToast(context);
    }

    public View getView() {
        return view;
    }

    public DToast setGravity(int gravity) {
        toast.setGravity(gravity, 0, 0);
        return this;
    }

    public void show() {
        toast.show();
    }
}
