/*
 * Walks a first launch under Robolectric. WelcomeActivity is built, the test waits for its
 * experience button to enable and clicks it, and the intent that click started builds a
 * TabMainActivity whose notes list must show one row. The same test then builds WelcomeActivity a
 * second time, so whatever the first pass stored decides that it forwards and finishes. find and
 * print both walk the decor view's tree depth first and consider only views that report themselves
 * shown.
 */
package com.quararex.inote.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.quararex.inote.lenovo.AppTestHelper.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.lenovo.activity.TabMainActivity;
import com.quararex.inote.lenovo.activity.WelcomeActivity;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: the launcher's welcome pages, "experience", then the main tab screen with the
 * default note in the notes tab. Run alone (see README) it prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserGoesFromWelcomeToMainTabsWithTheDefaultNote() throws Exception {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Button experience = welcome.get().findViewById(R.id.btnexp);
        // The click is only taken once the button reports enabled; await polls the condition until
        // then.
        await(experience::isEnabled);
        print("Welcome", welcome.get());

        experience.performClick();
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());
        // After the click, exactly one note is counted for "-1": the default note the notes tab
        // shows next.
        assertEquals(1, MaiKuStorageV2.getNoteTotalCountWithDelete("-1"));

        TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class, next).setup().get();
        ViewGroup tabs = main.findViewById(R.id.tab_items);
        // The tab strip holds six child views.
        assertEquals(6, tabs.getChildCount());
        // The list may fill after setup, so the poll checks both that a shown ListView exists and
        // that it holds a single row; find runs twice because the first call only proves a list is
        // there.
        await(() -> find(main.getWindow().getDecorView(), ListView.class) != null
                && find(main.getWindow().getDecorView(), ListView.class).getCount() == 1);
        print("Main", main);
        assertTrue(TabMainActivity.isRuning);

        // A returning user goes straight to the main screen.
        ActivityController<WelcomeActivity> again = Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertNotNull(shadowOf(again.get()).getNextStartedActivity());
        assertTrue(again.get().isFinishing());
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type that is shown. A group
     * is always descended into, even if it is hidden or is itself a match that is not shown, and
     * null comes back when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the shown views: texts, images and list rows, indented by depth. */
    static void print(String title, Activity activity) {
        StringBuilder out = new StringBuilder("== " + title + " (" + activity.getClass().getSimpleName() + ")\n");
        print(activity.getWindow().getDecorView(), "", out);
        System.out.print(out);
    }

    private static void print(View view, String indent, StringBuilder out) {
        // isShown also checks the ancestors, so returning here skips a hidden view's whole subtree
        // at once.
        if (!view.isShown()) {
            return;
        }
        // Button is a TextView, so the bracket form is chosen inside this branch. A view with
        // empty text prints nothing itself, but its children are still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view instanceof Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append(indent).append("(image)\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Only a ListView's children gain the "  - " prefix, added to the current indent;
                // other groups pass their indent on unchanged. Example: a list at indent "" prints
                // its rows' texts at "  - ".
                print(((ViewGroup) view).getChildAt(i), view instanceof ListView ? indent + "  - " : indent, out);
            }
        }
    }
}
