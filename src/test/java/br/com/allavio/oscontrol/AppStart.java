/*
 * Drives the whole app inside Robolectric against a local REST stub. start settles the user,
 * password and port, starts the stub only when nothing listens and points the app's server
 * properties at it. It then calls run, which walks through the launcher, the permission grant, the
 * login and first sync, the home screen and the drawer. waitFor polls the main looper while
 * background work finishes; show pairs print, which lists the visible texts that collect finds,
 * with save, which writes a PNG.
 */
package br.com.allavio.oscontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.RestStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not a test; surefire's default includes leave it out): the stub server on
 * 127.0.0.1, the launcher activity, its permissions granted, the login of a seed user, the first
 * sync and the home screen. Prints what each screen shows and saves a PNG of each under target/.
 * <pre>mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.user=equipe</pre>
 * Settings: start.user (default equipe), start.password (default the user name), start.port (8080).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		String user = System.getProperty("start.user", "equipe");
		// An unset password falls back to the user name, so the default run logs in as equipe with
		// password equipe.
		String password = System.getProperty("start.password", user);
		int port = Integer.parseInt(System.getProperty("start.port", "8080"));

		// A server already answering on the port is reused and left running; only a stub started
		// here is stopped in the finally below.
		RestStubServer stub = running(port) ? null : RestStubServer.start(port);
		System.out.println(stub == null ? "Stub server already running on port " + port : "Stub server started on port " + port);
		// The app's server settings, read by AppConfigs when it is first loaded.
		String base = "http://127.0.0.1:" + port;
		// A value passed on the command line wins; otherwise each property points at the local
		// port, e.g. start.port=9090 moves all three to that port on the loopback address.
		System.setProperty("oscontrol.url", System.getProperty("oscontrol.url", base + "/rest/"));
		System.setProperty("oscontrol.url.dev", System.getProperty("oscontrol.url.dev", base + "/rest/"));
		System.setProperty("oscontrol.geocoding.url", System.getProperty("oscontrol.geocoding.url", base + "/maps/api/geocode/json"));
		// The geocoding key is never set here, so it is printed only when given on the command
		// line.
		for (String key : new String[] {"oscontrol.url", "oscontrol.url.dev", "oscontrol.geocoding.url", "oscontrol.geocoding.key"}) {
			if (System.getProperty(key) != null) System.out.println(key + " = " + System.getProperty(key));
		}
		try {
			run(user, password);
		} finally {
			if (stub != null) stub.stop();
		}
	}

	private void run(String user, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// FirebaseApp starts from its init provider, as when the process starts on a device.
		app.getContentResolver().acquireContentProviderClient("br.com.allavio.oscontrol.firebaseinitprovider").close();

		// The launcher is found from the package's launch intent rather than named in code, and
		// setup runs it through create, start and resume.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
		// Draining the main looper lets work posted during startup, such as the permission
		// request, run before it is inspected.
		idle();

		ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
		// Null when the launcher asked for nothing, e.g. with permissions already held; the grant
		// step is then skipped.
		if (request != null) {
			System.out.println("Permissions asked (code " + request.requestCode + "): " + Arrays.toString(request.requestedPermissions));
			shadowOf(login).getNextStartedActivity(); // the system's permission screen: the user allows all
			// Granting in the shadow package first makes later checkSelfPermission calls agree
			// with the all-granted result delivered next under the same request code.
			shadowOf(app).grantPermissions(request.requestedPermissions);
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			idle();
		}
		show("1-login", login);

		((EditText) login.findViewById(R.id.txtUserName)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		System.out.println("\nLogging in as " + user + ", waiting for the first sync...");
		long t0 = System.currentTimeMillis();
		// Ends on a started activity or on a non-progress dialog, after at most 1200 polls with 25
		// ms sleeps, about 30 s. The permission screen was popped above, so only the login's next
		// activity counts.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || messageShown());
		Intent home = shadowOf(login).getNextStartedActivity();
		// Integer division gives whole seconds, e.g. 2700 ms prints 2 s.
		System.out.println("  (" + (System.currentTimeMillis() - t0) / 1000 + " s)");
		// No started activity means an error dialog or a timeout; the screen and any dialog text
		// are printed so the failure can be read.
		if (home == null) {
			show("2-login-error", login);
			if (messageShown()) {
				System.out.println("\n== Dialog on " + login.getClass().getSimpleName() + " ==");
				print(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), null);
			}
			throw new IllegalStateException("The login did not reach the home screen");
		}

		// Robolectric records a started intent without launching it, so the home activity is built
		// from that intent here.
		Activity main = Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup().get();
		// A tab title starting with MENSAGENS ( marks the home data as loaded. The result is
		// ignored, so a timeout just moves on.
		waitFor(() -> messagesTabFilled(main));
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The latest dialog may be one already dismissed, so only a showing one is printed, saved
		// and answered.
		if (prompt != null && prompt.isShowing()) {
			System.out.println("\n== Dialog on " + main.getClass().getSimpleName() + " ==");
			print(prompt.getWindow().getDecorView(), null);
			save("3-main-dialog", prompt.getWindow().getDecorView());
			// Not now: the user stays on the home screen.
			prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
		}
		show("4-main", main);

		DrawerLayout drawer = main.findViewById(R.id.drawer_layout_main);
		// Opening without animation lets the single idle that follows leave the drawer fully open
		// for the capture.
		drawer.openDrawer(GravityCompat.START, false);
		idle();
		System.out.println("\n== MainActivity (5-main-drawer) ==");
		print(main.findViewById(R.id.drawerNavMainList), "drawer option");
		save("5-main-drawer", main.getWindow().getDecorView());
	}

	private static boolean running(int port) {
		try (Socket s = new Socket()) {
			// Any failure within 500 ms, refused or timed out, counts as a free port.
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A dialog other than a loader's progress dialog. */
	private static boolean messageShown() {
		android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
		// A loader's progress dialog shows during the sync and is not an outcome, so it is
		// excluded.
		return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
	}

	private static boolean messagesTabFilled(Activity main) {
		for (TextView t : texts(main.getWindow().getDecorView())) {
			if (t.getText().toString().startsWith("MENSAGENS (")) return true;
		}
		return false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each poll drains the main looper so callbacks posted from other threads run, then
		// sleeps. The condition is read once more after a final drain and returned.
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		idle();
		return condition.getAsBoolean();
	}

	/** Prints the screen's visible texts and saves its PNG. */
	private static void show(String name, Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		System.out.println("\n== " + activity.getClass().getSimpleName() + " (" + name + ") ==");
		print(decor, null);
		save(name, decor);
	}

	/** Prints each visible text under root, as "kind: text" (field, button, text) or "label: text". */
	private static void print(View root, String label) {
		for (TextView t : texts(root)) {
			String text = t.getText().toString();
			// Button and EditText both extend TextView, so each is tested before the plain text
			// fallback.
			String kind = t instanceof EditText ? "field" : t instanceof android.widget.Button ? "button" : "text";
			// An empty field shows its hint in brackets. Otherwise masked text becomes one bullet
			// per character, e.g. a four-letter password prints as four bullets.
			if (t instanceof EditText && text.isEmpty() && t.getHint() != null) text = "[" + t.getHint() + "]";
			else if (t.getTransformationMethod() instanceof PasswordTransformationMethod) text = text.replaceAll(".", "•");
			if (!text.isEmpty()) System.out.println("  " + (label != null ? label : kind) + ": " + text);
		}
	}

	private static List<TextView> texts(View root) {
		List<TextView> found = new ArrayList<>();
		collect(root, found);
		return found;
	}

	private static void collect(View v, List<TextView> found) {
		// isShown is false when the view or any ancestor is hidden, so the return prunes a whole
		// hidden subtree. The walk is pre-order, parents before children.
		if (!v.isShown()) return;
		if (v instanceof TextView) found.add((TextView) v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), found);
		}
	}

	private static void save(String name, View decor) throws Exception {
		// The bitmap takes the decor's laid-out size; createBitmap throws on a zero width or
		// height, as for a window never laid out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and FileOutputStream fails
		// unless target/ exists, as it does after a Maven build.
		File file = new File("target/start-" + name + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (saved " + file.getPath() + ")");
	}
}
