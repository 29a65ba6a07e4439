package com.valtavel.raad.elkurdi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: the services the app starts get their
 * intents, and the playback and cache services are bound as the system would bind them. A
 * service that was only bound, not started, is destroyed on its last unbind.
 */
public class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> started = new HashSet<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    public AppHost() {
        // A new process: the broadcast manager that earlier tests' services still use is dropped.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowApplication shadowApp = shadowOf(app);
        IBinder audio = service(AudioService.class).onBind(new Intent());
        IBinder cache = service(AudioCacheService.class).onBind(new Intent());
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache);
    }

    /**
     * The one running instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Hands every started intent to its service and runs the main looper until nothing has
     * happened for a while (the services' own threads included), at most ten seconds.
     */
    public void settle() {
        settleUntil(() -> false);
    }

    public void settleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            busy |= destroyUnbound();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
            return; // the screen's bind, which Robolectric also lists as started
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type);
            services.get(type).withIntent(intent).startCommand(0, ++startId);
            started.add(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Destroys each service that had clients, has none left and was not started. A later bind
     * gets a new instance, which the cache's plain bind intent is pointed at.
     */
    private boolean destroyUnbound() {
        Map<ServiceConnection, Object> connected = ReflectionHelpers.getField(
                Shadow.extract(InstrumentationRegistry.getInstrumentation()),
                "serviceConnectionDataForServiceConnection");
        Set<Class<?>> clients = new HashSet<>();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            Object data = connected.get(connection);
            if (data != null) {
                ComponentName name = ReflectionHelpers.getField(data, "componentNameForBindService");
                services.keySet().stream().filter(type -> type.getName().equals(name.getClassName())).forEach(clients::add);
            }
        }
        bound.addAll(clients);
        bound.retainAll(services.keySet());
        boolean destroyed = false;
        for (Class<?> type : new ArrayList<>(bound)) {
            if (!clients.contains(type) && !started.contains(type)) {
                bound.remove(type);
                services.remove(type).destroy();
                IBinder binder = service(type.asSubclass(Service.class)).onBind(new Intent());
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                        new ComponentName(app, type), binder);
                destroyed = true;
            }
        }
        return destroyed;
    }

    /**
     * The texts of a list's rows, laid out at a phone's size.
     */
    public static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }
}
