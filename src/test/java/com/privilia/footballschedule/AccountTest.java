package com.privilia.footballschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privilia.footballschedule.activity.NewUser;
import com.privilia.footballschedule.activity.NoConnection;
import com.privilia.footballschedule.activity.account.Create;
import com.privilia.footballschedule.activity.account.Login;

import apiserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pick screens' account jobs: NewUser, Create, Login and StartUp. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithServer {

    private static int sUsers;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = Host.appPrefs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Presses the layout's button that shows this label. */
    private static void press(Activity a, String label) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(label)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static Create fillCreate(String user, String email) {
        Create a = Robolectric.buildActivity(Create.class).setup().get();
        ((EditText) a.findViewById(R.id.username_edit)).setText(user);
        ((EditText) a.findViewById(R.id.email_edit)).setText(email);
        return a;
    }

    private static Login fillLogin(String user, String password) {
        Login a = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) a.findViewById(R.id.username_edit)).setText(user);
        ((EditText) a.findViewById(R.id.password_edit)).setText(password);
        return a;
    }

    private static boolean waitDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void newUserFadesInAndOpensTheAccountScreens() throws Exception {
        final NewUser a = Robolectric.buildActivity(NewUser.class).setup().get();
        Host.until(() -> a.findViewById(R.id.screen).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) a.findViewById(R.id.screen).getBackground()).getColor() == Color.argb(255, 254, 254, 254));
        assertEquals(Color.argb(255, 254, 254, 254), ((ColorDrawable) a.findViewById(R.id.screen).getBackground()).getColor());
        URLSpan[] links = ((Spanned) ((TextView) a.findViewById(R.id.rules)).getText()).getSpans(0, 200, URLSpan.class);
        assertEquals("http://sports-host.example/rules.txt", links[0].getURL());

        press(a, "New member");
        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(Create.class.getName(), create.getComponent().getClassName());
        press(a, "Member");
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());

        shadowOf(a).receiveResult(login, NewUser.LOGIN_FAILED, null);
        assertEquals("Login Failed! Please try again...", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(create, NewUser.ACCOUNT_CREATED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void createRegistersThenTheUserLogsIn() throws Exception {
        String user = "fan" + (++sUsers) + System.nanoTime() % 100000;
        Create a = fillCreate(user, "fan@mail.example");
        press(a, "Create account");
        assertTrue(waitDialogShowing());
        Host.until(() -> Host.sent(Constants.ACTION_REGISTERED_SUCCESSFUL) == 1);
        // the host's removeDialog forgets the dialog by its id
        assertNull(shadowOf(a).getDialogById(Create.DIALOG_PLEASE_WAIT));
        assertEquals("1", prefs.getString(Constants.SP_KEY_LOGGED_IN, null));
        assertEquals(user, prefs.getString(Constants.SP_KEY_USERNAME, null));
        String password = prefs.getString(Constants.SP_KEY_PASSWORD, "");
        assertEquals(12, password.length());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Successfully created account and logged in.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        Create again = fillCreate(user, "other@mail.example");
        press(again, "Create account");
        Host.until(() -> Host.sent(Constants.ACTION_REGISTERED_FAILED) == 1);
        assertEquals("Registration Failed! The user name " + user + " is taken", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());

        Login login = fillLogin(user, password);
        press(login, "Log in");
        Host.settle();
        assertEquals("1", prefs.getString(Constants.SP_KEY_LOGGED_IN, null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Login.LOGIN_SUCCESSFUL, shadowOf(login).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login Success!"));
    }

    @Test
    public void createReportsEveryFailedRegistration() throws Exception {
        Create a = fillCreate("offline" + System.nanoTime() % 100000, "fan@mail.example");
        ApiServer.stop();
        try {
            press(a, "Create account");
            Host.until(() -> Host.sent(Constants.ACTION_REGISTERED_FAILED) == 1);
        } finally {
            ApiServer.start();
        }
        assertNull(shadowOf(a).getDialogById(Create.DIALOG_PLEASE_WAIT));
        assertEquals("Registration Failed! Try Again. ", ShadowToast.getTextOfLatestToast());
        // an answer that is no JSON
        a.showDialog(Create.DIALOG_PLEASE_WAIT);
        a.ResponseData("<html>Service Unavailable</html>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Host.sent(Constants.ACTION_REGISTERED_FAILED));
        assertNull(shadowOf(a).getDialogById(Create.DIALOG_PLEASE_WAIT));
        assertFalse(a.isFinishing());
    }

    @Test
    public void createRefusesABadFormWithoutWaiting() throws Exception {
        String[][] forms = { { "", "a@b.example", "Please enter a username that is at least 3 characters long!." },
                { "ab", "a@b.example", "Please enter a username that is at least 3 characters long!." },
                { "goodname", "", "Please make sure you enter an email address!." },
                { "goodname", "not-an-email", "That is not a valid email address!." } };
        for (String[] form : forms) {
            Create a = fillCreate(form[0], form[1]);
            press(a, "Create account");
            assertEquals(form[2], ShadowToast.getTextOfLatestToast());
            assertFalse(form[0] + " " + form[1], waitDialogShowing());
            Host.settle();
            assertNull(prefs.getString(Constants.SP_KEY_USERNAME, null));
        }
    }

    @Test
    public void loginRefusesEmptyFieldsAndClearsTheUserOnFailure() throws Exception {
        Login empty = fillLogin("", "secret");
        press(empty, "Log in");
        assertEquals("Please make sure you enter a username!.", ShadowToast.getTextOfLatestToast());
        press(fillLogin("someone", ""), "Log in");
        assertEquals("Please make sure you enter a password!.", ShadowToast.getTextOfLatestToast());

        prefs.edit().putString(Constants.SP_KEY_LOGGED_IN, "1").commit();
        Login wrong = fillLogin("nobody" + System.nanoTime(), "wrong");
        press(wrong, "Log in");
        Host.settle();
        assertEquals("0", prefs.getString(Constants.SP_KEY_LOGGED_IN, null));
        assertEquals("", prefs.getString(Constants.SP_KEY_USERNAME, null));
        assertEquals(Login.LOGIN_FAILED, shadowOf(wrong).getResultCode());
        assertEquals("Login Failed!  Msg: Wrong user name or password", ShadowToast.getTextOfLatestToast());

        prefs.edit().putString(Constants.SP_KEY_USERNAME, "kept").putString(Constants.SP_KEY_LOGGED_IN, "1").commit();
        press(fillLogin("", ""), "Log out");
        assertEquals("", prefs.getString(Constants.SP_KEY_USERNAME, null));
        assertEquals("0", prefs.getString(Constants.SP_KEY_LOGGED_IN, null));
    }

    @Test
    public void startUpShowsTheServerTimeOrNoConnection() throws Exception {
        StartUp online = Robolectric.buildActivity(StartUp.class).setup().get();
        Host.settle();
        long now = System.currentTimeMillis() / 1000;
        long stored = prefs.getLong(Constants.SP_SERVER_TIME, 0);
        assertTrue(Math.abs(now - stored) < 60);
        assertEquals("Current Time: " + stored, ((TextView) online.findViewById(R.id.currentTime)).getText().toString());
        assertFalse(shadowOf(online).getDialogById(0).isShowing());

        prefs.edit().remove(Constants.SP_SERVER_TIME).commit();
        ApiServer.stop();
        StartUp unanswered;
        try {
            unanswered = Robolectric.buildActivity(StartUp.class).setup().get();
            Host.settle();
        } finally {
            ApiServer.start();
        }
        assertFalse(prefs.contains(Constants.SP_SERVER_TIME));
        assertEquals("", ((TextView) unanswered.findViewById(R.id.currentTime)).getText().toString());
        assertEquals("An unknown error has occured",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
        assertFalse(shadowOf(unanswered).getDialogById(0).isShowing());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        StartUp offline = Robolectric.buildActivity(StartUp.class).setup().get();
        assertEquals(NoConnection.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertTrue(offline.isFinishing());
    }
}
