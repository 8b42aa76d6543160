package net.norvonor.norvonor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.norvonor.backend.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out, shared by the start and the tests: it runs the
 * services and activities that the app asks Android for, hands results back, lists running
 * services, and idles the main looper while the backend stand-in answers.
 */
public class Host {
    private static BackendServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, IntentForResult> requests = new LinkedHashMap<>();
    /** Who asked for each result: it goes back there, if that activity is still there. */
    private final Map<ActivityController<? extends Activity>, ActivityController<? extends Activity>> requesters = new LinkedHashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Intents that no activity of the app handles (a browser, a share sheet). */
    public final List<Intent> outside = new ArrayList<>();
    private int startId;

    /**
     * A fresh backend store, event bus and picture loaders for each run: a loader keeps the loads
     * of the run before, those the server left unanswered too.
     */
    public Host() {
        try {
            java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            java.lang.reflect.Field loader = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
            loader.setAccessible(true);
            loader.set(null, null);
            loader = NorvonorUtils.class.getDeclaredField("picasso");
            loader.setAccessible(true);
            loader.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (server != null) {
            server.stop();
        }
        server = BackendServer.start(android.net.Uri.parse(app.getString(R.string.BASE_URL)).getPort());
    }

    public Activity launch(Class<? extends Activity> cls) {
        return launch(new Intent(app, cls));
    }

    public Activity launch(Intent intent) {
        start(new IntentForResult(intent, -1));
        pump();
        return top();
    }

    /** Stops the backend stand-in: from now on the server is unreachable. */
    public void stopBackend() {
        server.stop();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> s = services.get(cls.getName());
        return s == null ? null : (T) s.get();
    }

    /** Runs the host until cond holds, at most timeoutMs of real time; false if it never did. */
    public boolean until(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the host for a while whatever happens (answers that may or may not come). */
    public void settle(long ms) {
        until(() -> false, ms);
    }

    /** One round: the main looper, then what the app asked for, until nothing is left. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> s = services.remove(intent.getComponent().getClassName());
                if (s != null) {
                    s.destroy();
                    listServices();
                    busy = true;
                }
            }
            IntentForResult next;
            while ((next = shadowApp.getNextStartedActivityForResult()) != null) {
                start(next);
                busy = true;
            }
            shadowApp.clearNextStartedActivities();
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    close(i);
                    busy = true;
                    break;
                }
            }
        }
    }

    /** Presses back on the top activity. */
    public void back() {
        top().onBackPressed();
        pump();
    }

    /** Ends every activity and service. */
    public void stop() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> a = stack.remove(stack.size() - 1);
            a.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
        services.clear();
        server.stop();
        server = null;
        // The app's background tasks end in this run: in the next, their results would reach
        // its main looper and that run's own tasks would queue behind them.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        try {
            last.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> s = services.get(name);
        if (s == null) {
            try {
                s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, s);
            listServices();
        }
        s.withIntent(intent).startCommand(0, ++startId);
    }

    private void listServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    @SuppressWarnings("unchecked")
    private void start(IntentForResult request) {
        Intent intent = request.intent;
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())
                && app.getPackageManager().resolveActivity(intent, 0) == null) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            outside.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) {
                        ActivityController<? extends Activity> a = stack.remove(stack.size() - 1);
                        requests.remove(a);
                        requesters.remove(a);
                        a.pause().stop().destroy();
                    }
                    break;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> a = Robolectric.buildActivity(cls, intent).setup();
        stack.add(a);
        if (request.requestCode >= 0) {
            requests.put(a, request);
            requesters.put(a, below);
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && requests.containsKey(below)) {
            requests.put(a, requests.remove(below));
            requesters.put(a, requesters.remove(below));
        }
        if (below != null) {
            below.stop();
        }
    }

    /** The activity at i has finished: its result goes back to who asked and the one below comes up. */
    private void close(int i) {
        ActivityController<? extends Activity> a = stack.remove(i);
        Activity done = a.get();
        boolean wasTop = i == stack.size();
        if (wasTop) {
            a.pause();
        }
        IntentForResult request = requests.remove(a);
        ActivityController<? extends Activity> requester = requesters.remove(a);
        if (request != null && stack.contains(requester)) {
            shadowOf(requester.get()).callOnActivityResult(request.requestCode,
                    shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
        a.stop().destroy();
    }
}
