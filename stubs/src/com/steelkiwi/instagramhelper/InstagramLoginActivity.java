/*
 * Stand-in, not part of the app: the Instagram login helper's sign-in screen, which no registry
 * serves. The real one shows Instagram's authorization page (extras "insta_auth_url",
 * "insta_redirect_url") and returns the token as "insta_result_token". There is no Instagram
 * here: the screen takes a user name and returns a token made from it ("ig-user:" + the name),
 * which the local server's social API host turns into a session of that user; an empty name (or
 * back) is a sign-in the user cancelled (RESULT_CANCELED, no token).
 */
package com.steelkiwi.instagramhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class InstagramLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText userName = new EditText(this);
        userName.setId(android.R.id.edit);
        userName.setHint("Instagram user name");
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText(android.R.string.ok);
        signIn.setOnClickListener(v -> {
            String name = userName.getText().toString().trim();
            if (name.isEmpty()) setResult(RESULT_CANCELED);
            else setResult(RESULT_OK, new Intent().putExtra("insta_result_token", "ig-user:" + name));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userName);
        layout.addView(signIn);
        setContentView(layout);
    }
}
