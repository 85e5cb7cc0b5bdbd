/*
 * Command-line entry point that logs to a file, reads and cross-checks its arguments with args4j,
 * builds a ProxyParapheur from a configuration file and checks the link with an echo call. Only
 * when the echo comes back does it create a folder, either from an XML document with a separate
 * visualisation file or from a main document and/or a JSON document list, then prints the reply.
 * The options object is shared state: the checks fill missing fields with empty strings or a file
 * name, and the later calls read those values.
 */
package org.evvanor.clientParapheur;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Pousser des documents vers un ses i-Parapheurs.
 *
 */
public class PusherDeDoc {

    public static void main(final String[] args) {

        // Initialisation des logs.
        Logger logger = Logger.getLogger("LogTout");
        // If the log file cannot be opened, a stack trace is printed and the program goes on;
        // setUseParentHandlers is then never reached, so records still go to the parent console
        // handler.
        try {
            String logFilePath = "ClientParapheur.log";
            FileHandler fh = new FileHandler(logFilePath);
            logger.addHandler(fh);
            // Once the file handler is attached, records are kept off the console so they are not
            // written twice.
            logger.setUseParentHandlers(false);

            // Formateur barebone
            fh.setFormatter(new FormatterPerso());

        } catch (SecurityException | IOException e) {
            e.printStackTrace();
        }

        // Parsing des options (args4j)
        MesOptions options = new MesOptions();
        CmdLineParser parser = new CmdLineParser(options);        
        // This is the Specification-Version read from the package manifest; it is null when the
        // package has none, and "Version: null" is logged.
        String version = options.getClass().getPackage().getSpecificationVersion();
        logger.log(Level.INFO, "Version: " + version);
        
        try {            
            // This fills the fields of options from args; a parse error prints usage and ends main
            // without touching the service.
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.out.println("Probleme sur les parametres, cause: " + e.getLocalizedMessage());
            parser.setUsageWidth(80);
            parser.printUsage(System.out);
            logger.log(Level.WARNING, "Probleme sur les parametres, cause: {0}", e.getLocalizedMessage());
            return;
        }
        
        // At least one of folder ID or folder name is required. With only a name, the ID becomes
        // "" so later calls receive a non-null value. When both are given, both are kept as they
        // are.
        if (options.getIdDossier() == null) {
            if (options.getNomDossier()==null) {
                String msg = "Probleme sur les parametres, cause: " +
                        "Le nom ou l'ID du dossier doivent être définis";
                System.out.println(msg);
                parser.setUsageWidth(80);
                parser.printUsage(System.out);
                logger.log(Level.WARNING, msg);
                return;
            } else {
                // Cas normal, on cree un nouveau dossier.
                options.setIdDossier("");
            }
        }
        
        // The same rule applies to documents: a JSON document list or a main document is required.
        // With only a main document, the list becomes "".
        if (options.getListeDocJson() == null) {
            if (options.getDocumentPrincipal() == null) {
                String msg = "Probleme sur les parametres, cause: il faut une liste de documents ou un document+nom";
                System.out.println(msg);
                parser.setUsageWidth(80);
                parser.printUsage(System.out);
                logger.log(Level.WARNING, msg);
                return;
            } else {
                // Cas normal, on fourni un doc principal d'annexe.
                options.setListeDocJson("");
            }
        }

        // Debut du boulot: LE SERVICE !
        // Le fichier de configuration est specifie par un argument.
        ConfigLoader configLoader = new ConfigLoader(options.getConfFile().getAbsolutePath());

        // Connexion et enregistrement
        ProxyParapheur proxy;
        // trustAny is compared case-insensitively. "yes" uses the three-argument constructor with
        // no stores, "noKeyStore" adds the truststore, and any other value, null included, adds
        // the truststore and the keystore.
        if (StringUtils.equalsIgnoreCase(configLoader.getTrustAny(), "yes")) {
            System.out.println("Attention, on ne controle pas le certificat SSL serveur.");
            proxy = new ProxyParapheur(configLoader.getEndPoint(), configLoader.getUser(), configLoader.getPass());
        } else if (StringUtils.equalsIgnoreCase(configLoader.getTrustAny(), "noKeyStore")) {
            proxy = new ProxyParapheur(configLoader.getEndPoint(), configLoader.getUser(), configLoader.getPass(),
                    configLoader.getTrustStorePath(), configLoader.getTrustStorePass());
        } else {
            System.out.println("Attention, mode old-school AVEC keystore: vraiment ?");
            System.out.println("  Verifiez avec 'ph-check' sur le serveur, s'il y a possibilité d'utiliser " +
                    "getTrustAny=noKeyStore");
            proxy = new ProxyParapheur(configLoader.getEndPoint(), configLoader.getUser(), configLoader.getPass(),
                    configLoader.getTrustStorePath(), configLoader.getTrustStorePass(),
                    configLoader.getKeyStorePath(), configLoader.getKeyStorePass());
        }

        // Verification de la connexion
        logger.log(Level.INFO, "Appel d'echo vers i-Parapheur...");
        String ECHO_STRING = "Hello i-Parapheur, I am the gentle PushDoc bot.";
        // The connection counts as working only if the reply contains the exact sent string.
        // Otherwise a message is printed and no folder is created.
        if (!proxy.appelEcho(ECHO_STRING).contains(ECHO_STRING)) {
            logger.log(Level.INFO, "Connexion impossible vers i-Parapheur, attention au contenu du fichier de configuration");
            System.out.println("Connexion impossible vers i-Parapheur, attention au contenu du fichier de configuration");
        } else {
            logger.log(Level.INFO, "   -> echoed !");


            // THE important part
            if (options.getDocumentPrincipal()==null) {
                options.setNomDocPrincipal("");
            } else if (options.getNomDocPrincipal()==null || options.getNomDocPrincipal().trim().isEmpty()) {
                options.setNomDocPrincipal(options.getDocumentPrincipal().getName());
            }
            
            // Creer dossier
            String retour;

            // The branch depends on the trimmed, lower-cased name, so "Facture.XML " takes the XML
            // path. An empty name, the case with no main document, always takes the other path.
            if (options.getNomDocPrincipal().trim().toLowerCase().endsWith(".xml")) {
                // Cas #1
                // Document XML seul: son content est envoyé tel-quel,
                // la visu sera un fichier à part
                try {
                    retour = ProxyParapheur.appelCreerDossierXML(options.getType(), options.getsType(), 
                            options.getEmailEmetteur(),
                            options.getIdDossier(), options.getNomDossier(), 
                            options.getDocumentPrincipal().getAbsolutePath(), options.getNomDocPrincipal(),
                            options.getDocumentVisu().getAbsolutePath(), options.getxPath(), 
                            options.getVisibilite(), options.getMetaDataJson(), options.getDateLimite());
                } catch (Exception e) {
                    // Any exception from building or sending the call is logged and replaced by
                    // the marker "--vide--", which is then printed like a normal reply.
                    logger.log(Level.WARNING, e.getLocalizedMessage());
                    e.printStackTrace();
                    retour = "--vide--";
                }
            } else {
                // Cas #2
                // Les autres formats prennent la visu
                // Cas #2-a
                // Multi-annexes

                
                if (options.getUtilisateur() != null && !options.getUtilisateur().isEmpty()) {
                    // A given user must exist on the server. If not, main returns before any
                    // creation call is made.
                    if (!ProxyParapheur.isUtilisateurExiste(options.getUtilisateur().trim())) {
                        logger.log(Level.WARNING, " Echec, le parametre utilisateur est inexistant dans i-Parapheur.");
                        System.out.println("Echec, le parametre utilisateur est inexistant dans i-Parapheur.");
                        return;
                    }
                }
                
                // Idem Document unique
                try {
                    // Gère le doc principal ET la liste d'annexes JSON
                    
                    // Signature: Optionelle
                    String optionalSigPath = null;
                    // The signature is optional; without it a null path is passed.
                    if (options.getSignatureDocumentPrincipal()!=null)
                        optionalSigPath = options.getSignatureDocumentPrincipal().getAbsolutePath();

                    // The main document may be absent when only the JSON list was given, so a null
                    // path is passed in that case.
                    String docPrincipalPath;
                    if (options.getDocumentPrincipal() == null)
                        docPrincipalPath = null;
                    else
                        docPrincipalPath = options.getDocumentPrincipal().getAbsolutePath();

                    // Metadata is logged only when it is not blank.
                    if (options.getMetaDataJson()!=null && !options.getMetaDataJson().trim().isEmpty())
                        logger.log(Level.INFO, " json=\t" + options.getMetaDataJson().trim());

                    // The main document, its name and the document list are all passed together;
                    // depending on the earlier checks, the list or the name may be "".
                    retour = ProxyParapheur.appelCreerDossier(options.getType(), options.getsType(),
                            options.getEmailEmetteur(),
                            options.getIdDossier(), options.getNomDossier(), 
                            docPrincipalPath, options.getNomDocPrincipal(), 
                            options.getListeDocJson(),
                            options.getVisibilite(), options.getMetaDataJson(), options.getDateLimite(),
                            options.getAnnexesJson(), options.getAnnexeSubDir(), options.getUtilisateur(),
                            optionalSigPath, options.getAnnotationPublique());
                } catch (Exception e) {
                    logger.log(Level.WARNING, e.getLocalizedMessage());
                    e.printStackTrace();
                    retour = "--vide--";
                }
            }
            
            // Affichage du retour
            logger.log(Level.INFO, " REPONSE de i-Parapheur: {0}", retour);
            // The reply, or "--vide--", is written to standard output as well as to the log.
            System.out.println(retour);
        }
    }
}
