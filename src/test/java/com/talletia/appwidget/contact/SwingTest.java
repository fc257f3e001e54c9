/*
 * Robolectric tests of the widget's animations and of its removal. A vertical drag on the grid
 * swaps the one animation all items share. The home-screen swing runs its stages and can start
 * again. A widget removed from its host calls its delete listener and then ignores settings
 * changes, new contacts and delete broadcasts. setUp builds widget 1 as favourites with two
 * contacts and keeps its grid for the touch helpers.
 */
package com.talletia.appwidget.contact;

import static com.talletia.appwidget.contact.HomeScreen.addContact;
import static com.talletia.appwidget.contact.HomeScreen.configure;
import static com.talletia.appwidget.contact.HomeScreen.host;
import static com.talletia.appwidget.contact.HomeScreen.settle;
import static com.talletia.appwidget.contact.HomeScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The swings, and the widget's removal from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SwingTest {
    /**
     * Rebuilt in setUp for each test.
     */
    private TypeBContactsWidget widget;
    private ViewGroup grid;

    @Before
    public void setUp() {
        HomeScreen.startPhone();
        configure(1, R.id.widget_type_favorite, addContact("Ann", 1), addContact("Bob", 1));
        widget = host(1);
        grid = (ViewGroup) widget.findViewById(R.id.typeb_contacts_grid);
    }

    /**
     * One down and one up event at the same x, 50 ms apart with no move between; a negative dy
     * drags upward.
     */
    private void drag(float dy) {
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
    }

    /** Each grid item's animation; all of them swing through the same one. */
    private Animation swing() {
        // Items are compared by identity, so each child must hold the very same Animation object.
        Animation swing = grid.getChildAt(0).getAnimation();
        for (int i = 1; i < grid.getChildCount(); i++) {
            assertSame(swing, grid.getChildAt(i).getAnimation());
        }
        return swing;
    }

    @Test
    public void verticalDragSwingsEveryItemThroughItsThreeSteps() {
        // The first layout of the filled grid swung it to its last step, m (400 ms).
        Animation settled = swing();
        assertEquals(400, settled.getDuration());

        drag(10);
        // A 10-pixel downward drag is too small to start a new step: the animation is unchanged.
        assertSame(settled, swing());

        // A 30-pixel upward drag starts a 250 ms step; the settle then carries it to the ended 400
        // ms step.
        drag(-30);
        Animation l = swing();
        assertEquals(250, l.getDuration());
        settle();
        assertEquals(400, swing().getDuration());
        assertTrue(swing().hasEnded());
    }

    @Test
    public void homeScreenSwingPlaysItsThreeStagesAndCanSwingAgain() {
        // Keeps the first stage's animation, then lets the stages run until the third-stage flag
        // is set.
        widget.startSrollAnimation();
        Animation first = widget.getAnimation();
        settle();
        assertTrue(widget.mIsRoateAni3Animating);

        // A device's drawing calls View.onAnimationEnd() once a stage is over; Robolectric's doesn't.
        widget.onAnimationEnd();
        widget.startSrollAnimation();
        // After the end callback, a new swing reuses the same Animation object.
        assertSame(first, widget.getAnimation());
    }

    @Test
    public void removedWidgetCallsItsDeleteListenerAndStopsListening() {
        // A one-element array lets the lambda set a flag the test can read.
        boolean[] deleted = { false };
        widget.setOnDeleteListerner(() -> deleted[0] = true);
        Uri cid = addContact("Cid", 1);
        settle();
        List<String> before = shown(widget);
        // The widget's grandparent is the host view; removing it from its parent detaches the
        // widget.
        View hostView = (View) widget.getParent().getParent();

        ((ViewGroup) hostView.getParent()).removeView(hostView);
        // The listener has already run when removeView returns.
        assertTrue(deleted[0]);

        ((ContactWidgetApplication) RuntimeEnvironment.getApplication()).getProvider()
                .addItemToWidget(1, (int) ContentUris.parseId(cid));
        addContact("Dan", 1);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("contactwidget.intent.action.ACTION_DELETE_CONTACT")
                        .putExtra("widgetid", 1).putExtra("contactid", 1));
        settle();
        // A stored contact, a new contact and a delete broadcast all leave the list captured
        // before removal unchanged.
        assertEquals(before, shown(widget));
    }
}
