/*
 * Starts the app's homes from the different definition files the server serves, and checks their
 * navigation, tabs, drawer, pager, login, banners and ads. Most tests call startHome and then
 * drive the resulting activity. Others set the definition, call startApp to get the home's intent,
 * change the loaded JSON, and only then build the home activity, so the home sees the change. The
 * static helpers find shown views, wait for the content frame's list, tap rows by building their
 * views from the adapter, and read item names. openMembersArea takes the test and login takes the
 * activity as parameters.
 */
package com.torbevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.facebook.Session;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The homes (list, tab, fixed menu, tabslide), category pages, login, banners and ads, from the home the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class HomesTest extends AppTestBase {

	/**
	 * A depth-first search for the first view of the class that is shown. A hidden match is
	 * skipped and its children are searched instead, but they are hidden too, so they yield
	 * nothing.
	 */
	static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view) && view.isShown())
			return cls.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Waits, within loopUntil's limit, for a shown AbsListView under content_frame and returns the
	 * first one found.
	 */
	static AbsListView list(final Activity a) {
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return find(a.findViewById(R.id.content_frame), AbsListView.class) != null;
			}
		});
		return find(a.findViewById(R.id.content_frame), AbsListView.class);
	}

	/** Runs the drawer's animation frames (nothing draws them here) until it is open or closed. */
	static void settle(final DrawerLayout layout, final boolean open) {
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				// Each call to computeScroll advances the drawer's slide by one step, as a drawn
				// frame would.
				layout.computeScroll();
				return layout.isDrawerOpen(Gravity.START) == open;
			}
		});
	}

	static void tap(AbsListView list, int position) {
		// The row view comes from the adapter rather than from the list's children, so rows that
		// are off screen can be tapped too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static List<String> names(AbsListView list) {
		List<String> names = new ArrayList<String>();
		// Each adapter item must be a JSONObject, and its nome is the name that is read.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((org.json.JSONObject) list.getAdapter().getItem(i)).optString("nome"));
		return names;
	}

	static List<String> texts(View v) {
		return TestViews.texts(v, null);
	}

	/** Robolectric's TabHost shadow builds no tab views: the framework's own TabHost instead. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Empty like RealTabHost: shadowing TabSpec with no methods lets the framework's own TabSpec
	 * code run.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void listHomeOpensChildrenAndGoesBack() throws Exception {
		final FragmentActivity a = (FragmentActivity) startHome();
		AbsListView list = list(a);
		// The list home shows 14 categories. Position 12 opens a child list of 2, and pressing
		// back returns to all 14.
		assertEquals(14, list.getAdapter().getCount());
		assertTrue(texts(list).contains("Welcome"));
		tap(list, 12);
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return texts(a.findViewById(R.id.content_frame)).contains("Team");
			}
		});
		assertEquals(2, list(a).getAdapter().getCount());
		a.onBackPressed();
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return list(a).getAdapter().getCount() == 14;
			}
		});
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void tabHomeHasFiveTabsTheLastMoreAndShowsTheChosenPage() throws Exception {
		server.setAppFile("app-1001-lowpanel.json");
		final FragmentActivity a = (FragmentActivity) startHome();
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		// The lowpanel definition gives a tab home of five tabs, and its first page is a web view.
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppsBuilderFragmentWebView);
		// Choosing the fifth tab, the More one, shows a list of further categories.
		tabs.setCurrentTab(4);
		assertEquals(Arrays.asList("News", "More pages"), names(list(a)));
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void tabHomeSkipsACategoryWithoutImageAndColorsEveryTab() throws Exception {
		server.setAppFile("app-1001-lowpanel.json");
		Intent intent = startApp();
		// The img is removed from the loaded JSON after startApp but before the tab home is built.
		// The home therefore sees one category without an image, and makes four tabs.
		AppsBuilderApplication.getJsonApp(RuntimeEnvironment.getApplication()).getJSONArray("categories").getJSONObject(1).remove("img");
		AppsBuilderFragmentActivityTab a = Robolectric.buildActivity(AppsBuilderFragmentActivityTab.class, intent).setup().get();
		TabWidget tabs = ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget();
		assertEquals(4, tabs.getTabCount());
		// Each tab's background is a StateListDrawable, and its state drawable at index 2 must be
		// the very tabBgColor object the activity holds.
		for (int i = 0; i < tabs.getTabCount(); i++)
			assertSame(a.tabBgColor, ((StateListDrawable) tabs.getChildTabViewAt(i).getBackground()).getStateDrawable(2));
	}

	/** Starts the app from the definition, whose home then asks for the login. */
	private Intent startAppAskingLogin(String appFile) throws Exception {
		server.setAppFile(appFile);
		Intent intent = startApp();
		// Putting auth into pageoption of the loaded JSON, after the launcher has finished, makes
		// the home built from this intent ask for the login.
		AppsBuilderApplication.getJsonApp(RuntimeEnvironment.getApplication()).put("pageoption", new JSONObject("{\"auth\":{\"enable\":true}}"));
		return intent;
	}

	@Test
	public void fixedMenuTakesTheHomeButtonWhileTheLoginIsAsked() throws Exception {
		Intent intent = startAppAskingLogin("app-1001-fixedmenu.json");
		FragmentActivity a = Robolectric.buildActivity(AppsBuilderFragmentActivityFixed.class, intent).setup().get();
		// The home button, pressed while the login is asked, must finish the activity.
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(a.isFinishing());
	}

	@Test
	public void tabHomeKeepsItsStateWhileTheLoginIsAsked() throws Exception {
		Intent intent = startAppAskingLogin("app-1001-lowpanel.json");
		// Passes if saving the tab home's state while the login is asked throws nothing.
		Robolectric.buildActivity(AppsBuilderFragmentActivityTab.class, intent).setup().saveInstanceState(new Bundle());
	}

	@Test
	public void fixedMenuListsCategoriesAndShowsTheChosenOne() throws Exception {
		server.setAppFile("app-1001-fixedmenu.json");
		final FragmentActivity a = (FragmentActivity) startHome();
		final DrawerLayout layout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		layout.openDrawer(Gravity.START);
		// Opening the drawer is animated, and settle runs its frames until the drawer reports
		// open.
		settle(layout, true);
		AbsListView drawer = (AbsListView) a.findViewById(R.id.left_drawer_list);
		// The drawer has six entries. Tapping the last one closes the drawer and shows that
		// category's list.
		assertEquals(6, drawer.getAdapter().getCount());
		tap(drawer, 5);
		settle(layout, false);
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppsBuilderFragmentCategory;
			}
		});
		assertEquals(Arrays.asList("History", "Team"), names(list(a)));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void fixedMenuOnTabletOpensContentInSecondaryActivity() throws Exception {
		// On a sw600dp screen the fixed-menu home starts a second activity for its content right
		// away. Built from that intent, the second activity shows a web view.
		server.setAppFile("app-1001-fixedmenu.json");
		FragmentActivity a = (FragmentActivity) startHome();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(AppsBuilderFragmentActivity.class.getName(), intent.getComponent().getClassName());
		FragmentActivity second = Robolectric.buildActivity(AppsBuilderFragmentActivity.class, intent).setup().get();
		assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppsBuilderFragmentWebView);
	}

	@Test
	public void tabslideHasAPagePerCategoryTitledInTheStrip() throws Exception {
		server.setAppFile("app-1001-tabslide.json");
		final FragmentActivity a = (FragmentActivity) startHome();
		ViewPager pager = find(a.findViewById(R.id.content_frame), ViewPager.class);
		// There are four pages, one per category, and the title strip shows the page titles.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Contact us", pager.getAdapter().getPageTitle(2));
		assertNotNull(TestViews.findText(pager.findViewById(R.id.pager_title_strip), "Web page"));
	}

	@Test
	public void feedsCategoryListsItsItems() throws Exception {
		final FragmentActivity a = (FragmentActivity) startHome();
		// Position 10 of the list home is a feeds category. Its list names the three feed items in
		// this order.
		tap(list(a), 10);
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return names(list(a)).equals(Arrays.asList("Milan office opens", "Rome video tour", "Turin market day"));
			}
		});
		assertTrue(texts(list(a)).contains("Turin market day"));
	}

	/** Opens "Members area" from the list home and waits for its login dialog. */
	static FragmentActivity openMembersArea(AppTestBase test) throws Exception {
		final FragmentActivity a = (FragmentActivity) test.startHome();
		// Position 13 of the list home is the Members area.
		tap(list(a), 13);
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return isShown(a, R.id.auth_internal);
			}
		});
		return a;
	}

	/**
	 * Fills in the username demo and the given password, then taps OK. The answer comes back
	 * through the server, so callers poll afterwards.
	 */
	static void login(final FragmentActivity a, String password) {
		((EditText) a.findViewById(R.id.username)).setText("demo");
		((EditText) a.findViewById(R.id.password)).setText(password);
		a.findViewById(R.id.ok).performClick();
	}

	@Test
	public void loginRefusesWrongPasswordOpensPageAndLogsOut() throws Exception {
		final FragmentActivity a = openMembersArea(this);
		final String id = AppsBuilderApplication.getAppsBuilderId(a);
		login(a, "wrong");
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				// The login request being recorded is not enough. The wrong password counts as
				// handled once the loader view hides, and after that the form must still be there.
				return server.lastRequest("/auth/login") != null && !isShown(a, R.id.frameLoader);
			}
		});
		assertTrue(isShown(a, R.id.password));
		assertFalse(server.isLoggedIn(id));

		login(a, "secret");
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				// The right password hides the auth view. The page then opens as a web view, and
				// the options menu gains logout and profile items.
				return !isShown(a, R.id.authView);
			}
		});
		assertTrue(server.isLoggedIn(id));
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppsBuilderFragmentWebView);
		assertNotNull(shadowOf(a).getOptionsMenu().findItem(AppsBuilderApplication.MENU_LOGOUT));
		assertNotNull(shadowOf(a).getOptionsMenu().findItem(AppsBuilderApplication.MENU_PROFILE));

		// Logging out must end the session on the server and finish the activity.
		shadowOf(a).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return !server.isLoggedIn(id) && a.isFinishing();
			}
		});
	}

	@Test
	public void facebookButtonSignsInWithTheSignInService() throws Exception {
		final FragmentActivity a = openMembersArea(this);
		// Session.setNextOpenResult is given the token that the server should then receive once
		// the button is tapped.
		Session.setNextOpenResult("fb-token");
		a.findViewById(R.id.authFacebookButton).performClick();
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return server.getFacebookTokens().contains("fb-token") && !isShown(a, R.id.authView);
			}
		});
		// no session made active, as after a restart: the logout still ends
		Session.setActiveSession(null);
		shadowOf(a).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return a.isFinishing();
			}
		});
	}

	@Test
	public void bannersAndAdvertisingOnTheHome() throws Exception {
		// The home is built directly from startApp's intent, so its controller is kept for the
		// pause, stop and destroy steps below.
		ActivityController<AppsBuilderFragmentActivityCategory> home = Robolectric.buildActivity(AppsBuilderFragmentActivityCategory.class, startApp()).setup();
		final FragmentActivity a = home.get();
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				// Waits until the banner shows and its image has a background.
				return isShown(a, R.id.banner) && a.findViewById(R.id.bannerImage).getBackground() != null;
			}
		});
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.banner_indicator)).getChildCount());
		// The bottom advertising container's first child must be an AdView.
		assertTrue(((ViewGroup) a.findViewById(R.id.adv_bottom_container)).getChildAt(0) instanceof AdView);

		// the timer that turns the banners' pages ends with the home
		final int timers = threads("Timer-");
		// java.util.Timer names its thread Timer-N, so a drop in the count of such threads after
		// the home is destroyed shows that its timer thread ended.
		home.pause().stop().destroy();
		loopUntil(new Condition() {
			@Override
			public boolean holds() {
				return threads("Timer-") < timers;
			}
		});
	}
}
