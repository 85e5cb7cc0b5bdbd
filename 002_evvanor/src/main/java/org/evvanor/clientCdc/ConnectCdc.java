/*
 * Builds an HTTPS client that presents a client certificate, then uses a WebDAV PROPFIND to check
 * that a path answers. The constructor calls getHttpsClient, which loads a keystore from the
 * "name", "password" and "port" entries of propertiesHelios, registers it as the JVM-wide "https"
 * protocol, and caches the HttpClient in a field. testConnectFileExists reuses that cached client
 * and delegates to isFileExists.
 */
package org.evvanor.clientCdc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.ssl.HttpSecureProtocol;
import org.apache.commons.ssl.KeyMaterial;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;

public class ConnectCdc {

    private HttpClient httpClient;
    public static final String URL_HELIOS_IMPORTER_FICHIER = "/partage/webdav/clients/";

    public ConnectCdc(Logger logger, Map<String, String> propertiesHelios) throws IOException {
        httpClient = getHttpsClient(logger, propertiesHelios);

    }

    /**
     * Test si la connexion est établie et que le dossier webdav existe ET
     * répond bien
     */
    public boolean testConnectFileExists(Logger logger, Map<String, String> propertiesHelios, String path) throws IOException {

        // récupère un client http compatible https
        HttpClient client = getHttpsClient(logger, propertiesHelios);
        if (client == null) {
            throw new IOException("getInfoS2lowHelios : HTTPS impossible.");
        }

        //PROPFIND ---------------
        return isFileExists(logger, client, path);

    }

    //PROPFIND ---------------
    private boolean isFileExists(Logger logger, HttpClient client, String path) {
        // Stays false when any of the three caught exceptions occurs before the success check.
        boolean retval = false;
        // initialise la méthode d'appel PROPFIND
        PropFindMethod method = null;
        try {
            method = new PropFindMethod(path);
            System.out.println("\t try to PROPFIND METHOD on : [" + path + "]");
            // exécute la méthode
            client.executeMethod(method);
            // traitement de la réponse
            if (method.succeeded()) {
                // Set before the body is parsed, so a DavException from the multistatus parsing
                // below still leaves the result true.
                retval = true;
            }

            // Each call re-reads the parsed multistatus. A body that is not a multistatus raises a
            // DavException, which is caught below.
            int nb = method.getResponseBodyAsMultiStatus().getResponses().length;
            System.out.println("RESP length = " + nb);
            logger.log(Level.INFO, "RESP description: {0}", method.getResponseBodyAsMultiStatus().getResponseDescription());

            // Prints every status code of every response element, for example two resources with
            // one status each print two codes.
            for (int i = 0; i < nb; i++) {
                int st = method.getResponseBodyAsMultiStatus().getResponses()[i].getStatus().length;
                System.out.println("RESP: statuses = " + st);
                for (int j = 0; j < st; j++) {
                    System.out.println("RESP: " + method.getResponseBodyAsMultiStatus().getResponses()[i].getStatus()[j].getStatusCode());
                }
            }
            
        } catch (HttpException e) {
            System.out.println("RESP:HttpException " + e.getLocalizedMessage());
        } catch (IOException e) {
            System.out.println("RESP:IOException " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (DavException e) {
            System.out.println("RESP:DavException " + e.getLocalizedMessage());
        } finally {
            // Runs on success and on every caught exception, so the pooled connection is always
            // handed back.
            if (method != null) {
                method.releaseConnection();
            }
        }

        return retval;
    }

    /**
     * patch http pour ssl
     */
    private HttpClient getHttpsClient(Logger logger, Map<String, String> propertiesHelios) throws IOException {
        // Lazy setup, so protocol registration happens at most once per instance while the field
        // is set.
        if (httpClient == null) {
            try {
                // met le keystore à jour.
                HttpSecureProtocol secure = new HttpSecureProtocol();
                System.out.println("\tkeystore : " + propertiesHelios.get("name"));
                System.out.println("\tpass : ****");
                KeyMaterial km;
                // Try-with-resources closes the keystore stream once KeyMaterial has read it.
                try (InputStream keyStore = readFile(propertiesHelios.get("name"))) {
                    km = new KeyMaterial(keyStore, propertiesHelios.get("password").toCharArray());
                }
                secure.setKeyMaterial(km);
                // The configured port becomes the default for https URLs without an explicit port.
                // A missing key or non-numeric port throws, and the exception is wrapped as an
                // IOException below.
                Protocol securehttps = new Protocol("https", secure, Integer.parseInt(propertiesHelios.get("port")));
                Protocol.registerProtocol("https", securehttps);

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Erreur lors de la modification du protocole https");
                logger.log(Level.INFO, e.getMessage(), e);
                throw new IOException("getInfoS2lowHelios: HTTPS impossible.", e);
            }
            // Created only after registration succeeds, so a failed setup leaves the field null
            // and the next call retries.
            httpClient = new HttpClient();
        }


        return httpClient;

    }

    private InputStream readFile(String nameFile) throws Exception {
        return new FileInputStream(nameFile);
    }
}
