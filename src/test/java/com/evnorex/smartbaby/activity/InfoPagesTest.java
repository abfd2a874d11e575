/*
 * Walks the about page's rows and the publish screens. Each page a row opens is built from the
 * intent its click started. The page is then closed with its title bar's left button and checked
 * to be finishing. The about page is reached the way the app reaches it, through the ProgressBar
 * activity, which starts it only after its own setup.
 */
package com.evnorex.smartbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evnorex.smartbaby.R;
import com.evnorex.smartbaby.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoPagesTest extends ServerTestCase {

	/** Opens what a tap on the row starts, checks its title and goes back with the title bar's left button. */
	private static Activity open(Activity from, int row, Class<? extends Activity> page, int title) {
		from.findViewById(row).performClick();
		// getNextStartedActivity also removes the intent from the queue, so each open() sees only
		// the intent its own click started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(page.getName(), intent.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(page, intent).setup().get();
		pressTitleLeft(opened, title);
		assertTrue(opened.isFinishing());
		return opened;
	}

	private static String text(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textView2)).getText().toString();
	}

	@Test
	public void theAboutPageOpensEachInformationPage() throws Exception {
		Activity loading = Robolectric.buildActivity(ProgressBar.class).setup().get();
		// The loading screen starts the about page later, so the intent is polled with peek, which
		// leaves it queued for the get on the next line.
		await(() -> shadowOf(loading).peekNextStartedActivity() != null);
		Intent toAbout = shadowOf(loading).getNextStartedActivity();
		Activity about = Robolectric.buildActivity(AboutContent.class, toAbout).setup().get();

		// Three rows start the same Introduction class; the start or the length of the text shown
		// tells which content each row's intent chose.
		assertTrue(text(open(about, R.id.about_content_next, Introduction.class, R.id.help_navigateview_content))
				.startsWith("欢迎"));
		assertTrue(text(open(about, R.id.about_use_doc, Introduction.class, R.id.help_navigateview_content))
				.length() > 0);
		assertTrue(text(open(about, R.id.about_protocol, Introduction.class, R.id.help_navigateview_content))
				.startsWith("本产品"));
		open(about, R.id.help_content, HelpContent.class, R.id.help_navigateview_content);
		open(about, R.id.company_introduction, CompanyIntroduction.class, R.id.help_navigateview_content);
	}

	@Test
	public void thePublishPagesOpenWhenStartedByIntent() {
		// Each publish screen is built with no intent extras and must still open and close through
		// its title bar.
		for (Class<? extends Activity> page : new Class[] { PublishEssay.class, PublishFriend.class,
				PublishPapaw.class, PublishSquare.class }) {
			Activity opened = Robolectric.buildActivity(page).setup().get();
			pressTitleLeft(opened, R.id.help_navigateview_content);
			assertTrue(opened.isFinishing());
		}
	}
}
