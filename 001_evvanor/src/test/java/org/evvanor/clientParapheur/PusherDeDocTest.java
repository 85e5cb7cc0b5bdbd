/*
 * Drives PusherDeDoc.main end to end, then reads the created dossier back through banc.serveur to
 * check what was sent. Each test writes its input files with banc.fichier, runs pousse with the
 * options under test and inspects the captured console text. The static conf string is shared
 * state, because every pousse call passes it as the configuration. The error test swaps in a
 * configuration with a bad endpoint and must restore it afterwards so that later tests still reach
 * the server.
 */
package org.evvanor.clientParapheur;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.evvanor.spring_ws.iparapheur._1.GetDossierResponse;
import org.evvanor.spring_ws.iparapheur._1.InterfaceParapheur;
import org.evvanor.spring_ws.iparapheur._1.InterfaceParapheurServiceNoMTOM;
import org.evvanor.stubs.Banc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PusherDeDocTest {

    @TempDir
    static Path dir;
    static Banc banc;
    /**
     * Configuration path given to every run; only the error test reassigns it, and it sets the
     * default back before it returns.
     */
    static String conf;

    @BeforeAll
    static void demarre() throws Exception {
        banc = new Banc(dir, false);
        conf = banc.conf();
    }

    /**
     * Runs PusherDeDoc.main with the current conf joined to these arguments and returns what
     * Banc.sortie captured of its printed output.
     */
    private static String pousse(String... args) throws Exception {
        return Banc.sortie(() -> PusherDeDoc.main(Banc.avecConf(conf, args)));
    }

    /**
     * Reads the dossier with this id back from the server. For an id that was never created, the
     * tests expect a response whose getDossierID is null, not an exception.
     */
    private static GetDossierResponse dossier(String id) {
        return banc.serveur.parapheur.getDossier(id);
    }

    @Test
    void creeUnDossierAvecAnnexesEtMetadonnees() throws Exception {
        String doc = banc.fichier("depot/courrier.docx", "docx courrier");
        banc.fichier("depot/liste.xlsx", "xlsx liste");
        String out = pousse("-type", "Courrier", "-sType", "Sortant", "-idDossier", "COU-T1", "-nomDossier", "Courrier test",
                "-documentPrincipal", doc, "-metaDataJson", "{\"service\":\"Etat civil\"}",
                "-annexesJson", "{\"liste\":\"liste.xlsx\"}", "-dateLimite", "2027-12-31", "-utilisateur", "mmartin",
                "-visibilite", "SERVICE");
        assertTrue(out.contains("Dossier Courrier test soumis dans le circuit"), out);
        GetDossierResponse d = dossier("COU-T1");
        // No -nomDocPrincipal is given, so the expected name is the file name of the path passed
        // as -documentPrincipal.
        assertEquals("courrier.docx", d.getNomDocPrincipal());
        assertEquals("docx courrier", new String(d.getDocumentPrincipal().getValue(), UTF_8));
        assertEquals("liste.xlsx", d.getDocumentsAnnexes().getDocAnnexe().get(0).getNom());
        assertEquals("xlsx liste", new String(d.getDocumentsAnnexes().getDocAnnexe().get(0).getFichier().getValue(), UTF_8));
        assertEquals("Etat civil", d.getMetaData().getMetaDonnee().get(0).getValeur());
        assertEquals("2027-12-31", d.getDateLimite());
        assertEquals("SERVICE", d.getVisibilite().value());
        // Index 1 is the second step of the mandatory circuit, expected to be DGS for this type,
        // subtype and user.
        assertEquals("DGS", d.getCircuitObligatoire().getEtapeCircuit().get(1).getParapheur());
    }

    @Test
    void brancheXml() throws Exception {
        String xml = banc.fichier("xml/flux.xml", "<flux/>");
        String pdf = banc.fichier("xml/flux.pdf", "%PDF-1.4 flux");
        // XML branch: the main document is XML, with a separate PDF visual and the XPath of the
        // node that will hold the signature. No -nomDossier is given, so the message names the
        // dossier by its id.
        String out = pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "XML-T1", "-documentPrincipal", xml,
                "-documentVisu", pdf, "-xPath", "/flux");
        assertTrue(out.contains("Dossier XML-T1 soumis dans le circuit"), out);
        GetDossierResponse d = dossier("XML-T1");
        assertEquals("<flux/>", new String(d.getDocumentPrincipal().getValue(), UTF_8));
        assertEquals("%PDF-1.4 flux", new String(d.getVisuelPDF().getValue(), UTF_8));
        assertEquals("/flux", d.getXPathPourSignatureXML());
    }

    @Test
    void erreursDeParametresEtDeConnexion() throws Exception {
        String doc = banc.fichier("err/doc.pdf", "%PDF-1.4 doc");
        // The required -documentPrincipal is missing, so parsing fails before any dossier is
        // built.
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete").contains("Probleme sur les parametres"));
        // "+abc" is not a day count, so the run is expected to print --vide-- and create nothing.
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-1", "-documentPrincipal", doc,
                "-dateLimite", "+abc").contains("--vide--"));
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-2", "-documentPrincipal", doc,
                "-utilisateur", "personne").contains("Echec, le parametre utilisateur est inexistant"));
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-4", "-documentPrincipal", doc,
                "-annexesJson", "{\"plan\":\"absent.pdf\"}").contains("--vide--"));
        // None of the failed runs may leave a dossier on the server.
        assertNull(dossier("ERR-1").getDossierID());
        assertNull(dossier("ERR-2").getDossierID());
        assertNull(dossier("ERR-4").getDossierID());
        // Swaps in a configuration whose endPoint comes from Banc.mauvaisEcho; the run must then
        // report that i-Parapheur cannot be reached.
        conf = banc.conf("endPoint=" + Banc.mauvaisEcho());
        assertTrue(pousse("-type", "Actes", "-sType", "Arrete", "-idDossier", "ERR-3", "-documentPrincipal", doc)
                .contains("Connexion impossible vers i-Parapheur"));
        // Restores the default configuration, because conf is shared by every test in the class.
        conf = banc.conf();
    }

    @Test
    void portNoMtomRepondAEcho() {
        // Builds the non-MTOM SOAP port directly, bypassing PusherDeDoc. The address and HTTP
        // credentials are set through the standard JAX-WS request context, and echo must return
        // its argument unchanged.
        InterfaceParapheur port = new InterfaceParapheurServiceNoMTOM().getInterfaceParapheurSoap11NoMtom();
        Map<String, Object> ctx = ((BindingProvider) port).getRequestContext();
        ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, banc.serveur.adresse());
        ctx.put(BindingProvider.USERNAME_PROPERTY, "wsclient");
        ctx.put(BindingProvider.PASSWORD_PROPERTY, "secret");
        assertEquals("Bonjour sans MTOM", port.echo("Bonjour sans MTOM"));
    }
}
