/*
 * Checks ConnectCdc.testConnectFileExists against a WebDAV server serving a temporary root. A path
 * whose directory was created beforehand must be reported as existing, and a sibling that was
 * never created must not.
 */
package org.evvanor.clientCdc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.evvanor.stubs.Banc;
import org.evvanor.stubs.ServeurWebdav;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectCdcTest {

    @Test
    void dossierWebdavExistantOuNon(@TempDir Path racine) throws Exception {
        Files.createDirectories(racine.resolve("partage/webdav/clients/221500010/in/pes"));
        // The port is not fixed: 0 is passed here and the real port is read back from the server's
        // address when the URL is built.
        ServeurWebdav dav = new ServeurWebdav(0, racine.toString());
        Map<String, String> props = new HashMap<String, String>();
        props.put("name", Banc.STUBS.resolve("tls/client.p12").toString());
        props.put("password", "changeit");
        props.put("port", "443");
        Logger logger = Logger.getLogger("test");
        ConnectCdc cnx = new ConnectCdc(logger, props);
        // The URL joins the server's actual port, the ConnectCdc import prefix and the folder
        // created above, so only "pes" exists under it.
        String in = "http://localhost:" + dav.serveur.getAddress().getPort() + ConnectCdc.URL_HELIOS_IMPORTER_FICHIER + "221500010/in/";
        assertTrue(cnx.testConnectFileExists(logger, props, in + "pes"));
        assertFalse(cnx.testConnectFileExists(logger, props, in + "actes"));
    }
}
