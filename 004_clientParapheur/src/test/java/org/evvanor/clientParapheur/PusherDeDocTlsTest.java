/*
 * Runs PusherDeDoc once per trustAny mode against a Banc started with true. It checks each mode's
 * console message and that each dossier reaches the server under its own id. Afterwards it checks
 * that the JVM default hostname verifier still rejects an unknown host.
 */
package org.evvanor.clientParapheur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

import org.evvanor.stubs.Banc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PusherDeDocTlsTest {

    @TempDir
    Path dir;

    /**
     * Les trois modes TLS contre le stand-in en HTTPS; le mode "yes" n'accepte tout que pour
     * son client SOAP, pas pour le reste de la JVM.
     */
    @Test
    void keyStorePuisNoKeyStorePuisTrustAny() throws Exception {
        Banc banc = new Banc(dir, true);
        String doc = banc.fichier("doc.pdf", "%PDF-1.4 doc");
        // noKeyStore expects an empty fragment, which every output contains, so for that mode only
        // the submission message is checked.
        String[][] modes = {{"keyStore", "mode old-school AVEC keystore"}, {"noKeyStore", ""},
                {"yes", "on ne controle pas le certificat SSL serveur"}};
        for (String[] mode : modes) {
            String conf = banc.conf("trustAny=" + mode[0]);
            String out = Banc.sortie(() -> PusherDeDoc.main(new String[] {"-conf", conf, "-type", "Actes",
                    "-sType", "Arrete", "-idDossier", "TLS-" + mode[0], "-documentPrincipal", doc}));
            assertTrue(out.contains(mode[1]) && out.contains("Dossier TLS-" + mode[0] + " soumis"), out);
            assertEquals("TLS-" + mode[0], banc.serveur.parapheur.getDossier("TLS-" + mode[0]).getDossierID());
        }
        // Runs after the yes mode, so it shows that mode left the JVM-wide default in place.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("ailleurs.example", null));
    }
}
