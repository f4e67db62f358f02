/*
 * Empty subclass of AbsWXPayCallbackActivity; all behavior comes from that base class.
 */
package com.norvelio.ebike.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
