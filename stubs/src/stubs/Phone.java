/*
 * Stand-in for the phone's system side, on Robolectric (the Android host here): it delivers the
 * call broadcasts to the receivers that the manifest registers, runs each service that the app
 * starts as the system does (created once, every later start command to the same running
 * instance, destroyed once it has stopped itself), fires the alarms that the app schedules and
 * runs the main looper. The app's AsyncTasks run to their end at once.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Phone {
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static int startId;

    private Phone() {
    }

    /**
     * Starts the servers' stand-in; the phone starts with no call and no service running.
     */
    public static void boot() throws IOException {
        Servers.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        running.clear();
        hangUp();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void ring(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
    }

    public static void answer() {
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    }

    public static void hangUp() {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    public static void dial(String number) {
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    }

    private static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            // The number is added whenever one is given, whatever permissions the app holds. On
            // Android 9 and later the system includes EXTRA_INCOMING_NUMBER only for apps holding
            // READ_CALL_LOG.
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        broadcast(intent);
    }

    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        settle();
    }

    /**
     * Fires the next alarm that the app has scheduled, as the alarm manager does when it is due.
     */
    public static void fireAlarm() {
        AlarmManager alarmManager = app().getSystemService(AlarmManager.class);
        // The alarm fires at once, whatever its trigger time.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        settle();
    }

    /**
     * Runs what is due: the main looper, the services started since, and the end of those that
     * have stopped themselves.
     */
    public static void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            running.values().removeIf(controller -> {
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    return true;
                }
                return false;
            });
            Intent next = shadowOf(app()).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            // Start flags are always 0, and start ids count up across every service since the
            // class was loaded, never reset by boot(). On a device each service's start ids are
            // counted on their own.
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    /**
     * The running instance of the service, or null.
     */
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /**
     * The view that the app shows over other apps (the overlay), or null.
     */
    public static View overlay() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(WindowManager.class));
        for (View view : windowManager.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }
}
