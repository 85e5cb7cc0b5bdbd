/*
 * STAND-IN: tient lieu du serveur parapheur (SOAP), qu'on ne peut pas avoir ici.
 * Publie ParapheurEnMemoire en HTTP (ou HTTPS avec un keystore), authentification HTTP basic
 * verifiee contre les comptes du fichier de donnees.
 */
package org.evvanor.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ServeurParapheur {

    public static final String CHEMIN = "/ws-iparapheur";

    public final HttpServer serveur;
    public final ParapheurEnMemoire parapheur;

    /**
     * @param port 0 pour un port libre
     * @param keyStore keystore PKCS12 du serveur pour HTTPS, null pour HTTP
     */
    public ServeurParapheur(int port, String donnees, String keyStore, String keyStorePass) throws Exception {
        parapheur = new ParapheurEnMemoire(donnees);
        if (keyStore == null) {
            serveur = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } else {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, keyStorePass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keyStorePass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serveur = https;
        }
        HttpContext contexte = serveur.createContext(CHEMIN);
        contexte.setAuthenticator(new BasicAuthenticator("parapheur") {
            @Override
            public boolean checkCredentials(String user, String pass) {
                return pass.equals(parapheur.getComptes().get(user));
            }
        });
        Endpoint.create(parapheur).publish(contexte);
        serveur.start();
    }

    public String adresse() {
        String scheme = serveur instanceof HttpsServer ? "https" : "http";
        return scheme + "://localhost:" + serveur.getAddress().getPort() + CHEMIN;
    }

    /**
     * java -jar parapheur-stub.jar port fichierDonnees [keystore.p12 motDePasse]
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.out.println("Usage: java -jar parapheur-stub.jar <port> <donnees.json> [<keystore.p12> <mot de passe>]");
            System.exit(2);
        }
        ServeurParapheur s = new ServeurParapheur(Integer.parseInt(args[0]), args[1],
                args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
        System.out.println("Parapheur (stand-in) a l'ecoute sur " + s.adresse());
    }
}
