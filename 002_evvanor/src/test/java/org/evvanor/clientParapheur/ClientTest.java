/*
 * Runs Client.main in the same JVM with generated configurations. It checks the console output,
 * the log records, the dossier statuses on banc.serveur and the files written to the output
 * directory. A static handler on the org.evvanor.clientParapheur logger copies every formatted
 * record into JOURNAL, which is cleared before each test so that journal only searches the current
 * test's records. Within a test, the client calls are chained and order matters: each run changes
 * dossier statuses that later runs and assertions rely on.
 */
package org.evvanor.clientParapheur;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.evvanor.spring_ws.iparapheur._1.LogDossier;
import org.evvanor.stubs.Banc;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTest {

    /**
     * Held in a static final field so that the logger, and the handler attached to it, stay
     * strongly reachable for the whole class.
     */
    static final Logger LOGGER = Logger.getLogger("org.evvanor.clientParapheur");
    /**
     * A plain list shared by all tests; demarre empties it before each one, so a check never
     * matches records from an earlier test.
     */
    static final List<String> JOURNAL = new ArrayList<String>();

    static {
        LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Keeps each record's text as FormatterPerso formats it; journal searches these
                // strings.
                JOURNAL.add(new FormatterPerso().formatMessage(r));
            }
            @Override
            public void flush() { }
            @Override
            public void close() { }
        });
    }

    @TempDir
    Path dir;
    Banc banc;
    Path sortie;

    @BeforeEach
    void demarre() throws Exception {
        // A new Banc over this test's own temporary directory. The tests rely on starting from the
        // same initial dossiers: DEL-2026-014 is expected in Archive in several tests, although
        // one test archives it.
        banc = new Banc(dir, false);
        sortie = dir.resolve("sortie");
        JOURNAL.clear();
    }

    /** Client avec --config= vers une configuration faite des lignes donnees, suivi des commandes. */
    private String client(String lignes, String... commandes) throws Exception {
        // The lines arrive as one comma-separated string, and outputPath is joined to it by a
        // newline before splitting. For example, "type=*,delay=30" gives the elements
        // "outputPath=...\ntype=*" and "delay=30".
        String conf = banc.conf(("outputPath=" + sortie + "\n" + lignes).split(","));
        List<String> args = new ArrayList<String>(Arrays.asList("--config=" + conf));
        args.addAll(Arrays.asList(commandes));
        // Runs Client.main with the configuration and commands and returns the captured console
        // output; log lines are checked separately through JOURNAL.
        return Banc.sortie(() -> Client.main(args.toArray(new String[0])));
    }

    private boolean journal(String texte) {
        return JOURNAL.stream().anyMatch(l -> l.contains(texte));
    }

    /** @return le statut du dossier dans le stand-in, null s'il n'y est plus */
    private String statut(String id) {
        List<LogDossier> l = banc.serveur.parapheur.getHistoDossier(id).getLogDossier();
        // The last history entry is taken as the current status.
        return l.isEmpty() ? null : l.get(l.size() - 1).getStatus();
    }

    private String lu(String chemin) throws Exception {
        // Paths are relative to the output directory: dossier folder, then file name.
        return new String(Files.readAllBytes(sortie.resolve(chemin)), UTF_8);
    }

    @Test
    void commandes() throws Exception {
        // Seven commands run in one call, including the unknown "bidon", which only gets a notice.
        // With delay=30, ARR-2026-101 is reported as too young and DEL-2026-014 is not.
        String out = client("type=*,status=Archive,delay=30", "version", "help", "ping", "keys", "list", "ListAndDate", "bidon");
        assertTrue(out.contains("Version: 1.10 , build 2016-05-09"), out);
        assertTrue(out.contains("Usage:  java -jar iparapheurgetdoc.jar"));
        assertTrue(out.contains("Reponse au ping: Est-ce que tu bluffes Martoni ?"));
        assertTrue(out.contains("TODO!!!!!! Vérification du couple keystore / truststore en cours...."));
        assertTrue(out.contains("\tCette commande est inconnue dans cette version."));
        assertTrue(journal("Fichier de configuration utilisé"));
        assertTrue(journal("Dossier \"DEL-2026-014\": accessible=OK, status=\"Archive\""));
        assertTrue(journal("###OK###Archive###ARR-2026-101"));
        assertTrue(journal("Le dossier : 'ARR-2026-101' n'est pas assez vieux"));
        assertFalse(journal("Le dossier : 'DEL-2026-014' n'est pas assez vieux"));
        // The listing commands must leave the dossier's status unchanged.
        assertEquals("Archive", statut("DEL-2026-014"));

        Files.write(dir.resolve("ids.txt"), "COU-2026-007\nINCONNU\n".getBytes(UTF_8));
        // List mode reads the ids from a file; the unknown id is logged as INTROUVABLE.
        client("searchMode=liste,fichierListeDossiers=" + dir.resolve("ids.txt"), "list");
        assertTrue(journal("Dossier \"COU-2026-007\": accessible=OK, status=Rejete"));
        assertTrue(journal("Dossier \"INCONNU\": INTROUVABLE"));

    }

    @Test
    void archivageApresCopieSurDisqueEtDelai() throws Exception {
        // With archiver and delay=30, DEL-2026-014 is copied and then archived on the server. The
        // copy holds the document, its detached signature, the annex, the metadata and the
        // history. ARR-2026-101 is too recent, so it is neither copied nor archived.
        client("type=*,sousType=*,status=Archive,actionArchive=archiver,delay=30");
        assertEquals("%PDF-1.4 budget primitif 2026", lu("DEL-2026-014/budget.pdf"));
        assertEquals("PKCS7 signature detachee de budget.pdf", lu("DEL-2026-014/budget.pdf.p7s"));
        assertEquals("%PDF-1.4 annexe budgetaire", lu("DEL-2026-014/annexe-budget.pdf"));
        assertTrue(lu("DEL-2026-014/metadonnees.txt").contains("Montant en euros;montant;125000.50"));
        assertTrue(lu("DEL-2026-014/historique.txt").contains(";Archive;Signe par le Maire"));
        assertTrue(journal("Copie effectuée, archivage du dossier : DEL-2026-014"));
        assertTrue(journal("Dossier DEL-2026-014 archive"));
        // A null status means the history is empty, so the dossier was removed from the server.
        assertEquals(null, statut("DEL-2026-014"));
        // trop recent pour le delai: ni copie ni archivage
        assertFalse(Files.exists(sortie.resolve("ARR-2026-101")));
        assertEquals("Archive", statut("ARR-2026-101"));
    }

    @Test
    void purgeRienEtPurgeDirecte() throws Exception {
        // With nombreMaxDossiers=1, only DEL-2026-014 is purged here and ARR-2026-101 keeps
        // Archive. nameAsTitre=true names the output folder after the dossier title instead of its
        // id.
        client("type=Actes,status=Archive,actionArchive=purger,nombreMaxDossiers=1,nameAsTitre=true");
        assertEquals("%PDF-1.4 budget primitif 2026", lu("Deliberation budget primitif/budget.pdf"));
        assertEquals(null, statut("DEL-2026-014"));
        assertEquals("Archive", statut("ARR-2026-101"));

        // The rien action copies the dossier but leaves it as it is on the server.
        client("type=Actes,status=Archive,actionArchive=rien");
        assertEquals("%PDF-1.4 arrete de voirie", lu("ARR-2026-101/voirie.pdf"));
        assertTrue(journal("Copie effectuée, dossier [ARR-2026-101] laissé en l'état."));
        assertEquals("Archive", statut("ARR-2026-101"));

        // purgeDirecte still honours delay: with 30 days the dossier stays, and with 0 it is
        // purged.
        client("type=Actes,status=Archive,actionArchive=purgeDirecte,delay=30");
        assertEquals("Archive", statut("ARR-2026-101"));
        client("type=Actes,status=Archive,actionArchive=purgeDirecte,delay=0");
        assertTrue(journal("Purge inconditionnelle du dossier : ARR-2026-101"));
        assertEquals(null, statut("ARR-2026-101"));
    }

    @Test
    void envoiTdtVisaEtCopieDesPretsTdt() throws Exception {
        // The PretTdT dossier goes through three runs: rien copies it, envoyerTDT moves it to
        // EnCoursTransmission, and viser brings it and DEL-2026-009 to Archive.
        client("type=Actes,status=PretTdT,actionArchive=rien");
        assertEquals("%PDF-1.4 tarifs municipaux", lu("DEL-2026-020/tarifs.pdf"));
        client("type=Actes,status=PretTdT,actionArchive=envoyerTDT");
        assertEquals("EnCoursTransmission", statut("DEL-2026-020"));
        assertTrue(journal("Envoi TDT de 'DEL-2026-020'"));
        client("type=Actes,status=EnCoursTransmission,actionArchive=viser");
        assertEquals("Archive", statut("DEL-2026-020"));
        assertEquals("Archive", statut("DEL-2026-009"));
        // combinaison non traitee
        client("type=Actes,status=PretVisa,actionArchive=purger");
        // PretVisa with purger is not a handled pair. It is only logged, and the dossier keeps its
        // status until viser is used.
        assertTrue(journal("Traitement impossible avec status=\"PretVisa\", actionArchive=\"purger\""));
        assertEquals("PretVisa", statut("DEL-2026-021"));
        client("type=Actes,status=PretVisa,actionArchive=viser");
        assertEquals("Archive", statut("DEL-2026-021"));
    }

    @Test
    void dossiersRejetes() throws Exception {
        // After the copy, the web service refuses to archive a rejected dossier, so it stays
        // Rejete; purger then removes it.
        client("type=Courrier,status=Rejete,actionArchive=archiver");
        assertTrue(journal("Copie effectuée, mais archivage impossible par WebService!"));
        assertEquals("Rejete", statut("COU-2026-007"));
        client("type=Courrier,status=Rejete,actionArchive=purger");
        assertEquals("%PDF-1.4 courrier sortant", lu("COU-2026-007/courrier.pdf"));
        assertTrue(lu("COU-2026-007/metadonnees.txt").contains("Service instructeur;service;Urbanisme"));
        assertEquals(null, statut("COU-2026-007"));
    }

    @Test
    void modeListe() throws Exception {
        // The list contains an empty line and an unknown id. With status Archive and
        // nombreMaxDossiers=2, DEL-2026-014 is archived, INCONNU cannot be saved, and
        // COU-2026-007, which is Rejete, is not copied.
        Files.write(dir.resolve("ids.txt"), "DEL-2026-014\n\nINCONNU\nCOU-2026-007\n".getBytes(UTF_8));
        String liste = ",searchMode=liste,fichierListeDossiers=" + dir.resolve("ids.txt");
        client("status=Archive,actionArchive=archiver,nombreMaxDossiers=2" + liste);
        assertEquals(null, statut("DEL-2026-014"));
        assertTrue(journal("Impossible d'enregistrer le dossier INCONNU"));
        assertFalse(Files.exists(sortie.resolve("COU-2026-007")));
        // The same list with status Rejete purges COU-2026-007, and the journal shows a name
        // search with no result.
        client("status=Rejete,actionArchive=purger" + liste);
        assertTrue(journal("la recherche sur le nom a donné 0 résultat(s)."));
        assertEquals("%PDF-1.4 courrier sortant", lu("COU-2026-007/courrier.pdf"));
        assertEquals(null, statut("COU-2026-007"));
    }
}
