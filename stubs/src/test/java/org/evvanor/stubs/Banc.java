package org.evvanor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

/**
 * Banc d'essai des programmes: demarre le stand-in du parapheur (depuis le dossier d'un module),
 * ecrit la configuration et les fichiers d'entree, capte la sortie standard d'un main.
 */
public final class Banc {

    public static final Path STUBS = Paths.get("../stubs").toAbsolutePath().normalize();

    public final ServeurParapheur serveur;
    public final Path dir;

    public Banc(Path dir, boolean https) throws Exception {
        this.dir = dir;
        serveur = new ServeurParapheur(0, STUBS.resolve("parapheur.json").toString(),
                https ? STUBS.resolve("tls/serveur.p12").toString() : null, "changeit");
    }

    /** Ecrit conf.cf pointee sur le stand-in, suivie des lignes donnees; rend son chemin. */
    public String conf(String... lignes) throws IOException {
        StringBuilder sb = new StringBuilder("endPoint=" + serveur.adresse() + "\nuser=wsclient\npass=secret\n"
                + "trustStorePath=" + STUBS.resolve("tls/confiance.p12") + "\ntrustStorePass=changeit\n"
                + "keyStorePath=" + STUBS.resolve("tls/client.p12") + "\nkeyStorePass=changeit\n");
        for (String ligne : lignes) {
            sb.append(ligne).append('\n');
        }
        return fichier("conf.cf", sb.toString().replace("\\", "/"));
    }

    /** Ecrit un fichier sous le dossier du banc; rend son chemin absolu. */
    public String fichier(String nom, String contenu) throws IOException {
        Path p = dir.resolve(nom);
        Files.createDirectories(p.getParent());
        Files.write(p, contenu.getBytes(StandardCharsets.UTF_8));
        return p.toString();
    }

    public interface Main {
        void run() throws Exception;
    }

    /** Les arguments d'un pousseur: "-conf", conf, puis args. */
    public static String[] avecConf(String conf, String... args) {
        String[] tout = new String[args.length + 2];
        tout[0] = "-conf";
        tout[1] = conf;
        System.arraycopy(args, 0, tout, 2, args.length);
        return tout;
    }

    /** Lance main et rend ce qu'il a ecrit sur la sortie standard. */
    public static String sortie(Main main) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream capture = new ByteArrayOutputStream();
        System.setOut(new PrintStream(capture, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(console);
        }
        String texte = capture.toString("UTF-8");
        console.print(texte);
        return texte;
    }

    /** Un service SOAP qui repond a echo sans renvoyer le texte recu; rend son adresse. */
    public static String mauvaisEcho() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] r = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + "<EchoResponse xmlns=\"http://www.evvanor.org/spring-ws/iparapheur/1.0\">en maintenance</EchoResponse>"
                    + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        s.start();
        return "http://localhost:" + s.getAddress().getPort() + "/ws";
    }
}
