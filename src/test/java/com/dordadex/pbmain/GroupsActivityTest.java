/*
 * Drives the group picker under Robolectric against ContactsProviderStub, which is filled before
 * the activity is built so the picker finds the groups during setup. The test expects one category
 * per account and group ticks ignored while the all-groups entry is on. Once that entry is off, it
 * expects a single saved selection that a fresh GroupLoader reads back and that the main screen
 * names in its groups summary.
 */
package com.dordadex.pbmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class GroupsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void selectedGroupsAreSavedAndNamedOnTheMainScreen() {
        ContactsProviderStub.install(app);
        // Work and Family share one account, so three groups give two account categories, at
        // positions 1 and 2, with one other entry at position 0.
        ContactsProviderStub.addGroup("Work", "anna@example.com", "com.example");
        ContactsProviderStub.addGroup("Club", "bob@example.com", "com.example");
        ContactsProviderStub.addGroup("Family", "anna@example.com", "com.example");
        GroupsActivity activity = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        assertEquals(3, screen.getPreferenceCount());
        PreferenceCategory anna = (PreferenceCategory) screen.getPreference(1);
        assertEquals("anna@example.com", anna.getTitle());
        assertEquals("bob@example.com", screen.getPreference(2).getTitle());
        CheckBoxPreference work = (CheckBoxPreference) anna.getPreference(1);
        assertEquals("Work", work.getTitle());
        // disabled while all groups are served
        work.performClick(screen);
        assertFalse(work.isChecked());

        // The all-groups entry starts on, so this click turns it off, and only then does the Work
        // tick hold.
        screen.findPreference("all_groups").performClick(screen);
        work.performClick(screen);
        // Built on the application rather than taken from the activity, so it sees only what the
        // clicks saved.
        GroupLoader loader = new GroupLoader(app);
        assertFalse(loader.isAllGroups());
        assertEquals(1, loader.loadGroupIds().size());
        assertEquals("- Work, anna@example.com",
                MainActivityTest.summary(MainActivityTest.start(), "groups"));
    }
}
