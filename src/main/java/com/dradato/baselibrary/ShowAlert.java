/*
 * Builds and immediately displays a title/message dialog with a positive button and an optional
 * negative button, reporting clicks to a ShowAlertListener. Creating the object is enough to show
 * the dialog. The displayed AlertDialog is kept so that hide or dismissDialog can close it later.
 */
package com.dradato.baselibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ShowAlert extends AlertDialog.Builder {

	private String message;
	private String positiveButton;
	private String negativeButton;
	private String title;
	private AlertDialog alertDialog;
	private ShowAlertListener listener;
	private Context mContext;

	public ShowAlert(Context context, String message, String positiveButton,
			String negativeButton, String title,ShowAlertListener listener) {
		super(context);
		this.mContext = context;
		this.message = message;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.title = title;
		this.listener = listener;
		// Every option must be set before show(), which creates the AlertDialog from the builder's
		// current settings and displays it.
		this.showAlert();
		this.alertDialog = this.show();
	}

	private void showAlert() {
		if (title != null && !title.equals("")) {
			this.setTitle(title);
		}

		setMessage(message);
		// Cancelling by back press or an outside touch reports to the listener as a negative
		// click. alertDialog is already assigned by then, because cancelling can only happen after
		// show() returns.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.onNegativeBtnClicked();

				alertDialog.dismiss();
			}
		});
		setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onPositiveBtnClicked();

			}
		});
		// With a null label no negative button is added, so cancelling is the only negative path.
		if (negativeButton != null) {
			setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onNegativeBtnClicked();
						dialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Closes the shown dialog, the same as dismissDialog.
	 */
	public void hide() {
		alertDialog.dismiss();
	}

	public interface ShowAlertListener {
		public void onPositiveBtnClicked();

		public void onNegativeBtnClicked();
	}
	public void dismissDialog(){
		this.alertDialog.dismiss();
	}

}
