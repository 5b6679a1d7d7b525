/*
 * Decides at launch whether to show the login form, run first-time setup, or go straight to
 * MainActivity. An existing database is read directly; otherwise CreateDBTask loads the license
 * behind a progress dialog, and either path ends in checkLicense. With no license, the terms
 * screen and then SettingsActivity run in turn through onActivityResult. Every successful path
 * copies the license configuration into App before MainActivity starts.
 */
package com.selretro.filesync;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selretro.filesync.entities.DatabaseHelper;
import com.selretro.filesync.entities.LicenseDetail;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A login screen that offers login via user name/password.
 */
public class LoginActivity extends OrmLiteBaseActivity<DatabaseHelper> {

    /**
     * Request codes for the two setup screens, told apart in onActivityResult.
     */
    private static final int TERMS = 2;
    private static final int NOUSER = 1;


    private EditText mTxtLogin;
    private EditText mTxtPasswd;

    /**
     * The launching intent's extras, passed on to SettingsActivity during first-time setup.
     */
    private Bundle mConnectionExtras;

    private ProgressDialog mPd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the task root runs the login flow; any other instance is finished.
        if (!isTaskRoot()) {
            finish();
        }

        mConnectionExtras = getIntent().getExtras();

        setContentView(R.layout.activity_login);

        Button btnLogin = (Button) findViewById(R.id.button1);
        mTxtLogin = (EditText) findViewById(R.id.editText1);
        mTxtPasswd = (EditText) findViewById(R.id.editText2);

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (authenticateUser(mTxtLogin.getText().toString(), mTxtPasswd.getText().toString())) {
                    // Start home activity
                    startApplication();
                }
            }
        });

        boolean foundDB = false;

        // If filesync.db is absent, the license lookup runs in CreateDBTask off the main thread;
        // an existing database is read here directly.
        String[] db = databaseList();

        for (String name : db) {
            if (name.equals("filesync.db")) {
                foundDB = true;
                break;
            }
        }

        // Need to check if the user has already logged in
        if (foundDB) {
            LicenseDetail l = LicenseDetail.getLicense(getHelper());
            checkLicense(l);
        } else {
            new CreateDBTask().execute();
        }
    }

    /**
     * finish removes the login screen, so Back from MainActivity does not return to it.
     */
    private void startApplication() {
        Intent i = new Intent(this, MainActivity.class);

        startActivity(i);

        finish();
    }

    private void checkLicense(LicenseDetail l) {
        if (l == null) {
            Intent intent = new Intent(this, TermsActivity.class);
            startActivityForResult(intent, TERMS);
        } else {
            // A license that is not logged in leaves the form on screen for authenticateUser.
            if (l.loggedIn) {
                l.setConfiguration((App) getApplicationContext(), getHelper());

                startApplication();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TERMS:
                // Accepting the terms leads to the settings screen; declining them closes this
                // screen.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    if (mConnectionExtras != null) {
                        intent.putExtras(mConnectionExtras);
                    }

                    startActivityForResult(intent, NOUSER);
                } else {
                    finish();
                }
                break;
            case NOUSER:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    // Settings returned OK, so the license is expected to exist now; it is marked
                    // as logged in and saved before the app starts.
                    App app = ((App) getApplicationContext());

                    LicenseDetail l = LicenseDetail.getLicense(getHelper());

                    l.setConfiguration(app, getHelper());

                    l.loggedIn = true;
                    l.update(getHelper());

                    startApplication();
                }
                break;
        }
    }

    /**
     * Checks the name first, then the Base64 SHA digest of the typed password against the stored
     * value, and both failures show the same toast. On success the configuration is loaded into
     * App and loggedIn is saved.
     */
    private boolean authenticateUser(String user, String passwd) {
        boolean success = true;

        LicenseDetail l = LicenseDetail.getLicense(getHelper());

        if (!l.user.equals(user)) {
            success = false;
            Toast.makeText(this, "User name or password invalid", Toast.LENGTH_SHORT).show();
        } else {
            String passwdDigest = digestPassword(passwd);

            if (!l.passwd.equals(passwdDigest)) {
                success = false;
                Toast.makeText(this, "User name or password invalid", Toast.LENGTH_SHORT).show();
            } else {
                App app = ((App) getApplicationContext());

                l.setConfiguration(app, getHelper());

                l.loggedIn = true;
                l.update(getHelper());
            }
        }

        return success;
    }

    /**
     * Must produce the same string as CredentialProcessor.digestPassword, because the stored
     * password is compared in that form.
     */
    private String digestPassword(String plaintext) {
        String hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(plaintext.getBytes("UTF-8"));

            byte[] raw = md.digest();

            hash = new String(Base64.encode(raw, Base64.DEFAULT));

        } catch (NoSuchAlgorithmException ne) {
            new RuntimeException(ne);
        } catch (UnsupportedEncodingException ue) {
            new RuntimeException(ue);
        }
        return hash.trim();
    }

    class CreateDBTask extends AsyncTask<String, Integer, LicenseDetail> {

        @Override
        protected LicenseDetail doInBackground(String... params) {
            // getHelper is first called here on the worker thread, so opening the database stays
            // off the UI thread.
            return LicenseDetail.getLicense(getHelper());
        }

        @Override
        protected void onPreExecute() {
            mPd = ProgressDialog.show(LoginActivity.this, "Creating..", "Database", true, false);
        }

        @Override
        protected void onPostExecute(LicenseDetail l) {
            // Runs on the UI thread after the lookup; a null license leads on to the terms screen.
            mPd.dismiss();

            checkLicense(l);
        }
    }
}
