/*
 * Decides which installation to launch. It first tries a remote refresh and falls back to the
 * cached signed catalog when offline. It installs that catalog when it is newer than the active
 * one, then verifies the files and reinstalls once if verification fails. The shorter overloads
 * default progress to a no-op and the transport to the updater's own.
 */
package dbs;

import java.io.IOException;
import java.util.function.Consumer;

final class PlaySession {
    static Updater.Active prepare(Updater updater, Consumer<String> status) throws Exception {
        return prepare(updater, status, progress -> {});
    }

    static Updater.Active prepare(
            Updater updater, Consumer<String> status, Consumer<DownloadProgress.Update> progress) throws Exception {
        return prepare(updater, status, progress, updater.transport());
    }

    static Updater.Active prepare(
            Updater updater, Consumer<String> status, Consumer<DownloadProgress.Update> progress,
            Updater.Transport transport) throws Exception {
        status.accept("Vérification du jeu…");
        // Captured before the refresh, so an existing installation stays playable whatever the
        // network does.
        Updater.Active active = updater.active();
        Protocol.Signed signed;
        try {
            updater.refreshForPlay(transport);
            signed = updater.latest();
        } catch (Exception exception) {
            // Un contrôle distant interrompu ne doit pas empêcher de jouer une installation validée.
            try {
                signed = updater.latest();
            } catch (Exception cacheException) {
                signed = null;
            }
            // The original exception is rethrown only when there is neither an installation nor a
            // cached catalog.
            if (active != null || signed != null) {
                status.accept("Connexion indisponible · Préparation du jeu local…");
            } else {
                throw exception;
            }
        }
        // Example: active version 7 and signed version 8 installs; signed version 7 keeps the
        // active install.
        if (signed != null && (active == null || signed.catalog().version() > active.signed().catalog().version())) {
            try {
                active = updater.install(signed, status, progress, transport);
            } catch (Updater.LowDiskSpace exception) {
                // Le manque de place remonte même si une installation locale existe.
                throw exception;
            } catch (IOException exception) {
                // A failed install is fatal only when nothing is installed yet.
                if (active == null) {
                    throw exception;
                }
                status.accept("Téléchargement interrompu · Préparation du jeu local…");
            }
        }
        Protocol.require(active != null, "Le jeu n’est pas encore disponible au téléchargement.");
        status.accept("Vérification des fichiers…");
        try {
            updater.verifyInstalled(active, true);
        } catch (IOException exception) {
            status.accept("Réparation des fichiers du jeu…");
            // Repairs from the newest known catalog, or from the active one's when none was
            // loaded. A second verification failure propagates.
            active = updater.install(signed == null ? active.signed() : signed, status, progress, transport);
            updater.verifyInstalled(active, true);
        }
        return active;
    }
}
