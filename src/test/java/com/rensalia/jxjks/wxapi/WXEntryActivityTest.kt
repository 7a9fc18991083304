/*
 * Checks under Robolectric that the manifest declares WXEntryActivity under its exact class name
 * in package com.rensalia.jxjks, as exported and with DCloudTranslucentTheme. It also checks that
 * the activity builds and sets up from an intent aimed at that component.
 */
package com.rensalia.jxjks.wxapi

import android.content.ComponentName
import android.content.Intent
import com.rensalia.jxjks.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
	@Test
	fun weChatStartsTheDeclaredExportedActivityByItsExactName() {
		val intent = Intent().setComponent(ComponentName("com.rensalia.jxjks", "com.rensalia.jxjks.wxapi.WXEntryActivity"))
		// resolveActivity gives null when no manifest entry matches the explicit component, and !!
		// then fails the test.
		val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
		assertTrue(info.exported)
		assertEquals(R.style.DCloudTranslucentTheme, info.theme)
		val activity = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
		assertEquals(intent.component, activity.componentName)
	}
}
