/*
 * Shows the staff member's name, staff id, company number and login, each behind a fixed label,
 * read once from OnePlanStorage when the screen is created and not refreshed while it stays open.
 */
package com.apps.oneplansoftware.oneplan;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The logged-in staff member's stored details.
 */
public class UserDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the findViewById calls below look up views from
        // it.
        setContentView(R.layout.user_details);

        OnePlanStorage store = new OnePlanStorage(this);

        ((TextView) findViewById(R.id.ud_name)).setText("Name: " + store.getStaffName());
        ((TextView) findViewById(R.id.ud_staff_id)).setText("Staff ID: " + store.getUserId());
        ((TextView) findViewById(R.id.ud_company)).setText("Company Number: " + store.getCompanyNumber());
        ((TextView) findViewById(R.id.ud_login)).setText("Login: " + store.getLoggedInUser());
    }
}
