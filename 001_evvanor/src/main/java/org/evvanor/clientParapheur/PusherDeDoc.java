/*
 * Runs a command-line client that sends one document to i-Parapheur and prints the server's reply.
 * It sets up a file log, parses the arguments with args4j into MesOptions, reads connection
 * settings through ConfigLoader and builds a ProxyParapheur from them. An echo call must succeed
 * before any folder is created. After that, the document name picks either the XML folder call
 * (with a visual document and an XPath) or the plain folder call (with annexes and an optional
 * user who must already exist). An early failure returns without printing a reply.
 */
package org.evvanor.clientParapheur;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Main du programme
 *
 */
public class PusherDeDoc {

    public static void main(String[] args) {
        Logger logger = Logger.getLogger("LogTout");
        FileHandler fh;

        // This block configure the logger with handler and formatter 
        try {
            // The relative path is resolved against the working directory, so the log file is
            // written wherever the program is started.
            String logFilePath = "ClientParapheur.log";
            fh = new FileHandler(logFilePath);
            logger.addHandler(fh);
            // Turning off parent handlers keeps records off the console; if the file handler fails
            // to open, this line is skipped and records still reach the parent handlers.
            logger.setUseParentHandlers(false);
            fh.setFormatter(new FormatterPerso());

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Stays at this placeholder when a folder-creation call throws, so the final print then
        // shows it instead of a server reply.
        String retour = "--vide--";
        
        logger.log(Level.INFO, "Version: 1.7 , build 2016-01-20");


        // ***********************************
        // Traitement de la ligne de commande.
        // ***********************************
        // utilisation de args4J pour le traitement de la ligne de commande

        MesOptions options = new MesOptions();
        CmdLineParser parser = new CmdLineParser(options);

        try {
            // parse the arguments.
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            // if there's a problem in the command line,
            // you'll get this exception. this will report
            // an error message.
            System.out.println("Probleme sur les parametres, cause: " + e.getLocalizedMessage());
            // The usage text is printed at 80 columns and the method returns before any
            // configuration or network work.
            parser.setUsageWidth(80);
            parser.printUsage(System.out);
            logger.log(Level.WARNING, "Probleme sur les parametres, cause: {0}", e.getLocalizedMessage());
            return;
        }

        // ***********************************
        // Traitement du fichier de conf
        // ***********************************
        ConfigLoader configLoader;
        // The configuration file named on the command line is read from its absolute path.
        configLoader = new ConfigLoader(options.getConfFile().getAbsolutePath());

        // ***********************************
        // Traitement du parafeur (connecteur web service du clientParapheur)
        // ***********************************
        ProxyParapheur proxy = new ProxyParapheur(
                configLoader.getEndPoint(),
                configLoader.getUser(),
                configLoader.getPass(),
                configLoader.getTrustStorePath(),
                configLoader.getTrustStorePass(),
                configLoader.getKeyStorePath(),
                configLoader.getKeyStorePass());
        
        logger.log(Level.INFO, "Appel d'echo vers i-Parapheur...");
        final String ECHO_STRING = "Hello i-Parapheur, I am the gentle bot.";
        // The connection counts as working only if the echo reply contains the exact text that was
        // sent; otherwise no document is sent.
        if(!proxy.appelEcho(ECHO_STRING).contains(ECHO_STRING)){
            logger.log(Level.INFO, "Connexion impossible vers i-Parapheur, attention au contenu du fichier de configuration");
            System.out.println("Connexion impossible vers i-Parapheur, attention au contenu du fichier de configuration");
            return;
        }
        
        // A blank document name falls back to the file's own name, for example /tmp/acte.PDF gives
        // acte.PDF.
        if (options.getNomDocPrincipal().trim().isEmpty()) {
            options.setNomDocPrincipal(options.getDocumentPrincipal().getName());
        }

        // The suffix test ignores case and surrounding spaces, so "Flux.XML " takes the XML branch
        // while "acte.pdf" takes the other one.
        if (options.getNomDocPrincipal().trim().toLowerCase().endsWith(".xml")) {
            try {
                retour = ProxyParapheur.appelCreerDossierXML(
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
                // The exception is logged and printed, then the flow goes on and prints the
                // placeholder reply.
                logger.log(Level.WARNING, e.getLocalizedMessage());
                e.printStackTrace();
            }
        } else {
            // The user is checked only when one is given; a value of only spaces passes this test
            // and is then checked as an empty name after trimming.
            if (options.getUtilisateur() != null && !options.getUtilisateur().isEmpty()) {
                if (!ProxyParapheur.isUtilisateurExiste(options.getUtilisateur().trim())) {
                    logger.log(Level.WARNING, " Echec, le parametre utilisateur est inexistant dans i-Parapheur.");
                    System.out.println("Echec, le parametre utilisateur est inexistant dans i-Parapheur.");
                    return;
                }
            }
            try {
                retour = ProxyParapheur.appelCreerDossier(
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
                        options.getUtilisateur());
            } catch (Exception e) {
                logger.log(Level.WARNING, e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        // The reply, or the placeholder if creation failed, goes to both the log and standard
        // output.
        logger.log(Level.INFO, " REPONSE de i-Parapheur: {0}", retour);
        System.out.println(retour);
    }

}
