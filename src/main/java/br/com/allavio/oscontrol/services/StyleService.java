/*
 * Applies one of two asset fonts and a device-dependent text size to TextViews. The two Typeface
 * fields stay null until init has loaded vijaya.ttf and vijayab.ttf from the context's assets. The
 * no-argument constructor therefore depends on injection running init before any setTypeFace call.
 */
package br.com.allavio.oscontrol.services;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import br.com.allavio.api.droidutil.ioc.Inject;
import br.com.allavio.api.droidutil.tools.DeviceInfo;

public class StyleService {

	@Inject
	private Context context;
	
	private Typeface fontTypeFaceNormal;
	private Typeface fontTypeFaceBold;
	
	public StyleService() {}
	
	public StyleService(Context context) {
		this.context = context;
		init();
	}
	
	/**
	 * Runs after injection has set the context, or from the Context constructor.
	 */
	@Inject
	private void init() {
		this.fontTypeFaceNormal = Typeface.createFromAsset(context.getAssets(), "vijaya.ttf");
		this.fontTypeFaceBold = Typeface.createFromAsset(context.getAssets(), "vijayab.ttf");
	}
	
	public void setTypeFace(TextView textView, boolean isBoldStyle) {
		// Tablets get 15 and other devices 12; setTextSize with a bare number is in scaled pixels.
		setTypeFace(textView, isBoldStyle, DeviceInfo.isTablet(context) ? 15 : 12);
	}
	
	public void setTypeFaceSmall(TextView textView, boolean isBoldStyle) {
		// Same rule, three units smaller: 12 on tablets, 9 elsewhere.
		setTypeFace(textView, isBoldStyle, DeviceInfo.isTablet(context) ? 12 : 9);
	}
	
	public void setTypeFace(TextView textView, boolean isBoldStyle, int size) {
		if (isBoldStyle) {
			textView.setTextSize(size);
			textView.setTypeface(fontTypeFaceBold);
		} else {
			textView.setTextSize(size);
			textView.setTypeface(fontTypeFaceNormal);
		}
	}
	
}
