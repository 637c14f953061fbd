package app.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.intents.ColorManager
import com.google.android.material.button.MaterialButton
import com.belsavik.mobilebenefits.rki.R
import dagger.hilt.android.EntryPointAccessors

/**
 * A modal dialog with vertically stacked buttons.
 */
class VerticalButtonsDialog : BaseDialogFragment() {

    // --------------------------------------------
    // public declarations and private fields
    // --------------------------------------------

    companion object {
        // arguments
        const val TITLE = "TITLE"
        const val MESSAGE = "MESSAGE"
        const val POSITIVE_BUTTON_TEXT = "POSITIVE_BUTTON_TEXT"
        const val NEUTRAL_BUTTON_TEXT = "NEUTRAL_BUTTON_TEXT"
        const val NEGATIVE_BUTTON_TEXT = "NEGATIVE_BUTTON_TEXT"
    }

    // from arguments
    private lateinit var title: String
    private lateinit var message: String
    private lateinit var positiveButtonText: String
    private lateinit var neutralButtonText: String
    private lateinit var negativeButtonText: String

    /**
     * The host context must implement this, because onAttach casts to it. There is no negative
     * callback.
     */
    interface DialogListener {
        fun onPositiveClick(dialog: DialogFragment)
        fun onNeutralClick(dialog: DialogFragment)
    }
    lateinit var listener: DialogListener
    /**
     * This must be assigned before onCreateDialog runs, since every visible button is styled
     * through it.
     */
    lateinit var colorManager: ColorManager

    // --------------------------------------------
    // private methods
    // --------------------------------------------

    private fun onPositiveClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // The host is notified first, then the dialog closes itself, so the host does not need to
        // dismiss it.
        this.listener.onPositiveClick(this)
        dismiss()
    }

    private fun onNeutralClick(@Suppress("UNUSED_PARAMETER") view: View) {
        this.listener.onNeutralClick(this)
        dismiss()
    }

    private fun onNegativeClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Negative only closes the dialog and the host gets no callback.
        dismiss()
    }

    // --------------------------------------------
    // overridden methods
    // --------------------------------------------

    override fun onAttach(context: Context) {

        // onAttach runs before onCreateDialog, so the listener is set before any button can be
        // clicked.
        super.onAttach(context)
        this.colorManager = EntryPointAccessors.fromApplication(context, ColorManagerEntryPoint::class.java).colorManager()

        // Verify that the host context implements the callback interfaces
        try {
            // Instantiate the DialogListener so we can send events to the host
            this.listener = context as DialogListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException((context.toString() + " must implement DialogListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // get the arguments
        arguments?.let {
            // Missing keys become empty strings, which hide the positive and neutral buttons. The
            // negative text falls back to the platform "Cancel" string, so that button is always
            // shown. If arguments is null, none of these fields are set and the first read below
            // throws.
            this.title = it.getString(TITLE, "")
            this.message = it.getString(MESSAGE, "")
            this.positiveButtonText = it.getString(POSITIVE_BUTTON_TEXT, "")
            this.neutralButtonText = it.getString(NEUTRAL_BUTTON_TEXT, "")
            this.negativeButtonText = it.getString(NEGATIVE_BUTTON_TEXT, getString(android.R.string.cancel))
        }

        // inflate the dialog content view using the dialog's layout
        val inflater = LayoutInflater.from(requireContext())
        // The null root is fine because the view is handed to the AlertDialog through setView.
        val contentView = inflater.inflate(R.layout.dialogfragment_verticalbuttonsdialog, null)

        // find the positive UI button field
        val positiveButton = contentView.findViewById<MaterialButton>(R.id.button_verticalbuttonsdialog_positive)
        // An empty text removes the button with GONE, so it takes no space in the vertical stack.
        if (this.positiveButtonText.isEmpty()) {
            // hide the positive button
            positiveButton.visibility = View.GONE
        } else {
            // set the text of the positive button
            positiveButton.text = this.positiveButtonText
            this.colorManager.styleButton(positiveButton)
            // set the listener of the positive button
            positiveButton.setOnClickListener(::onPositiveClick)
        }

        // find the neutral UI button field
        val neutralButton = contentView.findViewById<MaterialButton>(R.id.button_verticalbuttonsdialog_neutral)
        if (this.neutralButtonText.isEmpty()) {
            // hide the neutral button
            neutralButton.visibility = View.GONE
        } else {
            // set the text of the neutral button
            neutralButton.text = this.neutralButtonText
            this.colorManager.styleButton(neutralButton)
            // set the listener of the neutral button
            neutralButton.setOnClickListener(::onNeutralClick)
        }

        // find the negative UI button field
        val negativeButton = contentView.findViewById<MaterialButton>(R.id.button_verticalbuttonsdialog_negative)
        // set its text
        negativeButton.text = this.negativeButtonText
        this.colorManager.styleButton(negativeButton)
        // set its listener
        negativeButton.setOnClickListener(::onNegativeClick)

        // requireActivity throws if the fragment is not attached.
        val alertDialogBuilder = AlertDialog.Builder(requireActivity())
            .setView(contentView)
            .setTitle(this.title)
        alertDialogBuilder.setMessage(this.message)

        // create and return the dialog
        return alertDialogBuilder.create()
    }
}
