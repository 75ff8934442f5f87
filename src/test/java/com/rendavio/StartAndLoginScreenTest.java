/*
 * Checks the first screens before any server call: the splash's privacy consent, the agreement
 * link, and the login form's field checks. Each test launches its activity directly and follows
 * the activities it requests. Consent is kept in the "login" preferences under "agree", and that
 * flag decides whether a later splash asks again.
 */
package com.rendavio;

import static com.rendavio.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1 privacy consent, J2 agreement page, J3's checks before any network. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginScreenTest {

	@Test
	public void firstStartAsksConsentThenLaterStartsGoStraightToLogin() {
		SplashScreen splash = launch(SplashScreen.class);
		Dialog consent = dialog();
		assertTrue(consent.isShowing());
		WebView page = consent.findViewById(R.id.privacy_agree_webview);
		assertEquals(app().h5url + "privacy_aodsmart.html", shadowOf(page).getLastLoadedUrl());
		click(consent.findViewById(R.id.popup_ok));
		// Agreeing stores agree=true, and the splash then goes on to the login screen.
		assertTrue(app().getSharedPreferences("login", 0).getBoolean("agree", false));
		follow(MobilemodeActivity.class);
		assertTrue(splash.isFinishing());

		SplashScreen again = launch(SplashScreen.class);
		// The latest dialog is still the first consent dialog, so the second splash opened none,
		// because agree is already set.
		assertSame(consent, dialog());
		follow(MobilemodeActivity.class);
		assertTrue(again.isFinishing());
	}

	@Test
	public void cancellingConsentClosesTheApp() {
		SplashScreen splash = launch(SplashScreen.class);
		// Cancelling finishes the splash without storing the agreement.
		click(dialog().findViewById(R.id.popup_cancel));
		assertTrue(splash.isFinishing());
		assertFalse(app().getSharedPreferences("login", 0).getBoolean("agree", false));
	}

	@Test
	public void agreementLinkOpensTheAgreementPage() {
		MobilemodeActivity login = launch(MobilemodeActivity.class);
		click(login, R.id.loginmode_explain);
		ExplainActivity explain = follow(ExplainActivity.class);
		WebView page = explain.findViewById(R.id.locwebView);
		assertEquals(app().h5url + "agreement_aodsmart.html", shadowOf(page).getLastLoadedUrl());
		click(explain, R.id.bt_return);
		assertTrue(explain.isFinishing());
	}

	@Test
	public void loginChecksEachFieldBeforeTheNetwork() {
		MobilemodeActivity login = launch(MobilemodeActivity.class);
		View phoneRow = login.findViewById(R.id.mobilemode_mobile);
		View passwordRow = login.findViewById(R.id.mobilemode_password);

		// Until the agreement box is checked, login stops at a toast.
		click(login, R.id.mobilemode_login);
		assertEquals("未同意《AOD SMART 协议》", toast());

		click(login, R.id.mobilemode_checkExplain);
		click(login, R.id.mobilemode_login);
		assertEquals(login.getString(R.string.register_Mobile), toast());
		// An empty phone number turns its row's background to the error drawable.
		assertEquals(R.drawable.bg_login_error, shadowOf(phoneRow.getBackground()).getCreatedFromResId());

		type(login, R.id.mobilemode_mobileInput, "1380000");
		// Typing restores the normal background even before the next click.
		assertEquals(R.drawable.bg_login, shadowOf(phoneRow.getBackground()).getCreatedFromResId());
		click(login, R.id.mobilemode_login);
		// "1380000" has only 7 digits and is rejected; the 11-digit number below passes on to the
		// password check.
		assertEquals(login.getString(R.string.register_orrectMobile), toast());

		type(login, R.id.mobilemode_mobileInput, "13800000001");
		click(login, R.id.mobilemode_login);
		assertEquals(login.getString(R.string.please_enter_your_password), toast());
		assertEquals(R.drawable.bg_login_error, shadowOf(passwordRow.getBackground()).getCreatedFromResId());

		EditText password = login.findViewById(R.id.mobilemode_passwordInput);
		// password_type switches the field between plain text and password input on each tap.
		click(login, R.id.password_type);
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
		click(login, R.id.password_type);
		assertNotEquals(0, password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
}
