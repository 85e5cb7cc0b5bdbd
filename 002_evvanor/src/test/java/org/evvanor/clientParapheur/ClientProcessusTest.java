package org.evvanor.clientParapheur;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.evvanor.stubs.Banc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Les cas ou Client doit tourner dans sa propre JVM: conf.cf lu dans le dossier courant,
 * System.exit(1) sur echec du ping, et testcdcfast avant toute propriete TLS posee par un proxy.
 */
class ClientProcessusTest {

    @TempDir
    Path dir;

    /** Lance Client dans une JVM a part, depuis dir, qui doit finir sur statut; rend sa sortie suivie de son journal. */
    private String client(int statut, String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file");
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = Client.class.getName();
        System.arraycopy(args, 0, cmd, 5, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertEquals(statut, p.waitFor(), out);
        return out + new String(Files.readAllBytes(dir.resolve("ClientParapheur.log")), UTF_8);
    }

    @Test
    void confParDefautListeDossiersPathPingEnEchecEtTestCdcFast() throws Exception {
        Banc banc = new Banc(dir, false);
        banc.conf("searchMode=liste", "fichierListeDossiers=absent.txt");
        banc.fichier("ids.txt", "INCONNU-1\nDEL-2026-020\n");
        String out = client(0, "--listeDossiersPath=ids.txt", "list");
        assertTrue(out.contains("Dossier \"DEL-2026-020\": accessible=OK, status=PretTdT"), out);
        assertTrue(out.contains("Dossier \"INCONNU-1\": INTROUVABLE"), out);
        // seul, --listeDossiersPath= lance le traitement par defaut sur cette liste
        banc.conf("searchMode=liste", "fichierListeDossiers=absent.txt", "status=PretTdT", "actionArchive=rien",
                "delay=0", "outputPath=sortie");
        out = client(0, "--listeDossiersPath=ids.txt");
        assertTrue(Files.exists(dir.resolve("sortie/DEL-2026-020/tarifs.pdf")), out);

        banc.conf("endPoint=" + Banc.mauvaisEcho());
        out = client(1);
        assertTrue(out.contains("Connexion impossible vers iParapheur, attention au contenu de conf.cf."), out);

        banc.conf("trustAny=cdcfast");
        out = client(0, "--config=conf.cf", "testcdcfast");
        assertTrue(out.contains("Attention, on ne se connecte pas à i-Parapheur, mais à FAST"), out);
        assertTrue(out.contains("Unlimited cryptography enabled: true"), out);
        assertTrue(out.contains("resultat cnx : false"), out);
    }
}
