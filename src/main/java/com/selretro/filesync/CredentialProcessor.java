/*
 * Registers, refreshes or recovers the user's credentials with the gateway's credentials servlet
 * and stores the reply in the local database. Each entry point records the action, builds the URL
 * and calls send. send frames the request, digests it, encrypts it with a key taken from the
 * password digest, and posts it. processResponse verifies and decodes an OK reply and dispatches
 * on the action it carries, which writes the license, its configurations and its licensed apps.
 * Outcomes are left in success and message for the caller to read afterwards.
 */
package com.selretro.filesync;

import android.util.Base64;
import android.util.Log;

import com.selretro.filesync.entities.Configuration;
import com.selretro.filesync.entities.DatabaseHelper;
import com.selretro.filesync.entities.LicenseDetail;
import com.selretro.filesync.entities.LicensedApp;
import com.selretro.filesync.messaging.Encryptor;
import com.selretro.filesync.messaging.EncryptorException;
import com.selretro.filesync.messaging.GatewayConnectionImpl;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.misc.TransactionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

public class CredentialProcessor {
	
	private final String LOG_TAG = getClass().getSimpleName();
	public final static int NEW_USER = 0;
	public final static int UPDATE_USER = 1;
	public final static int FORGOT_PASSWD = 2;

	/**
	 * Written into the request payload, and it decides whether send digests the password; each
	 * entry point overwrites it before calling send.
	 */
	private int action = -1;

	/**
	 * Result of the last call: send and the response handlers set success to false and message to
	 * the reason, otherwise the initial values stand.
	 */
	boolean success = true;
	String message = "Credentials Updated";

	private final String URL_PATTERN = "http://%s:%s/credentials/CredentialsServlet";

	CredentialProcessor(OrmLiteBaseActivity<DatabaseHelper> activity) {
		mActivity = activity;
	}

	/**
	 * SHA digest of the UTF-8 password, Base64-encoded and trimmed; LoginActivity compares its own
	 * digest of the typed password against the stored value in this same form.
	 */
	private String digestPassword(String rawPasswd) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		MessageDigest msgDigest = MessageDigest.getInstance("SHA");
		msgDigest.update(rawPasswd.getBytes("UTF-8"));
		byte[] raw = msgDigest.digest();
		String hash = new String(Base64.encode(raw, Base64.DEFAULT));
		return hash.trim();
	}
	
	private OrmLiteBaseActivity<DatabaseHelper> mActivity;

	/**
	 * Takes the name and password stored in the license, loads its configuration into App to learn
	 * the gateway and port, and sends a forgot-password request.
	 */
	void forgotPasswd() {
		action = FORGOT_PASSWD;
		String gateway;
		String port;
		App app = ((App) mActivity.getApplicationContext());
		LicenseDetail l = LicenseDetail.getLicense(mActivity.getHelper());
		app.mUser = l.user;
		app.mPasswd = l.passwd;
		l.setConfiguration(app, mActivity.getHelper());
		gateway = app.getProperty("gateway");
		port = app.getProperty("port");
		
		String url = String.format(URL_PATTERN, gateway, port);
		
		send(app.mUser, app.mPasswd, url);
	}

	/**
	 * Relies on App already holding the user, the password and the gateway properties, as set
	 * after a login.
	 */
	void updateUser() {
		action = UPDATE_USER;
		App app = ((App) mActivity.getApplicationContext());
		String gateway = app.getProperty("gateway");
		String port = app.getProperty("port");
		
		String url = String.format(URL_PATTERN, gateway, port);

		send(app.mUser, app.mPasswd, url);
	}

	void newUser(final String userName, final String rawPasswd, String gateway, String port) {
		action = NEW_USER;
		
		String url = String.format(URL_PATTERN, gateway, port);

		send(userName, rawPasswd, url);
	}

	private void send(String userName, final String rawPasswd, String url) {
		GatewayConnectionImpl connection = null;

		try {
			// Only a new user's password arrives raw; the other actions pass the stored value,
			// which LoginActivity treats as the digest.
			String passwdDigest = rawPasswd;
			if (action == NEW_USER) {
				passwdDigest = digestPassword(rawPasswd);
			}

			// the encryption key is the first 8 bytes of the salted password
			String key = passwdDigest + "';g.p[gf";
			// A Base64 SHA digest is 28 characters long, so all eight key bytes come from the
			// digest itself; getBytes uses the platform default charset.
			byte[] actualKey = new byte[8];
			System.arraycopy(key.getBytes(), 0, actualKey, 0, 8);
			Encryptor deEnc = new Encryptor(actualKey);
			
			connection = new GatewayConnectionImpl();
			connection.open(url);
			int rc;

			byte[] toSend = getDataToSend(deEnc, userName, passwdDigest);
			try {
			rc = connection.send(toSend);
			} catch(IOException ioe) {
				// A rejected login can surface as an IOException that mentions an authentication
				// challenge instead of a status code; it is mapped to 401 so it gets the
				// credentials message below.
				if (ioe.getMessage() != null && ioe.getMessage().contains("authentication challenge")) {
					Log.w(LOG_TAG, "Invalid credentials");
					rc = HttpURLConnection.HTTP_UNAUTHORIZED;
				} else {
					throw ioe;
				}
			}

			if (rc == HttpURLConnection.HTTP_OK) {
				byte[] response = connection.receive();

				processResponse(response, deEnc);
			} else {
				success = false;
				
				switch(rc) {
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						message = "User credentials supplied are not valid.";
						break;
					default:
						message = "Unable to send message - error code - '" + rc + "'";
						break;
				}
			}

		} catch (Exception e) {
			// Every failure ends here, including a digest mismatch in processResponse, and the
			// exception's message is left for the caller.
			Log.e(LOG_TAG, e.getMessage(), e);
			success = false;
			message = e.getMessage();
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	private byte[] getDataToSend(Encryptor deEnc, String user, String passwd) throws IOException,
			EncryptorException {
		byte[] data;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Inner plaintext: the action as a short, then the user and the password in modified
			// UTF-8.
			dos.writeShort(action);
			dos.writeUTF(user);
			dos.writeUTF(passwd);
			dos.flush();

			data = baos.toByteArray();

			// The digest covers the plaintext, so the receiver can check it after decrypting.
			byte[] digest = deEnc.digest(data);

			byte[] encrypted = deEnc.encrypt(data);

			// Resetting the buffer lets the same stream write the outer frame in place of the
			// inner bytes: a short 1, the user in clear, the digest, then the ciphertext.
			baos.reset();
			dos.writeShort(1);
			dos.writeUTF(user);
			dos.write(digest);
			dos.write(encrypted);
			dos.close();

			data = baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
		return data;
	}

	private void processResponse(byte[] data, Encryptor deEnc) throws IOException,
			EncryptorException, Exception {
		DataInputStream is = null;
		
		try {
			// The reply begins with a fixed 20-byte digest followed by the ciphertext; a reply
			// shorter than 20 bytes makes arraycopy throw, and send reports that.
			byte[] original_digest = new byte[20];

			System.arraycopy(data, 0, original_digest, 0, original_digest.length);

			byte[] encrypted = new byte[data.length - original_digest.length];

			System.arraycopy(data, original_digest.length, encrypted, 0, encrypted.length);

			byte[] bs = deEnc.decrypt(encrypted);

			// An empty plaintext is accepted silently and changes nothing.
			if (bs.length > 0) {

				byte[] digest = deEnc.digest(bs);

				if (!Arrays.equals(digest, original_digest)) {
					throw new EncryptorException(
							"Message altered in transit: digests do not match");
				}

				is = new DataInputStream(new ByteArrayInputStream(bs));
				// The reply carries the action as an int, unlike the short in the request; unknown
				// values are ignored.
				int action = is.readInt();
				switch (action) {
					case NEW_USER:
					case UPDATE_USER:
						updateUser(is);
						break;
					case FORGOT_PASSWD:
						updatePasswd(is);
						break;
				}

			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException exe) {
				}
			}
		}
	}

	private void updatePasswd(DataInputStream is) throws IOException, SQLException, Exception {
		LicenseDetail ld = new LicenseDetail();

		ld.user = is.readUTF();
		ld.passwd = is.readUTF();

		// The stored password is replaced only when the server reports that the reset was done;
		// otherwise the failure message is set.
		boolean passwdReset = is.readBoolean();

		if (!passwdReset) {
			success = false;
			message = "Password has not been reset by system administartor. Unable to reset password.";

		} else {
			ld.createOrUpdate(mActivity.getHelper());
		}
	}

	private void updateUser(DataInputStream is) throws IOException, SQLException {
		LicenseDetail ld = new LicenseDetail();

		ld.user = is.readUTF();
		ld.passwd = is.readUTF();

		// Counts are read as signed shorts, so each list holds at most 32767 entries and a
		// negative count skips its loop.
		int noOfConfigurations = is.readShort();

		for (int i = 0; i < noOfConfigurations; i++) {
			Configuration c = new Configuration();
			c.key = is.readUTF();
			c.value = is.readUTF();

			ld.addConfiguration(c);
		}

		int noOfApps = is.readShort();

		for (int i = 0; i < noOfApps; i++) {
			LicensedApp la = new LicensedApp();
			la.appName = is.readUTF();
			la.appDate = is.readUTF();

			ld.addLicensedApp(la);
		}

		// Marked as logged in so that LoginActivity's checkLicense skips the form on the next
		// start.
		ld.loggedIn = true;

		storeUser(ld);
		
		
		App app = ((App) mActivity.getApplicationContext());
		
		Properties p = new Properties();
		
		// After the database write, the received configuration is merged into App's properties and
		// replaces any keys with the same name.
		for(Configuration c : ld.confs) {
			p.setProperty(c.key, c.value);
		}
		
		app.setProperties(p);
	}

	private void storeUser(final LicenseDetail ld) throws SQLException {
		// Runs in one transaction, so a failure part way rolls back the app deletion and any
		// partial writes together.
		TransactionManager.callInTransaction(mActivity.getHelper().getConnectionSource(),
		new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// remove any previous entries
				LicenseDetail.deleteAllApps(mActivity.getHelper(), ld.id);
				ld.createOrUpdate(mActivity.getHelper());

				for (Configuration c : ld.confs) {
					c.createOrUpdate(mActivity.getHelper());
				}

				// The apps were cleared at the start of the transaction, so the received list
				// replaces the previous one rather than adding to it.
				for (LicensedApp la : ld.getApps()) {
					la.createOrUpdate(mActivity.getHelper());
				}
				return null;
			}
		});
	}
}
