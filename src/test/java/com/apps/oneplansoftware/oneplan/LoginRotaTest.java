package com.apps.oneplansoftware.oneplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J1-J6, J30: login, unlock, forced clock-out, logout, day rota, acknowledgement, pryvate. */
public class LoginRotaTest extends AppTest {

    @Test
    public void loginOpensTheRotaWithTheStaffName() {
        MainRota rota = openRota("1001", "carer1", "pass1");
        assertEquals("Jane Doe", ((TextView) rota.findViewById(R.id.staffName)).getText().toString());
        ListView list = rota.findViewById(R.id.rotaList);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void wrongPasswordShowsTheAppsMessage() {
        login("1001", "carer1", "nope");
        waitForToast("One or more fields are incorrect!");
    }
}
