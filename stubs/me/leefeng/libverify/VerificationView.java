// Stand-in for me.leefeng libverify's VerificationView (not served): a verification-code entry view.
// A plain one-line EditText for digits. After every change the listener gets the text typed so far
// and whether it is complete: as long as the layout's android:maxLength (4 when none is set).
package me.leefeng.libverify;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class VerificationView extends EditText {

    /** Receives the code typed so far; success is true once it has the full length. */
    public interface Listener {
        void onChange(String code, boolean success);
    }

    private static final int DEFAULT_LENGTH = 4;

    private Listener listener;

    public VerificationView(Context context) {
        this(context, null);
    }

    public VerificationView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public VerificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine(true);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    String code = s.toString();
                    listener.onChange(code, code.length() == getCodeLength());
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The number of characters of a complete code: the maxLength filter, if any. */
    public int getCodeLength() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return DEFAULT_LENGTH;
    }

    /** Empties the entry, e.g. after a wrong code. */
    public void clear() {
        setText("");
    }
}
