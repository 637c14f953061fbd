package util

import android.widget.EditText

/** Runs action when the keyboard's action key sends actionId (such as EditorInfo.IME_ACTION_DONE). */
fun setEditorAction(editText: EditText, actionId: Int, action: () -> Unit) {
    editText.setOnEditorActionListener { _, id, _ ->
        if (id == actionId) {
            action()
            true
        } else {
            false
        }
    }
}
