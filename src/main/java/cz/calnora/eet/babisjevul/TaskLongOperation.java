/*
 * Runs a background job behind a non-cancelable progress dialog while the screen orientation is
 * locked. onPreExecute locks the orientation and shows the dialog. Subclasses pass text to the
 * dialog through setMessage during their work. onPostExecute shows any non-null result in an OK
 * dialog under the constructor's title, then closes the progress dialog and unlocks the
 * orientation. The Context is cast to Activity, so it must be one.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cz.calnora.DialogFragmentOk;
import cz.calnora.Utils;

import java.lang.ref.WeakReference;

public abstract class TaskLongOperation extends AsyncTask<String, String, String> {
	private ProgressDialog dialog;
	private WeakReference<Context> contextRef;
	private String title;

	public TaskLongOperation(Context context, int title) {
		contextRef = new WeakReference<Context>(context);
		// The title string is resolved now, while the context is surely available, because only a
		// weak reference is kept.
		this.title = context.getString(title);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Context context = contextRef.get();
		Utils.lockScreenOrientation((Activity)context);

		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setMessage(context.getString(R.string.In_progress_));
		dialog.show();
	}

	@Override
	protected void onPostExecute(String result) {
		Context context = contextRef.get();

		if (result != null) {
			FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
			DialogFragmentOk dialogOk = DialogFragmentOk.newInstance(title, result);
			dialogOk.show(fragmentManager, "dialogOk");
		}

		dialog.dismiss();

		Utils.unlockScreenOrientation((Activity)context);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if (values.length > 0) {
			dialog.setMessage(values[0]);
		}
	}

	/**
	 * publishProgress hands msg to onProgressUpdate on the UI thread, so this is meant to be
	 * called from the background work.
	 */
	public void setMessage(String msg) {
		publishProgress(msg);
	}
}
