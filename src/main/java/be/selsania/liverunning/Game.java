/*
 * Runs the race screen: onCreate shows a GameView and wires a location listener to it, while
 * onResume starts GPS updates and onPause and onStop remove them. Each fix's speed reaches the
 * view both as a km/h label and as the raw metres-per-second value that moves the player.
 */
package be.selsania.liverunning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

// Main thread
public class Game extends Activity {
	LocationManager mlocManager;
	LocationListener mlocListener;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GameView gview = new GameView(this);
		setContentView(gview); // create the gameview

		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mlocListener = new MyLocationListener(gview); // connect the location
														// Listener to the
														// GameView
	}

	protected void onResume() {
		// Requests GPS fixes at least 100 ms apart with no minimum distance, so speed keeps
		// updating even when standing still.
		mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100,
				0, mlocListener);
		super.onResume();
	}

	// end app when leaving the screen
	protected void onStop() {
		mlocManager.removeUpdates(mlocListener);
		// Finishing here makes a return to the app build a new activity and a fresh race.
		finish();
		super.onStop();
	}

	// stop location monitoring
	protected void onPause() {
		mlocManager.removeUpdates(mlocListener);
		super.onPause();
	}

	// When receiving new speed information: pass to GameView
	public class MyLocationListener implements LocationListener {

		GameView gview;

		public MyLocationListener(GameView g) {
			super();
			gview = g;
		}

		public void onLocationChanged(Location loc) {
			// getSpeed gives metres per second, and multiplying by 3.6 converts to km/h, truncated
			// by the int cast, so 2.5 m/s shows "9km/h".
			gview.settext(String.valueOf((int) (loc.getSpeed() * 3.6)) + "km/h", loc.getSpeed());
		}

		public void onProviderDisabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Disabled",
					Toast.LENGTH_SHORT).show();
			// Opens the system location settings so the user can turn GPS back on.
			Intent intent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}

		public void onProviderEnabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Enabled",
					Toast.LENGTH_SHORT).show();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
}
