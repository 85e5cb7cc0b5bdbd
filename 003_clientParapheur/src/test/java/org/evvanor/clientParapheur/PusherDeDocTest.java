/*
 * Exercises PusherDeDoc.main end to end and reads each created dossier back through banc.serveur
 * to compare it with the options given. Tests create input files with banc.fichier, run pousse,
 * and check both the printed text and the stored dossier. The static conf string is used by every
 * run. The error test replaces it to reach a bad endpoint and sets it back at the end, which later
 * tests depend on.
 */
package org.evvanor.clientParapheur;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;

import org.evvanor.spring_ws.iparapheur._1.GetDossierResponse;
import org.evvanor.stubs.Banc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PusherDeDocTest {

    @TempDir
    static Path dir;
    static Banc banc;
    static String conf;

    @BeforeAll
    static void demarre() throws Exception {
        banc = new Banc(dir, false);
        conf = banc.conf();
    }

    private static String pousse(String... args) throws Exception {
        // Joins the current conf to the arguments and returns what PusherDeDoc.main printed.
        return Banc.sortie(() -> PusherDeDoc.main(Banc.avecConf(conf, args)));
    }

    private static GetDossierResponse dossier(String id) {
        // Returns the stored dossier for an id; an id that was never created gives a response
        // whose dossier id is null.
        return banc.serveur.parapheur.getDossier(id);
    }

    @Test
    void creeUnDossierAvecAnnexesSignatureEtMetadonnees() throws Exception {
        String doc = banc.fichier("depot/deliberation.odt", "odt deliberation");
        banc.fichier("depot/pj/rapport.pdf", "%PDF-1.4 rapport");
        String sig = banc.fichier("depot/deliberation.sig", "signature");
        // The metadata JSON has one known key and one unknown key. "autre" is only warned about
        // and dropped, so a single metadata entry is stored.
        String out = pousse("-type", "Actes", "-sType", "Deliberation", "-idDossier", "DEL-T1",
                "-documentPrincipal", doc, "-nomDocPrincipal", "Deliberation.odt",
                "-metaDataJson", "{\"service\":\"Finances\",\"autre\":\"x\"}", "-annexesJson", "{\"r\":\"rapport.pdf\"}",
                "-annexeSubDir", "pj", "-signatureDocumentPrincipal", sig, "-dateLimite", "+0", "-utilisateur", "jdupont");
        assertTrue(out.contains("WARN: MetaData 'autre' est inconnue") && out.contains("Dossier DEL-T1 soumis"), out);
        GetDossierResponse d = dossier("DEL-T1");
        assertEquals("Deliberation.odt", d.getNomDocPrincipal());
        // The content type follows the .odt extension of the name given with -nomDocPrincipal.
        assertEquals("application/vnd.oasis.opendocument.text", d.getDocumentPrincipal().getContentType());
        assertEquals("%PDF-1.4 rapport", new String(d.getDocumentsAnnexes().getDocAnnexe().get(0).getFichier().getValue(), UTF_8));
        assertEquals("signature", new String(d.getSignatureDocPrincipal().getValue(), UTF_8));
        assertEquals("Finances", d.getMetaData().getMetaDonnee().get(0).getValeur());
        assertEquals(1, d.getMetaData().getMetaDonnee().size());
        // "+0" days resolves to today's date in ISO form, the same text LocalDate.toString
        // produces.
        assertEquals(LocalDate.now().toString(), d.getDateLimite());
        // Two steps are expected in the mandatory circuit for this type, subtype and user.
        assertEquals(2, d.getCircuitObligatoire().getEtapeCircuit().size());
    }

    @Test
    void brancheXml() throws Exception {
        String xml = banc.fichier("xml/acte.xml", "<acte/>");
        String pdf = banc.fichier("xml/visuel.pdf", "%PDF-1.4 visuel");
        // Only -nomDossier is given, not -idDossier, so the dossier is expected under the id
        // DOSSIER-1 and the message names it by its title. 2028-02-29 is a valid leap day.
        String out = pousse("-type", "Actes", "-sType", "Arrete", "-nomDossier", "Acte XML", "-documentPrincipal", xml,
                "-documentVisu", pdf, "-xPath", "/acte", "-dateLimite", "2028-02-29");
        assertTrue(out.contains("Dossier Acte XML soumis dans le circuit"), out);
        GetDossierResponse d = dossier("DOSSIER-1");
        assertEquals("<acte/>", new String(d.getDocumentPrincipal().getValue(), UTF_8));
        assertEquals("%PDF-1.4 visuel", new String(d.getVisuelPDF().getValue(), UTF_8));
        assertEquals("/acte", d.getXPathPourSignatureXML());
        assertEquals("2028-02-29", d.getDateLimite());
    }

    @Test
    void erreursDeParametresEtDeConnexion() throws Exception {
        String doc = banc.fichier("err/doc.pdf", "%PDF-1.4 doc");
        // -documentPrincipal is required, so the parse fails even though an id is given.
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-0").contains("Probleme sur les parametres"));
        // Neither -idDossier nor -nomDossier is set, and this is refused with its own message.
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-documentPrincipal", doc)
                .contains("Le nom ou l'ID du dossier doivent être définis"));
        // 2027 is not a leap year, so 2027-02-29 is not a real date and nothing is created.
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-1", "-documentPrincipal", doc,
                "-dateLimite", "2027-02-29").contains("--vide--"));
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-2", "-documentPrincipal", doc,
                "-utilisateur", "personne").contains("Echec, le parametre utilisateur est inexistant"));
        // A main document named with the .bin extension is expected to stop the submission.
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-3", "-documentPrincipal", doc,
                "-nomDocPrincipal", "doc.bin").contains("--vide--"));
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-5", "-documentPrincipal", doc,
                "-annexesJson", "{\"plan\":\"absent.pdf\"}").contains("--vide--"));
        // None of the failing runs may leave a dossier on the server.
        for (String id : new String[] {"ERR-0", "ERR-1", "ERR-2", "ERR-3", "ERR-5"}) {
            assertNull(dossier(id).getDossierID(), id);
        }
        // Points conf at the Banc.mauvaisEcho endpoint to check the connection-failure message,
        // then restores the default conf that the class shares.
        conf = banc.conf("endPoint=" + Banc.mauvaisEcho());
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-4", "-documentPrincipal", doc)
                .contains("Connexion impossible vers i-Parapheur"));
        conf = banc.conf();
    }
}
