package com.prinolor.live.app;

import com.umeng.socialize.media.WBShareCallBackActivity;

/**
 * Gives the Umeng share SDK an activity of this app to receive the Weibo share callback in. Its
 * behaviour all comes from WBShareCallBackActivity, and it has to be declared in the manifest
 * under this name.
 */
public class WBShareActivity extends WBShareCallBackActivity {
}
