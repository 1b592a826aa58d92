/*
 * Command-line tool that prints Cloudflare rule expressions for one host. It reads an RSA public
 * key and one or two signed catalogs, verifies each, and collects the catalog path plus one pack
 * path per block hash as the only objects allowed. The WAF rule blocks requests on that host that
 * are not GET or HEAD, carry a query, have a raw path differing from the normalized one, or ask
 * for any other path. Rate limit and cache rule texts are printed for manual setup, followed by
 * the object list.
 */
package dbs;

import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.TreeSet;

/**
 * Génère la règle WAF, la limite de débit et la règle de cache Cloudflare
 * pour les objets listés par les catalogues signés.
 */
public final class EdgeRules {
    public static void main(String[] args) throws Exception {
        // Three arguments give the current catalog only; a fourth adds the previous one.
        Protocol.require(args.length >= 3 && args.length <= 4,
                "EdgeRules <sous-domaine> <public.der> <catalogue-actuel> [catalogue-précédent]");
        String host = args[0].toLowerCase(Locale.ROOT);
        Protocol.require(host.contains(".") && host.matches("[a-z0-9.-]+"),
                "Indique le nom du sous-domaine, sans https://.");
        Protocol.validateServer(host);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey key = factory.generatePublic(new X509EncodedKeySpec(
                Protocol.read(Path.of(args[1]), 4 * 1024)));

        // The sorted set drops hashes shared by both catalogs and keeps the rule text stable
        // between runs.
        TreeSet<String> objects = new TreeSet<>();
        objects.add("/dbs/catalog.dbs");
        for (int i = 2; i < args.length; i++) {
            // Hashes are taken only from catalogs whose signature verifies with the key.
            byte[] signed = Protocol.read(Path.of(args[i]), Protocol.CATALOG_LIMIT);
            for (var archive : Protocol.verify(signed, key).catalog().archives())
                for (var block : archive)
                    objects.add("/dbs/packs/" + block.hash() + ".bin");
        }

        // Cloudflare set syntax: quoted values separated by spaces inside braces.
        StringJoiner set = new StringJoiner(" ", "{", "}");
        for (String object : objects)
            set.add('"' + object + '"');

        String select = "http.host eq \"" + host + "\"";
        String rule = '(' + select
                + " and (not http.request.method in {\"GET\" \"HEAD\"}"
                + " or http.request.uri.query ne \"\""
                + " or raw.http.request.uri.path ne http.request.uri.path"
                + " or not http.request.uri.path in " + set + "))";
        // Expressions over 4096 characters abort the run before anything is printed.
        Protocol.require(rule.length() <= 4096,
                "Trop d’objets pour une règle Cloudflare. Regroupe les blocs de la publication.");

        System.out.println("RÈGLE WAF · BLOCK");
        System.out.println(rule);
        System.out.println("\nRATE LIMIT FREE · IP · 30 REQUÊTES / 10 S · BLOCK 10 S");
        System.out.println("(starts_with(http.request.uri.path, \"/dbs/\"))");
        System.out.println("\nCACHE RULE · ELIGIBLE FOR CACHE · RESPECT ORIGIN");
        System.out.println("(" + select
                + " and (http.request.uri.path eq \"/dbs/catalog.dbs\""
                + " or starts_with(http.request.uri.path, \"/dbs/packs/\")))");
        System.out.println("\nOBJETS À SERVIR");
        objects.forEach(System.out::println);
    }
}
