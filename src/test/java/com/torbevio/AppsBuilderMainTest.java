package com.torbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderMainTest extends AppTestBase {

	@Test
	public void startOpensHomeAndReusesCachedDefinition() {
		Intent home = startApp();
		assertEquals(AppsBuilderFragmentActivityCategory.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("home", false));
		assertEquals("ab1000", AppsBuilderApplication.getAppsBuilderId(Robolectric.buildActivity(Activity.class).get()));

		home = startApp();
		assertNotNull(server.lastRequest("/app/1001").fields.get("md5"));
		assertEquals(AppsBuilderFragmentActivityCategory.class.getName(), home.getComponent().getClassName());
	}
}
