/*
 * STAND-IN: tient lieu du serveur WebDAV que ConnectCdc interroge. Repond a PROPFIND par un
 * multistatus 207 pour un dossier qui existe sous le dossier racine donne (lui et, sauf
 * "Depth: 0", ses enfants directs), 404 sinon.
 */
package org.evvanor.stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServeurWebdav {

    public final HttpServer serveur;
    private final File racine;

    /** @param port 0 pour un port libre */
    public ServeurWebdav(int port, String racine) throws Exception {
        this.racine = new File(racine);
        serveur = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        serveur.createContext("/", this::repond);
        serveur.start();
    }

    private void repond(HttpExchange ex) throws java.io.IOException {
        ex.getRequestBody().readAllBytes();
        String chemin = ex.getRequestURI().getPath();
        File dossier = new File(racine, chemin);
        if (!"PROPFIND".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
        } else if (chemin.contains("..") || !dossier.isDirectory()) {
            ex.sendResponseHeaders(404, -1);
        } else {
            String base = chemin.endsWith("/") ? chemin : chemin + "/";
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
            reponse(xml, base, true);
            File[] enfants = dossier.listFiles();
            // A missing Depth header is handled here like Depth 1, listing only direct children,
            // whereas WebDAV treats an absent Depth on PROPFIND as infinity.
            if (!"0".equals(ex.getRequestHeaders().getFirst("Depth")) && enfants != null) {
                for (File enfant : enfants) {
                    reponse(xml, base + enfant.getName() + (enfant.isDirectory() ? "/" : ""), enfant.isDirectory());
                }
            }
            byte[] corps = xml.append("</D:multistatus>").toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
            ex.sendResponseHeaders(207, corps.length);
            ex.getResponseBody().write(corps);
        }
        ex.close();
    }

    private static void reponse(StringBuilder xml, String href, boolean collection) {
        xml.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop><D:resourcetype>")
                .append(collection ? "<D:collection/>" : "").append("</D:resourcetype></D:prop>")
                .append("<D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    /**
     * java -cp parapheur-stub.jar org.evvanor.stubs.ServeurWebdav port dossierRacine
     */
    public static void main(String[] args) throws Exception {
        ServeurWebdav s = new ServeurWebdav(Integer.parseInt(args[0]), args[1]);
        System.out.println("WebDAV (stand-in) a l'ecoute sur http://localhost:" + s.serveur.getAddress().getPort() + "/");
    }
}
