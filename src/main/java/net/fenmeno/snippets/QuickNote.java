/*
 * Keeps one ongoing notification whose action buttons copy the most used snippets, and removes it
 * when no snippets remain. Tapping its body opens MainActivity, while each action sends a
 * broadcast to Copy carrying the snippet's id. MainActivity.refresh calls draw after every change,
 * so the buttons keep up with edits and use counts.
 */
package net.fenmeno.snippets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The quick note: one notification whose actions copy the most used snippets. */
final class QuickNote {
    /**
     * One id is used for both notify and cancel, so each draw replaces the previous notification.
     */
    static final int ID = 1;
    static final String CHANNEL = "quick";
    /** Android shows three actions. */
    static final int ACTIONS = 3;

    private QuickNote() {}

    static void draw(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        List<Store.Snip> order = new ArrayList<>(Store.all(c));
        // With no snippets there is nothing to offer, so any earlier notification is removed.
        if (order.isEmpty()) { nm.cancel(ID); return; }
        // Most used first, ties by the latest use.
        order.sort(Comparator.comparingInt((Store.Snip s) -> -s.used).thenComparingLong(s -> -s.lastUsed));
        // The channel is created only once, on the first draw that finds it absent.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Quick note", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder b = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_edit)
                .setContentTitle("Snippets")
                .setContentText("Tap a snippet to copy it")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // With five snippets, only the top three after sorting get buttons.
        for (int i = 0; i < Math.min(ACTIONS, order.size()); i++) {
            Store.Snip s = order.get(i);
            // A request code per action, so each PendingIntent keeps its own "id" extra.
            PendingIntent pi = PendingIntent.getBroadcast(c, i, new Intent(c, Copy.class).putExtra("id", s.id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null, s.title, pi).build());
        }
        nm.notify(ID, b.build());
    }
}
