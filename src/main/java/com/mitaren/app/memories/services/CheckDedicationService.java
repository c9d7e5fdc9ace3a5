/*
 * Watches the Realtime Database for new dedications to each defunto this device holds an admin key
 * for, and posts a system notification for each one not yet approved. Each intent reads the admin
 * keys from the local DAO and, for each UUID not already in the shared static set, attaches a
 * query on that UUID's child of dediche ordered by timestamp from startTime. Each listener looks
 * up the defunto's name and builds a PendingIntent that opens its detail screen. onChildAdded
 * passes these to showNotification under that defunto's notification id.
 */
package com.mitaren.app.memories.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.activities.DefuntoDetailActivity;
import com.mitaren.app.memories.model.AdminKey;
import com.mitaren.app.memories.model.Dedication;

import java.util.HashSet;
import java.util.Set;

/**
 * For every stored admin key, attaches a DedicationListener built from that key's defunto UUID and
 * its own notification id, once per process. With no admin keys, nothing is attached.
 */
public class CheckDedicationService extends IntentService {
    private AdminKeyDao adminKeyRepository;
    private DefuntoDao defuntoRepository;
    /**
     * Captured once when the class loads, so every query in this process starts from the same
     * instant: dedications timestamped before that instant are never delivered, while later ones
     * are.
     */
    private static final Long startTime = System.currentTimeMillis();
    /**
     * Defunto UUIDs already listened to in this process. A later intent attaches no second
     * listener, which would replay every dedication since startTime.
     */
    private static final Set<String> listenedDefunti = new HashSet<>();

    public CheckDedicationService() {
        super("CheckDedicationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("CheckDedicationService", "HandleIntent of CheckDedicationService");
        // Ids start at 211 and advance once per admin key, whether or not it is skipped, so the
        // third key in the list gets 213 as long as the list order does not change.
        int notificationId = 211;
        adminKeyRepository = AdminKeyDao.getInstance(getBaseContext());
        defuntoRepository = DefuntoDao.getInstance(getBaseContext());

        DatabaseReference dedicheRef = FirebaseDatabase.getInstance().getReference("dediche/");

        for (AdminKey adminKey : adminKeyRepository.getAdminKeys()) {
            // Set.add returns false for a UUID already present, which is how a repeat intent skips
            // keys whose listener is already attached.
            if (listenedDefunti.add(adminKey.getDefuntoUuid())) {
                dedicheRef.child(adminKey.getDefuntoUuid())
                          .orderByChild("timestamp")
                          .startAt(startTime)
                          .addChildEventListener(new DedicationListener(adminKey.getDefuntoUuid(),
                                                    notificationId));
            }
            notificationId++;
        }
    }

    /**
     * A fixed id per defunto means a newer dedication replaces that defunto's earlier notification
     * instead of adding another; auto-cancel removes it once tapped.
     */
    private void showNotification(final PendingIntent intent, int notificationId, String defuntoName) {
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder mNotificationBuilder =
                new NotificationCompat.Builder(this)
                               .setAutoCancel(true)
                               .setSound(notificationSound)
                               .setSmallIcon(R.mipmap.ic_logo_transparent)
                               .setContentTitle(getString(R.string.notification_app_title));

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(getString(R.string.notification_new_dedication_to_approve));
        inboxStyle.addLine(defuntoName);
        mNotificationBuilder.setStyle(inboxStyle);

        mNotificationBuilder.setContentIntent(intent);

        mNotifyMgr.notify(notificationId, mNotificationBuilder.build());
    }

    // Shows a notification for each received dedication that is not approved yet
    private class DedicationListener implements ChildEventListener {
        private final String defuntoUuid;
        private final int notificationId;
        private final PendingIntent dedicationIntent;
        private final String defuntoName;

        /**
         * The name and PendingIntent are built once here, so renaming the defunto after the
         * listener is attached is not reflected in later notifications.
         */
        private DedicationListener(String defuntoUuid, int notificationId) {
            Log.d("CheckDedicationService", "Listening for new dedications for defunto " + defuntoUuid);
            this.defuntoUuid = defuntoUuid;
            this.notificationId = notificationId;
            this.defuntoName = defuntoRepository.getDefuntoName(defuntoUuid);
            Intent intent = new Intent(getBaseContext(), DefuntoDetailActivity.class);
            intent.putExtra(DefuntoDetailActivity.DEFUNTO_UUID_EXTRA, defuntoUuid);
            // Request code notificationId*2 (426 for id 213) keeps each defunto's PendingIntent
            // distinct. Intents that differ only in their extras would otherwise match, and
            // FLAG_UPDATE_CURRENT would overwrite one defunto's UUID extra with another's.
            this.dedicationIntent = PendingIntent.getActivity(getBaseContext(),
                    notificationId*2,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {}

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            Log.d("CheckDedicationService", "Received a new dedication for defunto with ID " + defuntoUuid);
            Dedication dedication = dataSnapshot.getValue(Dedication.class);
            Log.d("CheckDedicationService", dedication.toString());
            // Only unapproved dedications notify, and onChildChanged is empty, so approving one
            // later leaves its notification in place.
            if (!dedication.isApprovato()) {
                showNotification(dedicationIntent, notificationId, defuntoName);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {}

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {}

        @Override
        public void onCancelled(DatabaseError databaseError) {}

    }
}
