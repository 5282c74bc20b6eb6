/*
 * STAND-IN (stubs/logger): the phone that hosts the app under Robolectric, for the start command and
 * the tests. It is not part of the app. It creates the app's services (ServiceHost), switches on the
 * simulated logger, starts the launcher MainActivity and then plays the system's part: it delivers
 * startService calls, starts the activities the app asks for, hands results back to the caller when
 * one finishes, and lets the main looper's clock run.
 */
package app.cytelin.com.bluedanble.simulated;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cytelin.com.bluedanble.MainActivity;

import org.joda.time.DateTimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    private final ServiceHost serviceHost;
    private final SimulatedLogger logger = new SimulatedLogger();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

    public Phone() {
        // Frames run only as the clock passes, as on a phone: the device list's status text blinks
        // for ever, which an unpaused choreographer would run without end.
        ShadowChoreographer.setPaused(true);
        // A phone's screen of today (Robolectric's default is a small 320x470dp one).
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        // The app reads the time through joda's DateTime.now(): the phone's clock goes on with the
        // main looper's clock, from the wall-clock time of the start.
        final long startMillis = System.currentTimeMillis() - SystemClock.uptimeMillis();
        DateTimeUtils.setCurrentMillisProvider(new DateTimeUtils.MillisProvider() {
            @Override
            public long getMillis() {
                return startMillis + SystemClock.uptimeMillis();
            }
        });
        serviceHost = new ServiceHost((Application) RuntimeEnvironment.getApplication());
        logger.switchOn();
    }

    /** Starts the launcher, as a tap on the app's icon does. */
    public Phone start() {
        return start(MainActivity.class, new Intent());
    }

    public Phone start(Class<? extends Activity> activityClass, Intent intent) {
        activities.push(Robolectric.buildActivity(activityClass, intent).setup());
        serviceHost.deliverStartedServices();
        return this;
    }

    /** Lets the given time pass in steps, doing the system's work after each step. */
    public Phone run(long millis) {
        // startService calls and activity starts are handled only after each 100 ms step, not
        // right away as on Android, and a run shorter than 100 ms still idles one whole step.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            serviceHost.deliverStartedServices();
            followActivities();
        }
        return this;
    }

    private void followActivities() {
        Activity front = front();
        // Intents without a component (e.g. a chooser) go outside the app: they stay as the
        // front activity's next started activity.
        Intent next = shadowOf(front).peekNextStartedActivity();
        // Only intents that name a component are followed: an implicit intent is never resolved
        // here, not even to one of the app's own activities, as Android would resolve it.
        if (next != null && next.getComponent() != null) {
            shadowOf(front).getNextStartedActivity();
            activities.peek().pause().stop();
            start(classOf(next), next);
        } else if (front.isFinishing() && activities.size() > 1) {
            ShadowActivity shadow = shadowOf(front);
            activities.pop().pause().stop().destroy();
            ActivityController<? extends Activity> back = activities.peek();
            back.restart();
            shadowOf(back.get()).receiveResult(front.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            back.resume().visible();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger on item position of the list with the given id: a tap, or a long press when hold. */
    public Phone touchItem(int listId, int position, boolean hold) {
        RecyclerView list = (RecyclerView) front().findViewById(listId);
        View item = list.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        run(hold ? 1000 : 100);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return run(100);
    }

    /** The Back key on the activity in front. */
    public Phone pressBack() {
        // onBackPressed is called directly, so an activity's dispatchKeyEvent or onKeyDown for the
        // Back key is never reached, unlike a real key press on Android.
        front().onBackPressed();
        return run(1000);
    }

    /**
     * Ends the activities and the services, as a test does at its end: the app's buses are static,
     * so whatever stayed registered would reach into the next test of the same run.
     */
    public void shutDown() {
        activities.pop().pause().stop().destroy();
        while (!activities.isEmpty()) {
            activities.pop().destroy();
        }
        serviceHost.destroyServices();
    }

    public Activity front() {
        return activities.peek().get();
    }

    public SimulatedLogger getLogger() {
        return logger;
    }

    /** The screen in front: its activity's name and the texts that a person sees on it. */
    public String screen() {
        StringBuilder text = new StringBuilder(front().getClass().getSimpleName()).append('\n');
        appendTexts(front().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void appendTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
