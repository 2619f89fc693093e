/*
 * Builds a Dialog whose only content is a ProgressBar on a transparent window, so just the spinner
 * appears. show() is create() followed by Dialog.show(); the title and message arguments are
 * accepted but never used.
 */
package app.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/** A plain loading dialog: a spinning progress bar without title. */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	/** Creates the dialog without showing it (title and message are not shown). */
	public static LoadingDialog create(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		// Must come before setContentView, because a window feature requested after content is set
		// makes Android throw.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent background drops the default dialog frame around the spinner.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ProgressBar progress = new ProgressBar(context);
		progress.setIndeterminate(indeterminate);
		dialog.setContentView(progress);
		// With cancelable false the back key does not close the dialog, and the cancel listener
		// never runs.
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}

	/** Creates and shows the dialog. */
	public static LoadingDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = create(context, title, message, indeterminate, cancelable, cancelListener);
		dialog.show();
		return dialog;
	}
}
