// Stand-in for the WeChat pay callback of the uni-app runtime, a billing service that is not rebuilt:
// it takes the callback intent it was started with and finishes, answering unpaid, always.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }
}
