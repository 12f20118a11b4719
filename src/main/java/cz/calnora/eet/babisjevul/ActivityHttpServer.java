/*
 * Screen that switches a background HTTP API service on and off and shows its state. The action
 * bar is green while the saved "started" flag in Configuration is set, and grey otherwise. While
 * started, the activity both starts and binds HttpServerService. Once connected, it hands the
 * service this activity and the message TextView so the service can write to the screen, and shows
 * the service's address and port as the subtitle. Switching off detaches those references before
 * unbinding and stopping, and both paths then flip the saved flag.
 */
package cz.calnora.eet.babisjevul;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.calnora.Utils;

public class ActivityHttpServer
		extends AppCompatActivity
		implements ServiceConnection {

	/**
	 * Explicit intent for HttpServerService, built once in onCreate and reused to start, bind,
	 * unbind and stop the service.
	 */
	private Intent intentService;
	/**
	 * Set only in onServiceConnected and null while unbound; onDestroy uses this to decide whether
	 * an unbind is still owed.
	 */
	private HttpServerService httpServerService;
	private TextView msg;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_http_server);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		//noinspection ConstantConditions
		actionBar.setDisplayHomeAsUpEnabled(true);

		msg = (TextView) findViewById(R.id.msg);

		boolean started = Configuration.isApiServerStarted(this);
		String colorStr = started ? "#4CAF50" : "#9E9E9E";
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorStr)));

		intentService = new Intent(this, HttpServerService.class);

		if (started) {
			// The service is both started and bound: starting keeps it running after onDestroy
			// unbinds, and binding gives the activity a reference to it.
			startService(intentService);
			bindService(intentService, this, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (httpServerService != null) unbindService(this);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.http, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		ActionBar actionBar = getSupportActionBar();
		if (id == R.id.action_switch) {
			boolean started = Configuration.isApiServerStarted(this);
			// The colours are the reverse of onCreate's because the state is about to flip: a
			// running server turns grey, a stopped one turns green.
			String colorStr = started ? "#9E9E9E" : "#4CAF50";
			//noinspection ConstantConditions
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorStr)));
			if (!started) {
				startService(intentService);
				bindService(intentService, this, Context.BIND_AUTO_CREATE);
				requestOverlayPermission();
			} else {
				// Detach the activity and TextView first so the service stops writing into this
				// screen. The field is then cleared, so onDestroy will not unbind a second time.
				if (httpServerService != null) httpServerService.setGuiParameters(null, null);
				actionBar.setSubtitle("");
				httpServerService = null;
				unbindService(this);
				stopService(intentService);
			}
			Configuration.setApiServerStarted(this, !started);
			return true;
		}
		else if (id == R.id.action_clear) msg.setText("");
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder iBinder) {
		HttpServerService.LocalBinder binder = (HttpServerService.LocalBinder) iBinder;
		httpServerService = binder.getService();
		// From here on the service holds this activity and msg until setGuiParameters(null, null)
		// is called on switch-off or disconnect.
		httpServerService.setGuiParameters(this, msg);
		//noinspection ConstantConditions
		getSupportActionBar().setSubtitle(httpServerService.getIpAddress() + ":" + httpServerService.getPort());
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		// Runs when the bound service is lost without an unbind; it drops the GUI references the
		// same way switching off does.
		httpServerService.setGuiParameters(null, null);
		httpServerService = null;
	}

	private void requestOverlayPermission() {
		// Overlay permission is only asked for from API 23, and only when the configured card
		// terminal type is nonzero. The dialog's OK button opens the system overlay settings for
		// this package with request code 123.
		if (Build.VERSION.SDK_INT >= 23) {
			if ( !Settings.canDrawOverlays(this)) {
				int cardTerminalType = Configuration.getCardTerminalType(this);
				if (cardTerminalType != 0) {
					Utils.showDialogOK(
							this,
							getString(R.string.app_name),
							getString(R.string.OVERLAY_DESCRIPTION),
							(dialogInterface, i) -> {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 123);
							},
							null
					);
				}
			}
		}
	}

}
