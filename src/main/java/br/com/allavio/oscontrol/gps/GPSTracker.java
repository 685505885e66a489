package br.com.allavio.oscontrol.gps;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import br.com.allavio.api.droidutil.logs.AppLogger;

/**
 * Service that registers itself as the listener for both providers, but its callbacks are empty,
 * so the location field only changes when getLocation runs.
 */
public class GPSTracker extends Service implements LocationListener {

	private final Context mContext;

	// flag for GPS status
	boolean isGPSEnabled = false;

	// flag for network status
	boolean isNetworkEnabled = false;

	// flag for location availability
	boolean canGetLocation = false;

	Location location;
	double latitude;
	double longitude;
	double altitude;

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0 meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;

	// Declaring a Location Manager
	protected LocationManager locationManager;

	public GPSTracker(Context context) {
		this.mContext = context;
		// Queries the providers and registers for updates during construction, so mContext must
		// already be assigned.
		getLocation();
	}

	public Location getLocation() {
		try {
			locationManager = (LocationManager) mContext
					.getSystemService(LOCATION_SERVICE);

			// getting GPS status
			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// canGetLocation becomes true if either provider is enabled, even when no last-known
			// fix exists.
			if (isGPSEnabled || isNetworkEnabled) {
				// First get location from Network Provider
				canGetLocation = true;
				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					Log.d("Network", "Network");
					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
							altitude = location.getAltitude();
						}
					}
				}

				// if GPS Enabled get lat/long using GPS Services
				if (isGPSEnabled) {
					// GPS is consulted when the network provider is off or returned no last-known
					// location, so a network fix takes precedence.
					if (!isNetworkEnabled || location == null) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
						Log.d("GPS Enabled", "GPS Enabled");
						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);

							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
								altitude = location.getAltitude();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure, such as a SecurityException from requestLocationUpdates, is logged and
			// reported as no location available; the previously held location, possibly null, is
			// returned.
			canGetLocation = false;
			AppLogger.error(getClass(), e);
		}

		return location;
	}

	/**
	 * Function to get latitude
	 * */
	public double getLatitude() {
		// Without a fix this returns the last cached value, which is 0.0 if no fix was ever read.
		if (location != null)
			latitude = location.getLatitude();

		return latitude;
	}

	/**
	 * Function to get longitude
	 * */
	public double getLongitude() {
		if (location != null)
			longitude = location.getLongitude();

		return longitude;
	}

	/**
	 * Function to get altitude
	 * */
	public double getAltitude() {
		if (location != null)
			altitude = location.getAltitude();

		return altitude;
	}

	/**
	 * Function to check GPS/wifi enabled
	 * 
	 * @return boolean
	 * */
	public boolean canGetLocation() {
		return this.canGetLocation;
	}

	/**
	 * Function to show settings alert dialog On pressing Settings button will
	 * lauch Settings Options
	 * */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

		// Setting Dialog Title
		alertDialog.setTitle("GPS Configura\u00E7\u00F5es");

		// Setting Dialog Message
		alertDialog
				.setMessage("GPS n\u00E3o est\u00E1 habilitado. Voc\u00EA quer ver suas configura\u00E7\u00F5es?");

		// On pressing Settings button
		alertDialog.setPositiveButton("Condifura\u00E7\u00F5es",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(intent);
					}
				});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancelar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Cancelling also unregisters the listener from both providers.
						stopUsingGPS();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Stop using GPS listener Calling this function will stop using GPS in your
	 * app
	 * */
	public void stopUsingGPS() {
		if (locationManager != null) {
			// A single removeUpdates covers both providers because the same listener was
			// registered for each.
			locationManager.removeUpdates(GPSTracker.this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
