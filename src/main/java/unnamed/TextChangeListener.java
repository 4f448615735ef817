/*
 * Callback for three stages of a text edit, with the same parameters as Android's TextWatcher.
 */
package unnamed;

import android.text.Editable;

public interface TextChangeListener {
    void onTextChanged(CharSequence text, int start, int before, int count);

    void beforeTextChanged(CharSequence text, int start, int count, int after);

    void afterTextChanged(Editable editable);
}
