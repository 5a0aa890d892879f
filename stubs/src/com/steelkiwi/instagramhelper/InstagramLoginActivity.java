/*
 * Stand-in, not part of the app: the Instagram login helper's sign-in screen, which no registry
 * serves. The real one shows Instagram's authorization page (extras "insta_auth_url",
 * "insta_redirect_url") and returns the token as "insta_result_token". There is no Instagram
 * here: it closes at once as a sign-in the user cancelled (RESULT_CANCELED, no token).
 */
package com.steelkiwi.instagramhelper;

import android.app.Activity;
import android.os.Bundle;

public class InstagramLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
