// Stand-in for FirebaseUI Auth's phone sign-in screen: the typed phone number becomes the current
// FirebaseAuth user's and the screen returns RESULT_OK; back returns RESULT_CANCELED.
// Views are made in code: an EditText tagged "phone" and a Button tagged "ok".
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class PhoneSignInActivity extends Activity {

    private EditText mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView label = new TextView(this);
        label.setText("N\u00famero de tel\u00e9fono");
        root.addView(label);

        mPhone = new EditText(this);
        mPhone.setTag("phone");
        mPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        root.addView(mPhone, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(this);
        ok.setTag("ok");
        ok.setText("Verificar");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    return;
                }
                // No SMS code and no format check: FirebaseUI verifies the number with a code sent
                // by SMS before signing in.
                FirebaseAuth.getInstance().signInWithPhoneNumber(phone);
                setResult(RESULT_OK);
                finish();
            }
        });
        root.addView(ok);

        setContentView(root);
    }
}
