/*
 * Locates the startup diagnostic report, which exists as a pending file and an archived copy.
 * consume moves a pending report to the archive. read shows whichever file is present, with the
 * pending one preferred.
 */
package fr.meltator.tv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final class DiagnosticStore {

    final File pending;
    final File archived;

    DiagnosticStore(File directory) {
        pending = new File(directory, "startup-diagnostic.txt");
        archived = new File(directory, "startup-diagnostic-last.txt");
    }

    /**
     * Returns true whenever a pending report existed, even if the rename then failed.
     */
    boolean consume() {
        if (!pending.isFile()) return false;
        pending.renameTo(archived);
        return true;
    }

    boolean available() {
        return pending.isFile() || archived.isFile();
    }

    String read() {
        try {
            File source = pending.isFile() ? pending : archived;
            try (FileInputStream stream = new FileInputStream(source)) {
                // Read at most the first 12000 bytes of the report
                byte[] buffer = new byte[12_000];
                int total = 0;
                // The loop repeats because a single read can return fewer bytes than requested.
                while (total < buffer.length) {
                    int count = stream.read(
                            buffer, total, buffer.length - total);
                    if (count <= 0) break;
                    total += count;
                }
                return total > 0
                        ? new String(buffer, 0, total, "UTF-8")
                        : "Rapport vide.";
            }
        } catch (IOException ignored) {
            return "Aucun rapport d’arrêt disponible.";
        }
    }
}
