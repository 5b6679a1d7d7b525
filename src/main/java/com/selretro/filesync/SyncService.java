/*
 * Runs one background sync round each time the service is started while the app is configured and
 * logged in, then sets an alarm for the next round. onStartCommand checks for the database and the
 * login, then creates a CheckTask. The task's constructor fills the service's shared fields:
 * alarm, connectivity, encryptor, gateway URL and processor. doInBackground then sends a
 * CRC_FILE_REQUEST through send. send connects only over Wi-Fi, sendRequest frames, digests and
 * encrypts the message, and getResponse checks and decrypts the reply for the SyncProcessor.
 * Failures become notifications, and the task decides whether the next alarm is set.
 */
package com.selretro.filesync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.selretro.filesync.entities.DatabaseHelper;
import com.selretro.filesync.entities.LicenseDetail;
import com.selretro.filesync.messaging.Encryptor;
import com.selretro.filesync.messaging.EncryptorException;
import com.selretro.filesync.messaging.GatewayConnectionImpl;
import com.selretro.filesync.messaging.SyncException;
import com.selretro.filesync.messaging.SyncMessage;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class SyncService extends OrmLiteBaseService<DatabaseHelper> {

	/**
	 * Static so other components can read it without binding; it is set true only when a logged-in
	 * start launches a CheckTask and false only in onDestroy, so it stays true between rounds
	 * while the service lives.
	 */
	public static volatile boolean running = false;
	private SyncProcessor mSyncProcessor;
	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;
	private ConnectivityManager mConnectManager;
	private NotificationManager mNotificationManager;
	private Encryptor mEncryptor;
	private String mUrl;
	
	private final String TAG = getClass().getSimpleName();
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
		Log.i(TAG, "Service Stopped");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Service Started");
		int result = Service.START_STICKY;
		// Checks for the database file by name before reading the license; without it the service
		// returns START_NOT_STICKY so the system does not restart it.
		boolean foundDB = false;
		for(String db : this.databaseList()) {
			if (db.equals("filesync.db")) {
				foundDB = true;
				break;
			}
		}
		if (foundDB) {
			LicenseDetail licenseDetail = LicenseDetail.getLicense(getHelper());
			if (licenseDetail.loggedIn) {
				// Runs before CheckTask is created, because the task's constructor reads the user,
				// password and gateway properties from the App.
				licenseDetail.setConfiguration((App)this.getApplicationContext(), getHelper());
				running = true;
				new CheckTask().execute();
			}
			else {
				Log.i(TAG, "Not logged in. Will not start");
				result = Service.START_NOT_STICKY;
			}
		}
		else {
			Log.i(TAG, "Yet to be configured. Will not start");
			result = Service.START_NOT_STICKY;
		}
		return result;

	}
	
	/**
	 * Sent by onPostExecute after every round that returns normally, whatever its outcome; a
	 * failure to broadcast is only logged.
	 */
	private void sendCompleteStatus() {
		try {
			Intent intent = new Intent(FileSyncConstants.SYNC_COMPLETE);
			sendBroadcast(intent);
		}
		catch (Exception ex) {
			Log.e(TAG, "Problem sending complete broadcast", ex);
		}
	}
		
	private String getSerialNumber() {
		// Uses the hardware serial unless the platform reports it as Build.UNKNOWN, in which case
		// Settings.Secure.ANDROID_ID is sent instead.
		return !Build.UNKNOWN.equals(Build.SERIAL) ? Build.SERIAL : Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Builds two frames with one DataOutputStream. The inner frame is int 1, the type in modified
	 * UTF-8, the payload length, then the payload. For a 3-byte payload of type "A" that is 4 + 3
	 * + 4 + 3 = 14 bytes. The digest is taken over this clear frame, and then the frame is
	 * encrypted.
	 */
	private int sendRequest(GatewayConnectionImpl conn, SyncMessage msg) throws SocketTimeoutException, IOException, EncryptorException {
		ByteArrayOutputStream bos = null;
		int rc = 0;
		try {
			bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(1);
			dos.writeUTF(msg.getType());
			byte[] payload = msg.getPayload();
			dos.writeInt(payload.length);
			dos.write(payload);
			
			dos.flush();
			
			byte[] reqdata = bos.toByteArray();
			byte[] digest = mEncryptor.digest(reqdata);
			byte[] encrypted = mEncryptor.encrypt(reqdata);
			
			
			// Reset reuses the buffer for the outer frame: short 1, username, digest, then the
			// encrypted inner frame, with no length field between digest and ciphertext.
			bos.reset();
			dos.writeShort(1);
			dos.writeUTF(mEncryptor.getUsername());
			dos.write(digest);
			dos.write(encrypted);
			dos.close();
			reqdata = bos.toByteArray();
			try {
				rc = conn.send(reqdata);
			}
			catch (SocketTimeoutException ex) {
				throw ex;
			}
			catch (IOException ex) {
				// An IOException whose message mentions an authentication challenge is turned into
				// HTTP 401, so send reports a credentials problem rather than a network error;
				// timeouts and other IOExceptions propagate unchanged.
				if (ex.getMessage() != null && ex.getMessage().contains("authentication challenge")) {
					rc = HttpURLConnection.HTTP_UNAUTHORIZED;
				}
				else {
					throw ex;
				}
			}
		}
		finally {
			if (bos != null)
				bos.close();
		}
		return rc;
	}

	/**
	 * Reverses the request framing: the first 20 bytes of the reply are a digest and the rest is
	 * ciphertext. After decryption the digest is recomputed over the clear bytes and must match
	 * before unmarshal runs. An empty reply yields an empty SyncMessage.
	 */
	private SyncMessage getResponse(GatewayConnectionImpl conn) throws IOException, SyncException, EncryptorException {
		// read response back
		SyncMessage msg = new SyncMessage();
		byte[] data = conn.receive();
		if (data.length > 0) {
			
			// get original digest
			byte[] original_digest = new byte[20];
			System.arraycopy(data, 0, original_digest, 0, 20);
			
			// get clear/encrypted data
			byte[] encrypted = new byte[data.length - 20];
			System.arraycopy(data, 20, encrypted, 0, encrypted.length);
			data = mEncryptor.decrypt(encrypted);
			
			// compare digests to ensure valid message
			byte[] digest = mEncryptor.digest(data);
			if (!Arrays.equals(digest, original_digest)) {
				throw new SyncException("Message altered in transit: digests do not match");
			}
			msg.unmarshal(data);
		}
		return msg;
	}

	/**
	 * Throws NoWIFIException before opening anything unless Wi-Fi is connected. A 200 reply is
	 * verified and passed to the SyncProcessor; 401 becomes CredentialsException, 403
	 * LicenseException, and any other code SyncException. A created connection is closed in
	 * finally, with close errors ignored so they cannot replace the original exception.
	 */
	public void send(SyncMessage syncMessage) throws NoWIFIException, SocketTimeoutException, IOException, EncryptorException, SyncException, CredentialsException, LicenseException {
		// check network state
		GatewayConnectionImpl conn = null;
		try {
			NetworkInfo wifi = mConnectManager.getNetworkInfo((ConnectivityManager.TYPE_WIFI));
			if (wifi.isConnected()) {
				//wifi

				conn = new GatewayConnectionImpl();

				conn.open(mUrl);
				
				int response = sendRequest(conn, syncMessage);
				if (response == HttpURLConnection.HTTP_OK) {
					SyncMessage syncResponse = getResponse(conn);
					mSyncProcessor.processResponse(syncResponse);

				}
				else {
					if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
						throw new CredentialsException("Invalid credentials");
					}
					else if (response == HttpURLConnection.HTTP_FORBIDDEN) {
						throw new LicenseException("License already being used");
					}
					else {
						throw new SyncException("No service available");
					}
				}
				
			}
			else {
				throw new NoWIFIException("A WIFI connection is not avaialble");
			}
			
			
		}
		finally {
			if (conn != null) {
				try {
					conn.close();
				}
				catch (IOException e) {}
			}
		}
		
	}
	
	/**
	 * Sets a one-shot wakeup alarm relative to elapsedRealtime, so wall-clock changes do not move
	 * it. With the default 3600000 ms and elapsedRealtime 5000, it fires at 3605000, one hour
	 * later. A non-numeric property makes parseLong throw.
	 */
	private void reschedule() {
		App app = (App)this.getApplicationContext();
		long interval = Long.parseLong(app.getProperty("filesync.poll.time", "3600000"));
		long timeToAlarm = SystemClock.elapsedRealtime() + interval;
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToAlarm, mPendingIntent);
	}
	
	/**
	 * Cancelling by the same PendingIntent removes any pending alarm, so a manual start does not
	 * leave a second round queued.
	 */
	private void cancelExisting() {
		mAlarmManager.cancel(mPendingIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	class CheckTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Runs on the thread that creates the task, before execute. It overwrites the service
		 * fields that send, sendRequest, getResponse and reschedule use, so each new task replaces
		 * them.
		 */
		CheckTask() {
			super();
			App app = (App)SyncService.this.getApplicationContext();
			
			mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// setup pending intent for alarm trigger
			Intent intent = new Intent(SyncService.this, AlarmReceiver.class);
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for AlarmReceiver;
			// cancelExisting and reschedule then work with this new one.
			mPendingIntent = PendingIntent.getBroadcast(SyncService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			mConnectManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			

			// 8-byte key: password padded with fixed characters
			byte[] actualKey = new byte[8]; 
			// The key is the first 8 bytes of the password followed by the fixed suffix, in the
			// platform default charset. A 3-character ASCII password gives its 3 bytes plus the
			// first 5 suffix bytes; a password of 8 or more bytes uses only its first 8.
			String key = app.mPasswd + "';g.p[gf";
			System.arraycopy(key.getBytes(), 0, actualKey, 0, 8);
			mEncryptor = new Encryptor(actualKey);
			mEncryptor.setUsername(app.mUser);
			String host = app.getProperty("gateway");
			String port = app.getProperty("port");
			mUrl = String.format("http://%s:%s/filesync/FileSyncServlet", host, port);
			
			File baseFile = new File(Environment.getExternalStorageDirectory() + File.separator + "causeway" + File.separator + "documents");
			mSyncProcessor = new SyncProcessor(SyncService.this, baseFile);

		}
		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Starts true so network failures, missing Wi-Fi and unexpected runtime errors all
			// lead to another round; only errors that need user action clear it.
			boolean reschedule = true;
			try {
				// Clears any pending alarm first, and the finally block sets a fresh one, so at
				// most one alarm is pending after a round.
				cancelExisting();
				File baseFile = new File(Environment.getExternalStorageDirectory() + File.separator + "causeway" + File.separator + "documents");
				if (!baseFile.exists()) {
					baseFile.mkdirs();
				}
				
				SyncMessage syncMsg = new SyncMessage();
				syncMsg.setType("CRC_FILE_REQUEST");
				try {

					// The request payload is just the device identifier from getSerialNumber.
					syncMsg.writeUTF(getSerialNumber());
					send(syncMsg);
				}
				catch (SocketTimeoutException ex) {
					// Returning inside the try still runs the finally block, so timeouts and I/O
					// errors reschedule quietly with no notification. ConnectException is a
					// subclass of IOException, so it must be caught before it.
					Log.e(TAG, ex.getMessage());
					return null;
				}
				catch (ConnectException ex) {
					Log.e(TAG, ex.getMessage());
					return null;			
				}
				catch (IOException ex) {
					Log.e(TAG, ex.getMessage(), ex);
					return null;
				}
				catch (NoWIFIException ex) {
					CharSequence title = "FileSync WI-FI not available";
					CharSequence message = "A WI-FI connection was not available. Will try again later.";
					addNotification(title, message);
				}
				catch (EncryptorException ex) {
					CharSequence title = "FileSync credentials invalid";
					CharSequence message = "Please confirm your credentials with your administrator";
					reschedule = false;
					
					addNotification(title, message);
				}
				catch (SyncException ex) {
					CharSequence title = "FileSync service";
					CharSequence message = "No service available";
					reschedule = false;
					addNotification(title, message);
				}
				catch (CredentialsException ex) {
					CharSequence title = "FileSync credentials invalid";
					CharSequence message = "Please update your credentials";
					reschedule = false;
					addNotification(title, message);
				}
				catch (LicenseException ex) {
					CharSequence title = "FileSync license invalid";
					CharSequence message = "License already in use";
					reschedule = false;
					addNotification(title, message);
				}
				return null;
			}
			finally {
				if (reschedule)
					reschedule();
			}
				
			

		}
		
		/**
		 * Runs on the main thread once doInBackground has returned.
		 */
		protected void onPostExecute(Void result) {
			sendCompleteStatus();
		}

		/**
		 * Sets the next alarm, then hands on to the no-argument onCancelled.
		 */
		protected void onCancelled(Void result) {
			reschedule();
			this.onCancelled();
		}
		

	}
	
	/**
	 * All notifications share the SYNC_NOTIFICATION id, so each one replaces the previous one.
	 * Tapping it opens SettingsActivity, reusing an existing instance through SINGLE_TOP and
	 * CLEAR_TOP. The vibration waits 100 ms, vibrates 200 ms, pauses 100 ms, then vibrates 500 ms.
	 */
	public void addNotification(CharSequence title, CharSequence message) {
		Intent notifyIntent = new Intent(this.getApplicationContext(), SettingsActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notifyIntent, 0);

		Notification notification = new Notification.Builder(this.getApplicationContext())
			.setContentTitle(title)
	        .setSmallIcon(R.drawable.ic_filesync)
	        .setVibrate(new long[] {100, 200, 100, 500})
	        .setContentIntent(pendingIntent)
	        .setContentText(message)
	        .getNotification();
	    
	    mNotificationManager.notify(FileSyncConstants.SYNC_NOTIFICATION, notification);		
	}
}
