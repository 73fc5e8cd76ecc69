/*
 * Robolectric tests of the Help and Info screens. Each screen is reached the way a user reaches
 * it: open() picks the item in the main screen's options menu, checks that the started intent
 * names the expected screen class, and then builds that screen from the same intent. The tests
 * then check the screen's content and the Help screen's dismiss button.
 */
package com.bratevo.peacesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HelpAndInfoTest {
	/** Picks the menu item on the main screen and opens the screen that it starts. */
	private static <T extends Activity> T open(int menuId, Class<T> screen) {
		// setup() alone is enough here because the menu does not depend on the camera having
		// opened.
		ActivityPeaceSnap main = Robolectric.buildActivity(ActivityPeaceSnap.class).setup().get();
		assertTrue(Host.select(main, menuId));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void helpShowsItsTextAndItsButtonClosesIt() throws Exception {
		ActivityHelp help = open(R.id.menu_help, ActivityHelp.class);

		TextView text = help.findViewById(R.id.help_text);
		// Compared with res/raw/help.txt read from the working directory and decoded as UTF-8.
		assertEquals(new String(Files.readAllBytes(Paths.get("res/raw/help.txt")), StandardCharsets.UTF_8), text.getText().toString());
		help.findViewById(R.id.help_dismiss_btn).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void infoListsBothLicencesWithTheirTexts() {
		ActivityAbout about = open(R.id.menu_info, ActivityAbout.class);

		ExpandableListAdapter licences = about.getExpandableListView().getExpandableListAdapter();
		assertEquals(2, licences.getGroupCount());
		// Group titles are trimmed so surrounding whitespace doesn't matter. The first child of
		// each group holds that licence's text, checked by a phrase.
		assertEquals("OpenCV License", licences.getGroup(0).toString().trim());
		assertTrue(licences.getChild(0, 0).toString().contains("Redistribution and use in source and binary forms"));
		assertEquals("Android Source Code License", licences.getGroup(1).toString().trim());
		assertTrue(licences.getChild(1, 0).toString().contains("Apache License"));
	}
}
