package br.com.allavio.oscontrol.startup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.veloster.tools.VelosterConfig;

public class AppConfigurator {

	// LoginActivity.onRequestPermissionsResult handles this code.
	public static final int PERMISSIONS_REQUEST = 555;

	@Inject
	private Context context;

	/**
	 * Opens the database before the launcher touches any repository.
	 */
	public void onConfigure() {
		VelosterConfig.init(context);
	}

	/**
	 * The droidutil Dialog already carries the app's Portuguese titles and buttons, so there is
	 * no default left to set.
	 */
	public void onConfigureDialogDefaultValues() {
	}

	public boolean hasPermissons() {
		for (String permission : getPermissions()) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public void onRequestPermissions() {
		List<String> permissions = getPermissions();
		ActivityCompat.requestPermissions((Activity) context, permissions.toArray(new String[permissions.size()]),
				PERMISSIONS_REQUEST);
	}

	/**
	 * Camera (both camera screens), location (GPSTracker), SMS (SmsService) and the external
	 * image folder. Android 13 and later never grant the storage permissions, so they are asked
	 * only before it.
	 */
	private List<String> getPermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.CAMERA);
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		permissions.add(Manifest.permission.SEND_SMS);
		if (Build.VERSION.SDK_INT < 33) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return permissions;
	}

}
