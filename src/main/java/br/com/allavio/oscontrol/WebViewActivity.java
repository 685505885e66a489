/*
 * Opens the resource URI passed in the intent extras in a WebView with JavaScript on. PDFs are
 * routed through an embedded online document viewer, and other types get zoom controls. The back
 * key and back presses close the activity.
 */
package br.com.allavio.oscontrol;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.allavio.api.droidutil.ioc.ContentView;
import br.com.allavio.api.droidutil.ioc.InjectView;
import br.com.allavio.api.droidutil.ioc.IocBuilder;

@ContentView(R.layout.webview)
public class WebViewActivity extends AppCompatActivity {
	@InjectView(R.id.webView1)
	private WebView webView;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new IocBuilder().Build(this);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		setTitle("O.S ver recursos");

		// Without a URI extra the method returns before any page is loaded, leaving the WebView
		// empty.
		if (getIntent().getExtras() == null || 
				!getIntent().getExtras().containsKey(OrdemServicoViewActivity.BUNDLE_KEY_OS_RECURSO_URI))
			return;
		
		String tipo = getIntent().getExtras().getString(OrdemServicoViewActivity.BUNDLE_KEY_OS_RECURSO_TIPO);
		String uri = getIntent().getExtras().getString(OrdemServicoViewActivity.BUNDLE_KEY_OS_RECURSO_URI);

		if (tipo.equals("pdf")) {
			// The resource address is appended as the viewer's url parameter.
			uri = "http://drive.google.com/viewerng/viewer?embedded=true&url="
					+ uri;
		}else 
		{
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
		}
		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());

		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int code,
					final KeyEvent event) {
				// Detect "back" key
				if (code == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				// Returning false lets the key event continue to default handling after finish is
				// called.
				return false;
			}
		});

		webView.loadUrl(uri);
	}
}
