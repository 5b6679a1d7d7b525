/*
 * Lets the user register with a gateway, refresh the stored credentials, or collect a password an
 * administrator has reset. onCreate fills the fields from intent extras when they are present and
 * from App's current values otherwise. A single click listener maps the three buttons to a
 * CredentialProcessor action. Each click builds a CredentialTask, which copies the field texts on
 * the UI thread and runs the processor in the background; a successful registration also stores
 * the gateway and port as configuration. The outcome shows as a toast, and success closes the
 * screen with RESULT_OK.
 */
package com.selretro.filesync;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selretro.filesync.entities.Configuration;
import com.selretro.filesync.entities.DatabaseHelper;
import com.selretro.filesync.entities.LicenseDetail;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

/**
 * Registers the user with the gateway, updates the stored credentials or collects a reset password.
 */
public class SettingsActivity extends OrmLiteBaseActivity<DatabaseHelper> {

    private EditText mTxtUser;
    private EditText mTxtPasswd;
    private EditText mTxtGateway;
    private EditText mTxtPort;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        mTxtUser = (EditText) findViewById(R.id.txtUser);
        mTxtPasswd = (EditText) findViewById(R.id.txtPasswd);
        mTxtGateway = (EditText) findViewById(R.id.txtGateway);
        mTxtPort = (EditText) findViewById(R.id.txtPort);

        App app = ((App) getApplicationContext());
        // An extra overrides App's value: the flow coming from the login screen passes user,
        // gateway and port, while opening from the menu falls back to App's user and stored
        // properties. The password field is never filled in.
        mTxtUser.setText(extraOr(FileSyncConstants.EXTRA_USER, app.mUser));
        mTxtGateway.setText(extraOr(FileSyncConstants.EXTRA_GATEWAY, app.getProperty("gateway")));
        mTxtPort.setText(extraOr(FileSyncConstants.EXTRA_PORT, app.getProperty("port")));

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any button other than update or forgot, which means btnRegister, registers a new
                // user.
                int action = CredentialProcessor.NEW_USER;
                if (v.getId() == R.id.btnUpdate) {
                    action = CredentialProcessor.UPDATE_USER;
                } else if (v.getId() == R.id.btnForgot) {
                    action = CredentialProcessor.FORGOT_PASSWD;
                }
                new CredentialTask(action).execute();
            }
        };

        // update and forgot password need a stored licence
        int licensed = LicenseDetail.getLicense(getHelper()) != null ? View.VISIBLE : View.GONE;
        // Update and forgot stay hidden until a licence is stored, so a first run can only
        // register.
        findViewById(R.id.btnRegister).setOnClickListener(listener);
        findViewById(R.id.btnUpdate).setOnClickListener(listener);
        findViewById(R.id.btnUpdate).setVisibility(licensed);
        findViewById(R.id.btnForgot).setOnClickListener(listener);
        findViewById(R.id.btnForgot).setVisibility(licensed);
    }

    /**
     * Returns the intent's string extra, or defaultValue when the extra is absent; an extra
     * holding an empty string still wins.
     */
    private String extraOr(String extra, String defaultValue) {
        String value = getIntent().getStringExtra(extra);
        return value != null ? value : defaultValue;
    }

    /**
     * Keep the gateway the user registered with as the licence's configuration
     */
    private void keepConfiguration(String key, String value) {
        // Writes one key/value row tied to the current licence through createOrUpdate, then
        // mirrors it into App so later reads see it there too. It is only called after newUser
        // succeeded, so the licence it looks up is the one just registered.
        Configuration c = new Configuration();
        c.licenseDetails = LicenseDetail.getLicense(getHelper());
        c.key = key;
        c.value = value;
        c.createOrUpdate(getHelper());

        ((App) getApplicationContext()).setProperty(key, value);
    }

    /**
     * Carries one credential action from the UI thread to the background and back. A new task is
     * made for each click because an AsyncTask can run only once.
     */
    class CredentialTask extends AsyncTask<Void, Void, CredentialProcessor> {

        private final int mAction;
        /**
         * These initialisers run when onClick constructs the task on the UI thread, so the views
         * are read there and never from doInBackground.
         */
        private final String mUser = mTxtUser.getText().toString();
        private final String mPasswd = mTxtPasswd.getText().toString();
        private final String mGateway = mTxtGateway.getText().toString();
        private final String mPort = mTxtPort.getText().toString();

        CredentialTask(int action) {
            mAction = action;
        }

        @Override
        protected CredentialProcessor doInBackground(Void... params) {
            // The processor's success flag and message are its whole outcome, so the processor
            // itself is returned for onPostExecute to read.
            CredentialProcessor processor = new CredentialProcessor(SettingsActivity.this);

            switch (mAction) {
                case CredentialProcessor.NEW_USER:
                    processor.newUser(mUser, mPasswd, mGateway, mPort);
                    // Gateway and port are kept only after a successful registration; a rejected
                    // one leaves the stored configuration as it was.
                    if (processor.success) {
                        keepConfiguration("gateway", mGateway);
                        keepConfiguration("port", mPort);
                    }
                    break;
                case CredentialProcessor.UPDATE_USER:
                    // Unlike newUser these take no arguments, so nothing typed into the fields is
                    // passed on.
                    processor.updateUser();
                    break;
                case CredentialProcessor.FORGOT_PASSWD:
                    processor.forgotPasswd();
                    break;
            }
            return processor;
        }

        @Override
        protected void onPostExecute(CredentialProcessor processor) {
            // The message is shown whether or not the action worked; for example, a wrong password
            // produces the invalid-credentials text.
            Toast.makeText(SettingsActivity.this, processor.message, Toast.LENGTH_SHORT).show();

            // Only success closes the screen and hands RESULT_OK to the activity that started it;
            // a failure leaves the fields in place for another try.
            if (processor.success) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
