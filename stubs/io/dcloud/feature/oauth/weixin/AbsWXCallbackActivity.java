// Stand-in for the WeChat login callback of the uni-app runtime, a sign-in service that is not rebuilt:
// it takes the callback intent it was started with and finishes, answering not signed in.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }
}
