/*
 * Drives the app as an interactive text session inside a single Robolectric test. It resolves and
 * launches the launcher activity, then reads commands line by line from standard input. Each
 * command is applied to the top screen or its open dialog; then Host settles pending work, started
 * or finished activities are followed, and the screen is printed. A deque of activity controllers
 * stands for the back stack, with its head as the current screen. asking holds a pending
 * write-settings or permission request until allow or deny answers it. main runs this test through
 * JUnitCore so the session starts as a plain program.
 */
package com.jaldevio.airport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Starts the app's launcher activity as the phone would, prints the screen, then takes typed
 * commands from standard input and prints the screen after each (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The head is the visible screen; pushing and popping keep the lifecycle calls in back-stack
     * order.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<Dialog> dialogs = new ArrayList<>();
    /**
     * Describes the newest started intent and is printed after every command until another start
     * replaces it; empty means nothing was started yet.
     */
    private String lastStarted = "";
    /**
     * The pending system request, or null; set in follow and cleared by allow or deny.
     */
    private Intent asking;

    public static void main(String[] args) {
        // Request.method runs only run, and the class annotation puts it under the Robolectric
        // runner.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        // Exits with 0 only when the session ended without a failure, so a script can check the
        // result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.setUp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first resolved activity is used; if none resolves, get(0) throws and the session
        // fails.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Copies the launcher intent with an explicit component, because launch reads the class
        // name from the component.
        launch(new Intent(launcher).setClassName(launcher.getPackage(), found.get(0).activityInfo.name));
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until the end of input; quit stops earlier.
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            // Splitting a blank line gives one empty word, so blank lines and lines starting with
            // # are skipped without being echoed.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("quit")) {
                break;
            }
            // A runtime error from a command is printed and the session goes on, and the settle,
            // follow and print steps still run.
            try {
                command(words);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            // Pending work runs first, so that activities the command started or finished are
            // visible to follow; print then shows the resulting top screen.
            Host.idle();
            follow();
            print();
        }
    }

    private Activity top() {
        // Throws on an empty stack. launch runs before any command, and follow never pops the last
        // controller, so the stack is never empty here.
        return stack.peek().get();
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        // Only intents that name a component reach here; a class that is not an Activity fails
        // asSubclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) {
            // The previous top is paused and stopped but kept on the stack, so going back can
            // restart it.
            stack.peek().pause().stop();
        }
        // setup takes the new activity through create, start and resume before it becomes the top.
        stack.push(Robolectric.buildActivity(type, intent).setup());
        Host.idle();
    }

    /** Opens the app's own screens that were started, and closes the finished ones. */
    private void follow() throws ClassNotFoundException {
        // Drains every activity start queued since the last call. A write-settings or permission
        // request is parked in asking, and an intent with a component is pushed as a screen. Other
        // intents, such as ones without a component, are only recorded in lastStarted. If one
        // command starts two intents, lastStarted ends as the second.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            lastStarted = intent.toString() + (intent.hasExtra(Intent.EXTRA_TEXT) ? " text=\"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "");
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())
                    || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                asking = intent;
            } else if (intent.getComponent() != null) {
                launch(intent);
            }
        }
        // The bottom screen is never popped even when it is finishing, so top always has a screen.
        // Each finished top is destroyed, and the screen below it is restarted, started and
        // resumed, in that order.
        while (stack.size() > 1 && top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().start().resume();
            Host.idle();
        }
    }

    private int id(String name) {
        // The word home maps to the framework's home id, used for the action bar's up button.
        if (name.equals("home")) {
            return android.R.id.home;
        }
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        // Looks up the name among the app's ids first, then among the framework's ids. If both
        // return 0, the callers find no view or item and report the name as unknown.
        return id != 0 ? id : top().getResources().getIdentifier(name, "id", "android");
    }

    /** The top screen's open dialog, or null. */
    private Dialog dialog() {
        // Only the latest dialog is examined; an older dialog still open beneath it is not found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        android.content.Context context = dialog.getContext();
        // Unwraps context wrappers such as themed contexts until an Activity or a non-wrapper is
        // reached, so the dialog can be matched to the screen that created it.
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        // A dialog belonging to a screen lower on the stack does not count as open on the current
        // screen.
        return context == top() ? dialog : null;
    }

    private void command(String[] words) {
        Dialog dialog = dialog();
        switch (words[0]) {
            case "click": {
                // While a dialog is open, clicks search only the dialog's window.
                View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
                View view = root.findViewById(id(words[1]));
                if (view == null) {
                    throw new IllegalArgumentException("no view " + words[1]);
                }
                view.performClick();
                break;
            }
            case "menu": {
                Toolbar toolbar = (Toolbar) top().findViewById(R.id.toolbar);
                Menu menu = toolbar != null ? toolbar.getMenu() : null;
                int id = id(words[1]);
                // Items found in the toolbar menu are run through that menu. home is not in it, so
                // it is sent to the activity as a menu item click instead.
                if (menu != null && menu.findItem(id) != null) {
                    menu.performIdentifierAction(id, 0);
                } else if (id == android.R.id.home) {
                    shadowOf(top()).clickMenuItem(id);
                } else {
                    throw new IllegalArgumentException("no menu item " + words[1]);
                }
                break;
            }
            case "row":
                ((RecyclerView) top().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(Integer.parseInt(words[1])).itemView.performClick();
                break;
            case "context": {
                RecyclerView list = (RecyclerView) top().findViewById(R.id.recycler);
                View row = list.findViewHolderForAdapterPosition(Integer.parseInt(words[1])).itemView;
                // The context menu is built from the row's own listener rather than shown. With
                // only a row number, the command lists the items; with a second number, it selects
                // that item on the top screen.
                com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(top());
                row.createContextMenu(menu);
                System.out.println("  context menu: " + menu.getHeaderTitle());
                if (words.length < 3) {
                    for (int n = 0; n < menu.size(); n++) {
                        System.out.println("  item " + n + ": " + menu.getItem(n).getTitle());
                    }
                    break;
                }
                MenuItem item = menu.getItem(Integer.parseInt(words[2]));
                top().onContextItemSelected(item);
                break;
            }
            case "button": {
                // Any word other than positive or negative selects the neutral button.
                int which = words[1].equals("positive") ? Dialog.BUTTON_POSITIVE
                        : words[1].equals("negative") ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_NEUTRAL;
                // Works with both support and framework alert dialogs; with no dialog open, the
                // call fails and is printed as an error.
                Button button = dialog instanceof android.support.v7.app.AlertDialog
                        ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                        : ((android.app.AlertDialog) dialog).getButton(which);
                button.performClick();
                break;
            }
            case "allow":
            case "deny": {
                boolean allow = words[0].equals("allow");
                // asking is cleared before it is checked, so each request is answered at most
                // once.
                Intent request = asking;
                asking = null;
                if (request == null) {
                    throw new IllegalStateException("the phone asks nothing");
                }
                if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(request.getAction())) {
                    // For write settings, Host records the choice and the top screen receives an
                    // OK or cancelled result for the request intent.
                    Host.allowWriteSettings(allow);
                    shadowOf(top()).receiveResult(request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                } else {
                    ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
                    int[] results = new int[asked.requestedPermissions.length];
                    // Every permission in the last request gets the same answer. Granted
                    // permissions are also granted on the application, so later permission checks
                    // pass.
                    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if (allow) {
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                    }
                    top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                }
                break;
            }
            case "seek":
                // seek passes the screen's seekbar and the parsed number to Host.drag.
                Host.drag((SeekBar) top().findViewById(R.id.seekbar), Integer.parseInt(words[1]));
                break;
            case "wait":
                // wait passes its number, parsed as a long, to Host.idleFor.
                Host.idleFor(Long.parseLong(words[1]));
                break;
            case "back":
                // back cancels an open dialog first, as the phone's back key would, and otherwise
                // goes to the screen.
                if (dialog != null) {
                    dialog.cancel();
                } else {
                    top().onBackPressed();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void print() {
        Activity activity = top();
        // The support action bar's title is preferred; the activity title is used for other
        // activities or when there is no bar.
        android.support.v7.app.ActionBar bar = activity instanceof android.support.v7.app.AppCompatActivity
                ? ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar() : null;
        System.out.println("== " + (bar != null ? bar.getTitle() : activity.getTitle()) + " (" + activity.getClass().getSimpleName() + ")");
        StringBuilder out = new StringBuilder();
        // Starts from the content view with a two-space indent; the dialog's views below get four
        // spaces.
        dump(activity.findViewById(android.R.id.content), out, "  ");
        System.out.print(out);
        Dialog dialog = dialog();
        if (dialog != null) {
            StringBuilder d = new StringBuilder();
            dump(dialog.getWindow().getDecorView(), d, "    ");
            System.out.print("  dialog:\n" + d);
        }
        // The latest toast keeps being printed on later screens until another toast replaces it.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        String sounds = "";
        // Lists only the sound types that have a default set; if none is set, the line is not
        // printed.
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            sounds += uri == null ? "" : " " + (type == RingtoneManager.TYPE_RINGTONE ? "ringtone" : type == RingtoneManager.TYPE_ALARM ? "alarm" : "notification") + "=" + uri;
        }
        if (!sounds.isEmpty()) {
            System.out.println("  phone's sounds:" + sounds);
        }
        if (asking != null) {
            System.out.println("  the phone asks (allow/deny): " + asking.getAction());
        }
        if (!lastStarted.isEmpty()) {
            System.out.println("  started: " + lastStarted);
        }
    }

    private void dump(View view, StringBuilder out, String indent) {
        // Views that are GONE are skipped together with their children; INVISIBLE ones are still
        // printed, with a mark.
        if (view == null || view.getVisibility() == View.GONE) {
            return;
        }
        // Views without a positive id get an empty name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A RecyclerView prints one line per laid-out child, with its adapter position and the
        // visible texts of the row, instead of recursing. For example, a row at position 2 holding
        // the texts Gate and Open prints "row 2: Gate | Open |".
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int n = 0; n < list.getChildCount(); n++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(n), row);
                out.append(indent).append("row ").append(list.getChildAdapterPosition(list.getChildAt(n))).append(":").append(row).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                dump(((ViewGroup) view).getChildAt(n), out, indent);
            }
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append(indent).append(name).append(": ").append(bar.getProgress()).append('/').append(bar.getMax())
                    .append(bar.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Text views with neither text nor an id are left out; an unnamed one that has text is
            // labelled text.
            if (text.length() > 0 || !name.isEmpty()) {
                out.append(indent).append(name.isEmpty() ? "text" : name).append(view instanceof Button ? " [button]" : "")
                        .append(": ").append(text).append(view.getVisibility() == View.VISIBLE ? "" : " (invisible)").append('\n');
            }
        } else if (view instanceof ImageView && !name.isEmpty()) {
            // Only ImageViews with an id are printed, shown as button when clickable and as image
            // otherwise.
            out.append(indent).append(name).append(" [").append(view.isClickable() ? "button" : "image")
                    .append(view.getVisibility() == View.VISIBLE ? "" : ", invisible").append("]\n");
        }
    }

    private static void texts(View view, StringBuilder out) {
        // Unlike dump, this skips invisible views as well as gone ones, so a row lists only texts
        // that are visible on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(" ").append(((TextView) view).getText()).append(" |");
        } else if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                texts(((ViewGroup) view).getChildAt(n), out);
            }
        }
    }
}
