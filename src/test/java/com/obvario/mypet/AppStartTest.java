/*
 * Checks that tapping the game's login view asks for LoginActivity and that, once built, it shows
 * a LoginDialog whose account list is empty.
 */
package com.obvario.mypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import com.km.loginplugin.activity.LoginActivity;
import com.km.loginplugin.views.dialog.LoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends SdkTestSupport {

    @Test
    public void loginViewOpensLoginActivityWithTheLoginDialog() {
        click(main.getWindow().getDecorView(), R.id.login_tv);
        // Robolectric only records the startActivityForResult call, so startNext builds
        // LoginActivity from the recorded intent.
        LoginActivity login = startNext(main, LoginActivity.class);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog);
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
