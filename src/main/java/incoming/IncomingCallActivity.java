package incoming;

import android.content.Context;
import android.content.Intent;

import app.page.BaseActivity;

import call.Call;

/**
 * The screen that rings for an incoming call (activity code 17). The call it rings for travels in
 * the intent under "call_item".
 */
public class IncomingCallActivity extends BaseActivity {

    public static Intent createIntent(Context context, Call call) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        if (call != null) {
            intent.putExtra("call_item", call);
        }
        return intent;
    }
}
