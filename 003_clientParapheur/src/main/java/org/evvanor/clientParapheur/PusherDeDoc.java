/*
 * Command-line entry point that sends a document folder to a remote signing service. It first
 * routes the "LogTout" logger to a log file, then uses args4j to parse the arguments into
 * MesOptions and checks that a folder name or id is present. Connection settings come from the
 * configuration file and are used to build a ProxyParapheur. An echo call must succeed before
 * anything is created. The main document's name then decides between the XML creation call and the
 * regular one, and the reply is logged and printed.
 */
package org.evvanor.clientParapheur;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 *
 * Attention, la configuration de connexion est lue dans un
 * fichier de config.
 *
 */
public class PusherDeDoc {

    /**
     * Permet de charger les options saisies lors de l'appel de fonction.
     */
    public static void main(String[] args) {

        //Creation d'un log
        Logger logger = Logger.getLogger("LogTout");
        // If the FileHandler cannot be created, the handler is never attached and parent handlers
        // stay enabled, so log records still reach the default console output.
        FileHandler fh;

        try {

            fh = new FileHandler("ClientParapheur.log");
            logger.addHandler(fh);
            // Disabling parent handlers sends log records only to the file and keeps them off the
            // console.
            logger.setUseParentHandlers(false);

            FormatterPerso formatter = new FormatterPerso();
            fh.setFormatter(formatter);


        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            // Both failures are only printed, and the program goes on with the logger in its
            // default state.
            ioe.printStackTrace();
        }

        // define the arguments
        MesOptions options = new MesOptions();
        CmdLineParser parser = new CmdLineParser(options);

        //Recuperation de la version
        String version = options.getClass().getPackage().getSpecificationVersion();
        // The version comes from the package manifest's Specification-Version, so this logs
        // "Version: null" when it is run outside a jar that declares it.
        logger.log(Level.INFO, "Version: " + version);

        try {
            // Analyse de la ligne de commande
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.out.println("Probleme sur les parametres, cause: " + e.getLocalizedMessage());
            // The usage text is wrapped at 80 columns before printing, and the program then stops
            // without contacting the service.
            parser.setUsageWidth(80);
            parser.printUsage(System.out);
            logger.log(Level.WARNING, "Probleme sur les parametres, cause: {0}", e.getLocalizedMessage());

            return;
        }

        // test de coherence
        if (options.getIdDossier() == null) {
            // Either the folder id or the folder name is required. When only the name is given,
            // the id is set to an empty string so the service calls never get a null id.
            if (options.getNomDossier() == null) {
                String msg = "Probleme sur les parametres, cause: Le nom ou l'ID du dossier doivent être définis";
                System.out.println(msg);
                parser.setUsageWidth(80);
                parser.printUsage(System.out);
                logger.log(Level.WARNING, msg);
                return;
            } else {
                // pas d'id => on force
                options.setIdDossier("");
            }
        }

        // Ok lecture config et appel du WS.
        ConfigLoader configLoader = new ConfigLoader(options.getConfFile().getAbsolutePath());
        // Endpoint, credentials, truststore and keystore all come from the configuration file, not
        // from the command line.
        ProxyParapheur proxy = new ProxyParapheur(
                configLoader.getEndPoint(),
                configLoader.getUser(),
                configLoader.getPass(),
                configLoader.getTrustStorePath(),
                configLoader.getTrustStorePass(),
                configLoader.getKeyStorePath(),
                configLoader.getKeyStorePass());

        // Avant toute chose, tester l'ECHO pour détecter les problemes de conf !!!
        logger.log(Level.INFO, "Appel d'echo vers i-Parapheur...");
        final String ECHO_STRING = "Hello i-Parapheur, I am the gentle pushdoc bot.";
        // The reply only has to contain the sent text. Any other reply stops the run before a
        // folder is created.
        if (!proxy.appelEcho(ECHO_STRING).contains(ECHO_STRING)) {
            logger.log(Level.INFO, "Connexion impossible vers i-Parapheur, attention au contenu du fichier de configuration");
            System.out.println("Connexion impossible vers i-Parapheur, attention au contenu du fichier de configuration");
            return;
        }

        String retour;
        // A blank display name falls back to the main file's own name. For example, /tmp/acte.xml
        // gives "acte.xml", which then selects the XML branch.
        if (options.getNomDocPrincipal().trim().isEmpty()) {
            options.setNomDocPrincipal(options.getDocumentPrincipal().getName());
        }

        // The check trims the name and ignores case, so "Acte.XML " also takes the XML branch.
        if (options.getNomDocPrincipal().trim().toLowerCase().endsWith(".xml")) {
            // WS appelCreerDossierXML()

            try {
                // The XML call also needs the visual document and the XPath. Annexes, the user and
                // the signature are not passed to it.
                retour = proxy.appelCreerDossierXML(
                        options.getType(),
                        options.getsType(),
                        options.getEmailEmetteur(),
                        options.getIdDossier(),
                        options.getNomDossier(),
                        options.getDocumentPrincipal().getAbsolutePath(),
                        options.getNomDocPrincipal(),
                        options.getDocumentVisu().getAbsolutePath(),
                        options.getxPath(),
                        options.getVisibilite(),
                        options.getMetaDataJson(),
                        options.getDateLimite());

            } catch (Exception e) {
                logger.log(Level.WARNING, e.getLocalizedMessage());
                e.printStackTrace();
                // If creation fails, the placeholder "--vide--" is logged and printed in place of
                // a service reply.
                retour = "--vide--";
            }
        } else {
            // WS appelCreerDossier()

            // Optionnel: tester que le nom d'utilisateur est valide.
            if (options.getUtilisateur() != null && !options.getUtilisateur().isEmpty()) {
                // The user is checked only when a non-empty value is given. The check uses the
                // trimmed name, but the untrimmed value is what gets passed to appelCreerDossier.
                if (!proxy.isUtilisateurExiste(options.getUtilisateur().trim())) {
                    logger.log(Level.WARNING, " Echec, le parametre utilisateur est inexistant dans i-Parapheur.");
                    System.out.println("Echec, le parametre utilisateur est inexistant dans i-Parapheur.");
                    return;
                }
            }

            try {
                // This stays null when no signature file was supplied for the main document.
                String optionalSigPath = null;
                if (options.getSignatureDocumentPrincipal() != null) {
                    optionalSigPath = options.getSignatureDocumentPrincipal().getAbsolutePath();
                }
                retour = proxy.appelCreerDossier(
                        options.getType(),
                        options.getsType(),
                        options.getEmailEmetteur(),
                        options.getIdDossier(),
                        options.getNomDossier(),
                        options.getDocumentPrincipal().getAbsolutePath(),
                        options.getNomDocPrincipal(),
                        options.getVisibilite(),
                        options.getMetaDataJson(),
                        options.getDateLimite(),
                        options.getAnnexesJson(),
                        options.getAnnexeSubDir(),
                        options.getUtilisateur(),
                        optionalSigPath);
            } catch (Exception e) {
                logger.log(Level.WARNING, e.getLocalizedMessage());
                e.printStackTrace();
                retour = "--vide--";
            }
        }

        // Both branches arrive here, so the reply or the placeholder is always written to the log
        // and to standard output.
        logger.log(Level.INFO, " REPONSE de i-Parapheur: {0}", retour);
        System.out.println(retour);
    }

}
