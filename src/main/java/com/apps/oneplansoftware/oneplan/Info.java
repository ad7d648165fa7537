package com.apps.oneplansoftware.oneplan;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * App version and the login's company number and user (opened by a swipe on the rota).
 */
public class Info extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        OnePlanStorage store = new OnePlanStorage(this);

        ((TextView) findViewById(R.id.info_version)).setText("Version: " + MainLoginActivity.appVersion);
        ((TextView) findViewById(R.id.info_company)).setText("Company Number: " + store.getCompanyNumber());
        ((TextView) findViewById(R.id.info_user)).setText("User: " + store.getLoggedInUser());
    }
}
