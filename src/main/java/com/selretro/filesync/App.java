/*
 * Application-wide state shared by the screens: the current user, password and token, a map of
 * gateway settings, and a generator of message ids that are unique within one process run.
 */
package com.selretro.filesync;

import android.app.Application;

import java.util.Properties;

public class App extends Application {

	public static final String DOMAIN = "jobsclient";

	public String mUser;
	public String mPasswd;
	public String mToken;
	public long mCreationTime = System.currentTimeMillis();

	private Properties mProperties = new Properties();

	private long mMessageCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Synchronized so concurrent callers never share a counter value; user u1 started at time T
	 * gets u1-jobsclient-T-1, then u1-jobsclient-T-2.
	 */
	public synchronized String getNextMessageId() {
		return mUser + "-" + DOMAIN + "-" + mCreationTime + "-" + (++mMessageCount);
	}

	public void setProperties(Properties props) {
		if (mProperties == null) {
			mProperties = props;
		} else {
			mProperties.putAll(props);
		}
	}

	public void setProperty(String key, String value) {
		mProperties.setProperty(key, value);
	}

	public String getProperty(String propertyName, String defaultValue) {
		return mProperties.getProperty(propertyName, defaultValue);
	}

	public String getProperty(String propertyName) {
		return getProperty(propertyName, "");
	}

}
