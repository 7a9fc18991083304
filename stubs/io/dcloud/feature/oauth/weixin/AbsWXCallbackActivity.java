// Stand-in for the app runtime's WeChat sign-in callback base (served by no registry); sign-in is not rebuilt.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
