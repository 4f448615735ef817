/*
 * Keeps one process-wide list of shown dialogs so that registering a new dialog first dismisses
 * those still held. Callers get the instance from getInstance, register each dialog through show,
 * and end with dismissAll, which dismisses everything and drops the instance so the next
 * getInstance builds a fresh queue.
 */
package com.obrobex.rate;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DialogQueue {
    private int currentRating;
    private List<DialogEntry> entries = new ArrayList<>();
    private boolean dismissed;

    private static DialogQueue instance;

    private DialogQueue() {

    }

    public static DialogQueue getInstance() {
        if (instance == null) {
            instance = new DialogQueue();
        }
        return instance;
    }

    /**
     * A null dialog is ignored. Each held entry whose dialog is not yet dismissed is marked
     * cancelled, dismissed and removed before the new entry is added, so afterwards only the new
     * dialog and already-emptied entries remain.
     */
    public void show(Dialog dialog, int rating) {
        if (dialog == null) {
            return;
        }
        Iterator<DialogEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DialogEntry dialogEntry = iterator.next();
            if (dialogEntry != null && dialogEntry.getDialog() != null) {
                dialogEntry.setCancelled(true);
                dialogEntry.dismissDialog();
                iterator.remove();
            }
        }

        currentRating = rating;
        dismissed = false;
        DialogEntry entry = new DialogEntry(dialog, rating) {
        };
        entries.add(entry);

    }

    public void dismissAll() {
        for (DialogEntry entry : entries) {
            if (entry != null) {
                entry.setCancelled(false);
                entry.dismissDialog();
            }
        }
        currentRating = 0;
        entries.clear();
        entries = null;
        instance = null;

    }

    public abstract class DialogEntry {
        private Dialog dialog;
        private int rating;
        private boolean cancelled;

        public DialogEntry(Dialog dialog, int rating) {
            this.dialog = dialog;
            this.rating = rating;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * The reference is cleared after dismissing, so a repeated call does nothing.
         */
        void dismissDialog() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }
}
