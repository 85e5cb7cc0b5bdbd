/*
 * Drives the PusherDeDoc command-line client end to end. Each test writes input files through a
 * shared Banc and runs PusherDeDoc.main through pousse with the shared configuration. It then
 * searches the returned console text for expected messages and reads the resulting dossier
 * straight from the server held by the Banc, to check what was actually stored. The Banc and the
 * conf path are built once for the whole class and shared by all tests, so a test that changes
 * conf must set it back before it ends.
 */
package org.evvanor.clientParapheur;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;

import org.evvanor.spring_ws.iparapheur._1.DocAnnexe;
import org.evvanor.spring_ws.iparapheur._1.GetDossierResponse;
import org.evvanor.spring_ws.iparapheur._1.LogDossier;
import org.evvanor.spring_ws.iparapheur._1.RechercherDossiersRequest;
import org.evvanor.spring_ws.iparapheur._1.Visibilite;
import org.evvanor.stubs.Banc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PusherDeDocTest {

    /**
     * Static, so JUnit creates one temporary directory before demarre runs, and every test's files
     * land in the same place.
     */
    @TempDir
    static Path dir;
    static Banc banc;
    static String conf;

    @BeforeAll
    static void demarre() throws Exception {
        // The second argument is false here, while PusherDeDocTlsTest passes true for its HTTPS
        // runs.
        banc = new Banc(dir, false);
        // Holds the configuration file path with trustAny=noKeyStore that pousse adds to every
        // run; erreursDeParametresEtDeConnexion swaps it for a while and then restores it.
        conf = banc.conf("trustAny=noKeyStore");
    }

    private static String pousse(String... args) throws Exception {
        // The text given back by Banc.sortie is what the assertions search, so printed messages
        // are the only outcome checked here apart from the server state read through dossier.
        return Banc.sortie(() -> PusherDeDoc.main(Banc.avecConf(conf, args)));
    }

    private static GetDossierResponse dossier(String id) {
        // Reads from the server side, not through the client; an id that was never created gives a
        // response whose getDossierID() is null, which the negative checks rely on.
        return banc.serveur.parapheur.getDossier(id);
    }

    private static String texte(byte[] contenu) {
        return new String(contenu, UTF_8);
    }

    @Test
    void creeUnDossierCompletAvecControlesUtilisateur() throws Exception {
        // fichier returns the path of the written file, which is passed as -documentPrincipal; the
        // annex sits in an annexes folder next to it and the signature beside it.
        String doc = banc.fichier("depot/arrete.pdf", "%PDF-1.4 arrete");
        banc.fichier("depot/annexes/plan.pdf", "%PDF-1.4 plan");
        String sig = banc.fichier("depot/arrete.p7s", "signature detachee");
        // The annex is found by joining the main document's folder, -annexeSubDir and the name in
        // -annexesJson, which gives depot/annexes/plan.pdf.
        String out = pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ARR-T1", "-nomDossier", "Arrete test",
                "-documentPrincipal", doc, "-metaDataJson", "{\"numActe\":\"2026-200\",\"inconnue\":\"x\"}",
                "-annexesJson", "{\"plan\":\"plan.pdf\"}", "-annexeSubDir", "annexes", "-signatureDocumentPrincipal", sig,
                "-dateLimite", "2027-02-28", "-annotationPublique", " A signer vite ", "-utilisateur", "jdupont");
        // Metadata unknown to the server is reported with a warning and left out, rather than
        // failing the run, so only numActe is expected below.
        assertTrue(out.contains("WARN: MetaData 'inconnue' est inconnue"), out);
        assertTrue(out.contains("Dossier Arrete test soumis dans le circuit"), out);

        GetDossierResponse d = dossier("ARR-T1");
        assertEquals("arrete.pdf", d.getNomDocPrincipal());
        assertEquals("%PDF-1.4 arrete", texte(d.getDocumentPrincipal().getValue()));
        // Content types follow the file extension: .pdf gives application/pdf here, and .p7s gives
        // the PKCS#7 signature type below.
        assertEquals("application/pdf", d.getDocumentPrincipal().getContentType());
        DocAnnexe annexe = d.getDocumentsAnnexes().getDocAnnexe().get(0);
        assertEquals("plan.pdf", annexe.getNom());
        assertEquals("%PDF-1.4 plan", texte(annexe.getFichier().getValue()));
        assertEquals("signature detachee", texte(d.getSignatureDocPrincipal().getValue()));
        assertEquals("application/x-pkcs7-signature", d.getSignatureDocPrincipal().getContentType());
        assertEquals(1, d.getMetaData().getMetaDonnee().size());
        assertEquals("numActe", d.getMetaData().getMetaDonnee().get(0).getNom());
        assertEquals("2026-200", d.getMetaData().getMetaDonnee().get(0).getValeur());
        assertEquals("2027-02-28", d.getDateLimite());
        // The spaces around the -annotationPublique value are trimmed before sending.
        assertEquals("A signer vite", d.getAnnotationPublique());
        // PUBLIC is expected although no -visibilite was given, so it acts as the default.
        assertEquals(Visibilite.PUBLIC, d.getVisibilite());
        // The first step of the mandatory circuit for Actes/Arrete is expected to be Maire.
        assertEquals("Maire", d.getCircuitObligatoire().getEtapeCircuit().get(0).getParapheur());

        // type que l'utilisateur ne peut pas creer: rien n'est cree
        out = pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ARR-T2", "-documentPrincipal", doc,
                "-utilisateur", "mmartin");
        // --vide-- appears whenever a run ends with no dossier created, as the null check that
        // follows confirms.
        assertTrue(out.contains("--vide--"), out);
        assertNull(dossier("ARR-T2").getDossierID());
    }

    @Test
    void brancheXmlAvecVisuelPdfEtDateRelative() throws Exception {
        String xml = banc.fichier("xml/acte.xml", "<acte><objet>Voirie</objet></acte>");
        String pdf = banc.fichier("xml/visuel.pdf", "%PDF-1.4 visuel");
        // An XML main document takes its PDF rendering from -documentVisu and its signing node
        // from -xPath; a -dateLimite starting with + counts days from today.
        String out = pousse("-type", "Actes", "-sType", "Deliberation", "-idDossier", "XML-T1",
                "-documentPrincipal", xml, "-documentVisu", pdf, "-xPath", "/acte", "-dateLimite", "+10",
                "-visibilite", "CONFIDENTIEL");
        assertTrue(out.contains("Dossier XML-T1 soumis dans le circuit"), out);
        GetDossierResponse d = dossier("XML-T1");
        assertEquals("application/xml", d.getDocumentPrincipal().getContentType());
        assertEquals("<acte><objet>Voirie</objet></acte>", texte(d.getDocumentPrincipal().getValue()));
        assertEquals("%PDF-1.4 visuel", texte(d.getVisuelPDF().getValue()));
        assertEquals("/acte", d.getXPathPourSignatureXML());
        // +10 is expected to become today plus ten days, written as yyyy-MM-dd.
        assertEquals(LocalDate.now().plusDays(10).toString(), d.getDateLimite());
        assertEquals(Visibilite.CONFIDENTIEL, d.getVisibilite());
    }

    @Test
    void listeDeDocumentsSansDocumentPrincipal() throws Exception {
        // sans document principal, les fichiers de la liste sont cherches dans le dossier courant
        Path ici = Paths.get("target/banc-liste");
        // The folder is relative to the working directory rather than the temp dir, because list
        // entries are resolved from the current directory; the files stay there and are
        // overwritten on the next run.
        Files.createDirectories(ici);
        Files.write(ici.resolve("piece1.pdf"), "%PDF-1.4 piece 1".getBytes(UTF_8));
        Files.write(ici.resolve("piece2.txt"), "piece 2".getBytes(UTF_8));
        // No -idDossier is given, so the server chooses the id and the test has to find the
        // dossier by searching.
        String out = pousse("-type", "Courrier", "-sType", "Sortant", "-nomDossier", "Envoi groupe",
                "-listeDocJson", "{\"a\":\"target/banc-liste/piece1.pdf\",\"b\":\"target/banc-liste/piece2.txt\"}");
        assertTrue(out.contains("Dossier Envoi groupe soumis dans le circuit"), out);
        // The search for unread Courrier dossiers must find exactly one, so the bench data must
        // hold no other NonLu Courrier dossier.
        RechercherDossiersRequest req = new RechercherDossiersRequest();
        req.setStatus("NonLu");
        req.setTypeTechnique("Courrier");
        List<LogDossier> crees = banc.serveur.parapheur.rechercherDossiers(req).getLogDossier();
        assertEquals(1, crees.size());
        // The log entry's nom carries the dossier id, which is then used to fetch the full
        // dossier.
        GetDossierResponse d = dossier(crees.get(0).getNom());
        assertEquals("Envoi groupe", d.getDossierTitre());
        // With only a list, no main document is sent; the entries become supplementary documents
        // in the order of the JSON keys, a then b.
        assertNull(d.getDocumentPrincipal());
        List<DocAnnexe> docs = d.getDocumentsSupplementaires().getDocAnnexe();
        assertEquals("piece1.pdf", docs.get(0).getNom());
        assertEquals("%PDF-1.4 piece 1", texte(docs.get(0).getFichier().getValue()));
        // .txt gives text/plain, which shows the type is chosen per file.
        assertEquals("text/plain", docs.get(1).getMimetype());
    }

    @Test
    void erreursDeParametresEtDeConnexion() throws Exception {
        String doc = banc.fichier("err/doc.pdf", "%PDF-1.4 doc");
        // Each call fails at a different check: with only -type the arguments are rejected as a
        // whole, then come no name or id, no document, an invalid date, an unknown user, a refused
        // extension and a missing annex.
        assertTrue(pousse("-type", "Actes").contains("Probleme sur les parametres"));
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-documentPrincipal", doc)
                .contains("Le nom ou l'ID du dossier doivent être définis"));
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-1")
                .contains("il faut une liste de documents ou un document+nom"));
        // A day that does not exist in that month is refused, and nothing is sent.
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-2", "-documentPrincipal", doc,
                "-dateLimite", "2027-02-30").contains("--vide--"));
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-3", "-documentPrincipal", doc,
                "-utilisateur", "inconnu").contains("Echec, le parametre utilisateur est inexistant"));
        String exe = banc.fichier("err/doc.exe", "MZ");
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-4", "-documentPrincipal", exe)
                .contains("--vide--"));
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-6", "-documentPrincipal", doc,
                "-annexesJson", "{\"plan\":\"absent.pdf\"}").contains("--vide--"));
        // ERR-5 is left out because it is only tried below, after the endpoint changes.
        for (String id : new String[] {"ERR-1", "ERR-2", "ERR-3", "ERR-4", "ERR-6"}) {
            assertNull(dossier(id).getDossierID(), id);
        }

        // Points the client at the endpoint from Banc.mauvaisEcho(), which it cannot connect to,
        // as the expected message shows.
        conf = banc.conf("trustAny=noKeyStore", "endPoint=" + Banc.mauvaisEcho());
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-5", "-documentPrincipal", doc)
                .contains("Connexion impossible vers i-Parapheur"));
        // Restores the working configuration, so the shared conf is right for the tests that run
        // after this one.
        conf = banc.conf("trustAny=noKeyStore");
    }
}
