/*
 * Records the current playback into numbered part folders inside one session folder under
 * "Enregistrements", and offers scheduled channel captures. startPart opens the session on first
 * use and starts each part. pause stops the player's recording, so a later startPart writes the
 * next part, and stop ends the session. The fields directory, part, writing and owner carry this
 * state between calls. The rest lets the user pick a TV channel and a time slot for RecordingPlan,
 * list or delete plans, and send PAUSE or STOP to RecordingService.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class RecorderUi {

    final MainActivity activity;
    /**
     * The video whose player is recording. pause stops this one even if activity.video has changed
     * since.
     */
    VlcVideo owner;
    /**
     * Null means no session is open; stop resets it so the next start creates a new timestamped
     * folder.
     */
    File directory;
    /**
     * Number of the last part started in the current session; startPart pre-increments it.
     */
    int part;
    boolean writing;

    RecorderUi(MainActivity owner) { activity = owner; }

    void startPart() {
        if (activity.video == null || activity.video.player == null || !activity.playerReady) {
            activity.message("Lance d’abord la lecture.");
            return;
        }
        // A new session is named after the playing title plus a timestamp, and the part numbering
        // restarts.
        if (directory == null) {
            File root = FileExchange.folder(activity, "Enregistrements");
            String name = ShareServer.safe(activity.playing.name) + " " +
                    new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.FRANCE).format(new Date());
            directory = new File(root, name);
            part = 0;
        }
        // Require at least 64 MiB free before starting a new part.
        if (directory.getParentFile().getUsableSpace() < 64L << 20) {
            activity.message("Espace insuffisant pour enregistrer.");
            return;
        }
        // The first part is "Partie-01" and the tenth is "Partie-10". %02d only pads numbers below
        // 10.
        File target = new File(directory, String.format(Locale.ROOT, "Partie-%02d", ++part));
        // mkdirs also creates the session folder. It returns false if the part folder already
        // exists, and the part is then not started.
        if (!target.mkdirs()) {
            activity.message("Impossible de créer le fichier d’enregistrement.");
            return;
        }
        owner = activity.video;
        // The part folder path is handed to the player, which reports whether recording began.
        writing = owner.player.record(target.getAbsolutePath());
        if (!writing) {
            owner = null;
            activity.message("Ce flux ne permet pas l’enregistrement avec le lecteur.");
            return;
        }
        Toast.makeText(activity, "Enregistrement démarré", Toast.LENGTH_SHORT).show();
    }

    void pause() {
        // record(null) stops recording on the owning player. writing is cleared even if there was
        // no player to stop.
        if (writing && owner != null && owner.player != null) owner.player.record(null);
        writing = false;
    }

    void stop() {
        pause();
        owner = null;
        directory = null;
    }

    void controls() {
        VlcVideo current = activity.video;
        // When ex() is non-null, recording is offered only by switching to VLC first.
        if (current != null && current.ex() != null) {
            new AlertDialog.Builder(activity)
                    .setTitle("Enregistrement avec VLC")
                    .setMessage("Passer à VLC à la position actuelle ? Une fois la lecture reprise, sélectionne Enregistrer.")
                    .setPositiveButton("Passer à VLC", (d, x) -> {
                        // The dialog is asynchronous, so the same video must still be current and
                        // ex() still non-null when the user confirms.
                        if (activity.video == current && current.ex() != null) current.duo.recordWithVlc();
                    })
                    .setNegativeButton("Annuler", null)
                    .show();
            return;
        }
        if (directory == null) {
            new AlertDialog.Builder(activity)
                    .setTitle("Enregistrer la lecture")
                    .setMessage("L’enregistrement commence au passage actuellement lu. Pause puis Reprendre crée une nouvelle partie. Pour un film complet disponible, utilise Télécharger.")
                    .setPositiveButton("Enregistrer", (d, x) -> startPart()).setNegativeButton("Annuler", null).show();
            return;
        }
        // A session exists, paused or writing. Resuming calls startPart, which opens the next part
        // in the same folder.
        new AlertDialog.Builder(activity)
                .setTitle(writing ? "Enregistrement en cours" : "Enregistrement en pause")
                .setItems(new String[]{writing ? "Mettre l’enregistrement en pause" : "Reprendre l’enregistrement",
                        "Terminer et enregistrer", "Voir mes enregistrements"}, (d, item) -> {
                    if (item == 0) { if (writing) pause(); else startPart(); }
                    if (item == 1) { stop(); Toast.makeText(activity, "Enregistrement terminé", Toast.LENGTH_SHORT).show(); }
                    if (item == 2) activity.exchange.browse(FileExchange.folder(activity, "Enregistrements"));
                })
                .setNegativeButton("Fermer", null).show();
    }

    void menu() {
        // "last" holds the last status text kept in the "record_status" preferences, shown when no
        // capture is running.
        String last = activity.getSharedPreferences("record_status", Context.MODE_PRIVATE).getString("last", "");
        new AlertDialog.Builder(activity).setTitle("Enregistrements").setItems(new String[]{
                "Programmer une chaîne", "Programmations prévues", "Mes fichiers",
                RecordingService.active.isEmpty() ? "Dernier état" : "Capture en cours · " + (RecordingService.paused ? "Reprendre" : "Pause"),
                "Arrêter la capture en cours"
        }, (d, item) -> {
            if (item == 0) chooseChannel();
            if (item == 1) plans();
            if (item == 2) activity.exchange.browse(FileExchange.folder(activity, "Enregistrements"));
            // While a capture is running, this entry sends PAUSE whichever label it shows.
            if (item == 3) { if (RecordingService.active.isEmpty()) activity.message(last.isEmpty() ? "Aucun enregistrement récent." : last); else command("PAUSE"); }
            if (item == 4) { if (!RecordingService.active.isEmpty()) command("STOP"); else activity.message("Aucune capture programmée en cours."); }
        }).setNegativeButton("Fermer", null).show();
    }

    void command(String action) {
        try {
            // Any exception from starting the service is reported as the capture no longer being
            // active.
            activity.startService(new Intent(activity, RecordingService.class).setAction(action));
        } catch (Exception ignored) {
            activity.message("La capture n’est plus active.");
        }
    }

    void chooseChannel() {
        ArrayList<MainActivity.Item> channels = new ArrayList<>();
        // Only catalogue items of kind "TV" can be scheduled.
        for (MainActivity.Item item : activity.all) if (item.kind.equals("TV")) channels.add(item);
        if (channels.isEmpty()) { activity.message("Charge d’abord ton catalogue TV."); return; }
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint("Rechercher une chaîne");
        body.addView(search);
        ListView result = new ListView(activity);
        // The list fills the width; its height is fixed at 270 dp.
        body.addView(result, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(270)));
        // shown and labels are updated in place, so the adapter backed by labels and the click
        // index into shown stay in step.
        ArrayList<MainActivity.Item> shown = new ArrayList<>(channels);
        ArrayList<String> labels = new ArrayList<>();
        for (MainActivity.Item item : shown) labels.add(item.name);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels);
        result.setAdapter(adapter);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Chaîne à enregistrer").setView(body)
                .setNegativeButton("Annuler", null).create();
        result.setOnItemClickListener((list, itemView, index, identifier) -> {
            MainActivity.Item channel = shown.get(index);
            dialog.dismiss();
            schedule(channel);
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int added) {
                shown.clear(); labels.clear();
                // Matching is a substring test on French-locale lowercase names, so an empty query
                // shows every channel.
                String query = value.toString().toLowerCase(Locale.FRENCH);
                for (MainActivity.Item item : channels) if (item.name.toLowerCase(Locale.FRENCH).contains(query)) {
                    shown.add(item); labels.add(item.name);
                }
                adapter.notifyDataSetChanged();
            }
            public void afterTextChanged(Editable value) {}
        });
        dialog.show();
        // Focus goes to the list so that directional keys land on the channels first.
        result.requestFocus();
    }

    void schedule(MainActivity.Item channel) {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // From API 31, exact alarms need a user-granted permission. The user is sent to that
        // setting, and scheduling must then be started again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
            new AlertDialog.Builder(activity).setTitle("Autoriser la programmation")
                    .setMessage("Active Alarmes et rappels pour démarrer à l’heure choisie, puis reviens programmer l’émission.")
                    .setPositiveButton("Ouvrir le réglage", (d, item) -> {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            activity.message("Ce système ne propose pas cette autorisation.");
                        }
                    }).setNegativeButton("Annuler", null).show();
            return;
        }
        // Default slot: next 21:00, lasting two hours.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 21);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // If 21:00 has passed today, the slot moves to tomorrow. At 22:30 it becomes 21:00
        // tomorrow, ending at 23:00; at 20:00 it stays at 21:00 today.
        if (start.getTimeInMillis() <= System.currentTimeMillis()) start.add(Calendar.DATE, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 2);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        SimpleDateFormat shown = new SimpleDateFormat("EEE dd MMM · HH:mm", Locale.FRANCE);
        Button startButton = activity.button("", () -> dateTime(start, () -> {}));
        Button endButton = activity.button("", () -> dateTime(end, () -> {}));
        Runnable refresh = () -> {
            startButton.setText("Début : " + shown.format(start.getTime()));
            endButton.setText("Fin : " + shown.format(end.getTime()));
        };
        startButton.setOnClickListener(v -> dateTime(start, refresh));
        endButton.setOnClickListener(v -> dateTime(end, refresh));
        refresh.run();
        form.addView(startButton); form.addView(endButton);
        form.addView(activity.text("L’appareil doit rester alimenté et connecté. La capture utilise une connexion au fournisseur. Un seul créneau à la fois.", 14, activity.MUTED));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Enregistrer · " + channel.name).setView(form)
                .setPositiveButton("Programmer", null).setNegativeButton("Annuler", null).create();
        // Replace the positive button's handler so the dialog stays open on failure.
        dialog.setOnShowListener(shownDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // start and end are read at click time, so they reflect every change made with the
                // pickers.
                RecordingPlan.add(activity, channel.name, channel.url, start.getTimeInMillis(), end.getTimeInMillis());
                dialog.dismiss();
                activity.message("Enregistrement programmé.");
            } catch (IllegalStateException e) {
                // The message of an IllegalStateException from RecordingPlan.add is shown to the
                // user as is.
                activity.message(e.getMessage());
            } catch (Exception e) {
                activity.message("Programmation impossible. Vérifie la date et l’espace libre.");
            }
        }));
        dialog.show();
    }

    void dateTime(Calendar target, Runnable refresh) {
        new DatePickerDialog(activity, (view, year, month, day) -> {
            // The picker month is zero-based like Calendar's, so it is passed through unchanged.
            target.set(year, month, day);
            new TimePickerDialog(activity, (picker, hour, minute) -> {
                target.set(Calendar.HOUR_OF_DAY, hour);
                target.set(Calendar.MINUTE, minute);
                // Seconds are zeroed; milliseconds keep whatever target already had, which is zero
                // for the calendars built in schedule.
                target.set(Calendar.SECOND, 0);
                refresh.run();
            }, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE), true).show();
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)).show();
    }

    void plans() {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Each key of the plan store is a plan id. Plans that fail to load or format are skipped.
        for (String id : RecordingPlan.store(activity).getAll().keySet()) {
            try {
                JSONObject plan = RecordingPlan.get(activity, id);
                SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE);
                labels.add(plan.getString("title") + " · " + format.format(new Date(plan.getLong("from"))) + " → " + format.format(new Date(plan.getLong("to"))));
                ids.add(id);
            } catch (Exception ignored) {
            }
        }
        if (ids.isEmpty()) { activity.message("Aucun enregistrement programmé."); return; }
        new AlertDialog.Builder(activity).setTitle("Programmations")
                .setItems(labels.toArray(new String[0]), (dialog, item) -> new AlertDialog.Builder(activity)
                        .setTitle(labels.get(item)).setPositiveButton("Supprimer", (d, x) -> {
                            // The plan being captured right now is ended through the service with
                            // STOP, not by removing it directly.
                            if (RecordingService.active.equals(ids.get(item))) command("STOP");
                            else RecordingPlan.remove(activity, ids.get(item));
                        }).setNegativeButton("Conserver", null).show())
                .setNegativeButton("Fermer", null).show();
    }
}
