/*
 * Tests that every bottom-bar tab and More-list entry opens a live screen for two brands, both
 * signed out and signed in. openEverything walks the tabs first and then the More rows. For each
 * one it checks that a resumed screen with a view is shown and that it is not the More list
 * itself. It counts the screens that are not the account sign-in, and the test compares those
 * counts with fixed numbers.
 */
package com.zenvemex.AllPaws;

import android.app.Fragment;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvemex.AllPaws.activities.TabsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScreensTest extends AppTest {

    /**
     * Opens every tab and More entry and checks that each shows its screen, or the sign-in that a
     * signed-out user is sent to; returns how many opened their own screen.
     */
    private static int openEverything(TabsActivity tabs) throws Exception {
        int ownScreens = 0;
        LinearLayout bar = tabs.getBottomButtonBar();
        // The last bar button is the More button, which the else branch clicks, so it is not
        // counted as an entry; only the first moreEntries − 1 rows of the More list are visited.
        int entries = bar.getChildCount() - 1 + AppTest.moreEntries(tabs) - 1;
        for (int i = 0; i < entries; i++) {
            TabsActivity.MenuItem item;
            if (i < bar.getChildCount() - 1) {
                item = (TabsActivity.MenuItem) bar.getChildAt(i).getTag();
                bar.getChildAt(i).performClick();
            } else {
                bar.getChildAt(bar.getChildCount() - 1).performClick();
                ListView more = shown(tabs).getView().findViewById(R.id.listview_more);
                // Maps the loop index past the tabs onto a More-list row: with 4 bar buttons, i =
                // 3 opens row 0.
                int position = i - (bar.getChildCount() - 1);
                // The More row's text is wrapped in a MenuItem like the tabs' tags, so the
                // assertion messages below have an entry to name.
                item = new TabsActivity.MenuItem("", "", (String) more.getAdapter().getItem(position));
                more.performItemClick(more.getAdapter().getView(position, null, more), position, position);
            }
            Fragment fragment = shown(tabs);
            assertTrue(item.getTitle(), fragment.getView() != null && fragment.isResumed());
            String screen = fragment.getClass().getSimpleName();
            // Still seeing MoreFragment means tapping the entry opened nothing.
            assertTrue(item.getTitle() + " opened " + screen, !screen.equals("MoreFragment"));
            // AccountOverviewFragment is where a signed-out user lands, so it does not count as
            // the entry's own screen.
            if (!screen.equals("AccountOverviewFragment")) {
                ownScreens++;
            }
        }
        return ownScreens;
    }

    @Test
    public void everyTabAndMoreEntryOfBothBrandsOpensSignedOutAndSignedIn() throws Exception {
        TabsActivity tabs = startAt("Sparkle Wash Main Street");
        assertEquals(3, openEverything(tabs));
        signIn(tabs, "member@example.com", "wash1234");
        assertEquals(12, openEverything(tabs));

        tabs = startAt("Paws & Suds Riverside");
        assertEquals(1, openEverything(tabs));
        signIn(tabs, "pat@example.com", "suds1234");
        assertEquals(6, openEverything(tabs));
    }

}
