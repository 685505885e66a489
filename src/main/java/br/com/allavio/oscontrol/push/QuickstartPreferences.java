/*
 * Holds the preference key and local broadcast action shared by push registration.
 */
package br.com.allavio.oscontrol.push;

public class QuickstartPreferences {

	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	
}
