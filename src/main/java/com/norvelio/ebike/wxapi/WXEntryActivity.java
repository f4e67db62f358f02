/*
 * Empty subclass of AbsWXCallbackActivity; all behavior comes from that base class.
 */
package com.norvelio.ebike.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
