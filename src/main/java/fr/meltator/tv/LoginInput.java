/*
 * Normalises typed login fields and builds French messages from an HTTP status and an auth value,
 * returning null when both look acceptable.
 */
package fr.meltator.tv;

import java.net.URI;

final class LoginInput {
    /**
     * Removes zero-width and direction marks anywhere, then trims whitespace and Unicode
     * separators such as no-break space, which String.trim leaves.
     */
    static String clean(String value) {
        return value.replaceAll("[\\u200B\\uFEFF\\u200E\\u200F]", "")
                .replaceAll("^[\\s\\p{Z}]+|[\\s\\p{Z}]+$", "");
    }

    /**
     * Example: " 12 34 " becomes "1234", while "ab cd" keeps its inner space.
     */
    static String username(String value) {
        String cleaned = clean(value);
        // Purely numeric usernames also lose any inner spaces.
        return cleaned.matches("[0-9\\s\\p{Z}]+")
                ? cleaned.replaceAll("[\\s\\p{Z}]", "") : cleaned;
    }

    static String server(String value) {
        String cleaned = clean(value).replaceAll("/+$", "");
        URI uri = URI.create(cleaned);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || uri.getPort() > 65_535 || uri.getPort() == 0) {
            throw new IllegalArgumentException();
        }
        return cleaned.replaceFirst("/player_api[.]php$", "");
    }

    /**
     * Checks run in order: non-2xx status, then auth "0", then a login without "1", then any other
     * non-null auth value.
     */
    static String error(int code, String auth, boolean login) {
        String phase = login ? "connexion" : "chargement du catalogue";
        if (code < 200 || code >= 300) {
            return "HTTP " + code + " pendant la " + (login ? "connexion" : "requête du catalogue")
                    + ("0".equals(auth) ? " (auth=0)" : "") + ". "
                    + (code == 404
                    ? "Le serveur n’a pas trouvé la ressource demandée. " : "")
                    + (login
                    ? "Vérifie l’adresse du serveur, son port et les données de connexion dans Mot de passe / Serveur."
                    : "Vérifie les accès au catalogue auprès du fournisseur.");
        }
        if ("0".equals(auth)) {
            return "Connexion refusée pendant " + (login ? "la " : "le ") + phase
                    + " (auth=0). Vérifie les paramètres du compte.";
        }
        if (login && !"1".equals(auth)) {
            return "Réponse de connexion sans confirmation Xtream. Vérifie l’adresse du serveur.";
        }
        if (auth != null && !"1".equals(auth)) return "Réponse d’authentification incompatible.";
        return null;
    }
}
