// Stand-in for the Google Play services host behind play-services-location's ActivityRecognition: its
// client keeps the PendingIntent of each transition request while the ACTIVITY_RECOGNITION permission
// is granted, and sendTransitions delivers detected transitions the way the device does.
package com.priralor.returnapp.standins;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActivityRecognition.class)
public class ShadowActivityRecognition {
    /** Per application (so per test): the PendingIntents registered for transition updates. */
    private static final Map<Context, Set<PendingIntent>> registered = new WeakHashMap<>();

    @Implementation
    protected static ActivityRecognitionClient getClient(Activity activity) {
        return client(activity);
    }

    @Implementation
    protected static ActivityRecognitionClient getClient(Context context) {
        return client(context);
    }

    private static ActivityRecognitionClient client(Context context) {
        Set<PendingIntent> intents = intents(context);
        return StandIn.of(ActivityRecognitionClient.class, (method, args) -> {
            switch (method.getName()) {
                case "requestActivityTransitionUpdates":
                    if (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR,
                                "Activity recognition requires the ACTIVITY_RECOGNITION permission")));
                    }
                    // The ActivityTransitionRequest in args[0] is ignored here, so every event
                    // sent later reaches this PendingIntent. Play services delivers only the
                    // transitions a request asked for.
                    intents.add((PendingIntent) args[1]);
                    return Tasks.forResult(null);
                case "removeActivityTransitionUpdates":
                    intents.remove((PendingIntent) args[0]);
                    return Tasks.forResult(null);
                default:
                    // Any other client call, such as requestActivityUpdates, gives null here,
                    // whereas the library's request methods return a Task.
                    return null;
            }
        });
    }

    private static Set<PendingIntent> intents(Context context) {
        return registered.computeIfAbsent(context.getApplicationContext(), app -> new HashSet<>());
    }

    /** Sends the events to every registered PendingIntent as a real ActivityTransitionResult in its extras. */
    public static void sendTransitions(Context context, ActivityTransitionEvent... events) throws PendingIntent.CanceledException {
        for (PendingIntent intent : new ArrayList<>(intents(context))) {
            Intent extras = new Intent();
            SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Arrays.asList(events)), extras,
                    "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
            intent.send(context, 0, extras);
        }
    }
}
