// Stand-in for the phone's activity manager under Robolectric, which records the activities an app
// starts but runs none: this keeps the app's back stack, starts what the app asks for (resolved from
// the manifest), hands results back to the caller (for FORWARD_RESULT, to the caller's caller), clears
// the stack for CLEAR_TOP/CLEAR_TASK, and lets the main looper run while time passes. Intents no
// activity of the app answers (a browser) are kept in getOutsideIntents().
package com.evvovio.piper.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    /** Real time between steps while waiting, and the most looper time one step lets pass. */
    private static final long STEP_MS = 10;
    private static final long MAX_STEP_MS = 250;

    private final List<Screen> stack = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private long lastStep;

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final Intent request;
        int requestCode;
        boolean started;
        boolean resumed;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent request, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** The intent a home screen sends when the app's icon is tapped. */
    public static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts the activity the intent names or resolves to, as another app would, and lets it settle. */
    public Activity launch(Intent intent) {
        start(intent, null, -1);
        follow();
        return top();
    }

    /** The activity on top of the back stack, or null once the app has closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** What is on screen, top first: the top activity's shown dialogs, then its window. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && owner == top()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** The top activity's name and the texts on screen. */
    public String describe() {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) {
            texts.addAll(texts(root));
        }
        return (top() == null ? "(closed)" : top().getClass().getName()) + " " + texts;
    }

    /** The shown view (dialogs first, then the top activity) whose text is this, or null. */
    public TextView find(String text) {
        for (View root : windows()) {
            TextView found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown text (the clickable view that holds it); false if it is not on screen. */
    public boolean tap(String text) {
        View view = find(text);
        if (view == null) {
            return false;
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            // A row of a list (settings headers, preferences) is tapped as the list's item.
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                follow();
                return true;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        follow();
        return true;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Activity intents for other apps, in the order the app sent them. */
    public List<Intent> getOutsideIntents() {
        return Collections.unmodifiableList(outside);
    }

    /** Lets the main looper run for this long, following the app's starts. */
    public void idle(long millis) {
        follow();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Lets this much looper time pass at once, as for a phone left alone, then runs what is due. */
    public void skip(long millis) {
        ShadowLooper.shadowMainLooper().idleFor(millis, TimeUnit.MILLISECONDS);
        follow();
    }

    /** Lets the main looper run until the condition holds or the timeout passes; returns the condition. */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        follow();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** The back key. */
    public void back() {
        Activity top = top();
        if (top != null) {
            // On a phone the back key goes to the focused window, so a shown dialog takes it
            // first; here the top activity's onBackPressed is called even while a dialog is shown.
            top.onBackPressed();
            follow();
        }
    }

    /** The user comes back from a system screen the app opened over its top activity (a settings page, a permission dialog). */
    public void returnToApp() {
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && top.resumed) {
            top.controller.pause().resume().topActivityResumed(true);
            follow();
        }
    }

    /** Ends every activity, top first. */
    public void close() {
        while (!stack.isEmpty()) {
            remove(stack.get(stack.size() - 1), false);
        }
        ShadowLooper.idleMainLooper();
    }

    private void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Looper time keeps pace with real time (up to a limit per step), whatever a step costs.
        long now = System.currentTimeMillis();
        ShadowLooper.shadowMainLooper().idleFor(Math.max(STEP_MS, Math.min(now - lastStep, MAX_STEP_MS)), TimeUnit.MILLISECONDS);
        lastStep = now;
        follow();
        // The screen draws what changed, as each frame does; drawing runs the views' scrollers (a drawer sliding).
        for (View root : windows()) {
            if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Runs what the app asked for since the last call: starts, then finishes. */
    private void follow() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (boolean changed = true; changed; ) {
            ShadowLooper.idleMainLooper();
            // Starts first (the latest is listed first), then the topmost finished activity, one at a time.
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = app.getNextStartedActivityForResult()) != null; ) {
                started.add(0, next);
            }
            app.clearNextStartedActivities();
            changed = !started.isEmpty();
            for (ShadowActivity.IntentForResult request : started) {
                start(request.intent, stack.isEmpty() ? null : stack.get(stack.size() - 1), request.requestCode);
            }
            for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
                if (stack.get(i).activity().isFinishing()) {
                    remove(stack.get(i), true);
                    changed = true;
                }
            }
        }
    }

    private void start(Intent intent, Screen caller, int requestCode) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // Real Android throws ActivityNotFoundException when no activity answers an implicit
        // intent; here such an intent, like one naming another app, is only kept in outside and
        // the app gets no error.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                remove(stack.get(stack.size() - 1), false);
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // With FLAG_ACTIVITY_SINGLE_TOP also set, Android hands the intent to the activity it
            // finds through onNewIntent; here that flag is ignored, so the found activity is
            // always destroyed and a new one built.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass().getName().equals(component.getClassName())) {
                    while (stack.size() > i) {
                        remove(stack.get(stack.size() - 1), false);
                    }
                    break;
                }
            }
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the manifest names a missing activity " + component, e);
        }
        // A new instance is built for every start: the manifest's launchMode (singleTop,
        // singleTask, singleInstance) and FLAG_ACTIVITY_SINGLE_TOP are not applied as Android
        // applies them, and FLAG_ACTIVITY_NEW_TASK opens no separate task.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent).setComponent(component));
        caller = caller == null || stack.contains(caller) ? caller : null;
        Screen screen;
        // Android fails a start that sets FLAG_ACTIVITY_FORWARD_RESULT while also asking for a
        // result; here the new request code is dropped without error and the forwarded one is
        // used.
        if (caller != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            // The new screen answers its caller's caller in its stead.
            screen = new Screen(controller, caller.caller, caller.request, caller.requestCode);
            caller.requestCode = -1;
        } else {
            screen = new Screen(controller, caller, intent, requestCode);
        }
        stack.add(screen);
        // As the framework does: an activity that finishes in onCreate is neither started nor resumed.
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            screen.started = screen.resumed = true;
        }
        if (below != null && below.started) {
            below.controller.stop();
            below.started = false;
        }
    }

    /**
     * Ends the screen; when it was on top, the one below gets its result and, if uncovered (not
     * when a clearing start or the process's end takes it), comes back.
     */
    private void remove(Screen screen, boolean uncover) {
        boolean wasTop = uncover && top() == screen.activity();
        stack.remove(screen);
        if (screen.resumed) {
            screen.controller.pause();
        }
        Screen back = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
        if (back != null && !back.started) {
            back.controller.restart();
            back.started = true;
        }
        Screen caller = screen.caller;
        if (caller != null && screen.requestCode >= 0 && stack.contains(caller)) {
            ShadowActivity result = shadowOf(screen.activity());
            shadowOf(caller.activity()).receiveResult(screen.request, result.getResultCode(), result.getResultIntent());
        }
        if (back != null && !back.resumed) {
            back.controller.resume().topActivityResumed(true);
            back.resumed = true;
        }
        if (screen.started) {
            screen.controller.stop();
        }
        screen.controller.destroy();
    }
}
