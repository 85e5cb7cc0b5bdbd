/*
 * Runs a command-line batch against a document-signing server, reached through ProxyParapheur's
 * static calls. The batch finds folders ("dossiers") either from a configured list of ids or by a
 * type/subtype/status search. For each folder it either calls a TdT send, forces a visa, purges,
 * or copies the folder to disk and then archives, purges or leaves it. main sets up a file logger,
 * reads ConfigLoader, builds the proxy according to the trust setting, and then either runs that
 * batch or treats each argument as a command (version, help, ping, list, ListAndDate and others).
 * The static fields are shared by main and the helpers, so configLoader must be set before any
 * helper runs.
 */
package org.evvanor.clientParapheur;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.net.ssl.SSLSocketFactory;

import org.evvanor.clientCdc.ConnectCdc;
import org.evvanor.spring_ws.iparapheur._1.GetDossierResponse;
import org.evvanor.spring_ws.iparapheur._1.GetHistoDossierResponse;
import org.evvanor.spring_ws.iparapheur._1.LogDossier;
import org.evvanor.spring_ws.iparapheur._1.RechercherDossiersResponse;

public class Client {

    /**
     * Printed by the "version" command and embedded in the "help" text.
     */
    private static String VERSION_STR = "Version: 1.10 , build 2016-05-09";
    // default config file path
    private static String cnfFilePath = "conf.cf";
    /**
     * Replaced for each folder by traiteDossier, traiteDossierRejete and the ListAndDate command;
     * purgeDossier reads whatever instance was stored last.
     */
    static DocumentExploiteur documentExploiteur;
    /**
     * Only assigned here; every server call in this class goes through static methods of
     * ProxyParapheur, not through this instance.
     */
    static ProxyParapheur proxy;
    static ConfigLoader configLoader;

    public static void main( String[] args ) {

        // Records go to ClientParapheur.log only once the handler is attached and
        // setUseParentHandlers(false) has run. If the file can't be opened, the stack trace is
        // printed, those steps are skipped, and the run continues with the logger's default parent
        // handlers.
        Logger logger = Logger.getLogger( "org.evvanor.clientParapheur" );
        FileHandler fh;

        try {
            String logFilePath = "ClientParapheur.log";
            // A FileHandler built from a plain pattern does not append, so each run overwrites the
            // log of the previous one.
            fh = new FileHandler( logFilePath );
            logger.addHandler( fh );
            logger.setUseParentHandlers( false );
            fh.setFormatter( new FormatterPerso() );
        } catch ( SecurityException e ) {
            e.printStackTrace();
        } catch ( IOException e1 ) {
            e1.printStackTrace();
        }

        // Only args[0] is read as an option. Example: "--config=test.cf" loads test.cf, while
        // "--listeDossiersPath=ids.txt" loads the default conf.cf and then overrides the id list
        // file. A command such as "list" in first place also loads conf.cf. A "--config=" given
        // second is never used for loading; the command loop only logs it.
        if ( args.length >= 1 ) {
            if ( args[0].startsWith( "--config=" ) ) {
                cnfFilePath = args[0].substring( "--config=".length() );
            }
            logger.log( Level.INFO, "Utilisation de la configuration \"{0}\"", cnfFilePath );
            configLoader = new ConfigLoader( cnfFilePath );
            // Must run after the ConfigLoader is built, because the override is applied through a
            // setter on that loader.
            if ( args[0].startsWith( "--listeDossiersPath=" ) ) {
                configLoader.setFichierListeDossiers( args[0].substring( "--listeDossiersPath=".length() ) );
            }
        } else {
            configLoader = new ConfigLoader( cnfFilePath );
        }
        // var local de securité si l'on veut pas verifier le certif serveur.
        if ( "yes".equalsIgnoreCase( configLoader.getTrustAny() ) ) {
            System.out.println( "Attention, on ne controle pas le certificat SSL serveur (mauvaise pratique)" );
            // The "yes" trust value builds the proxy from endpoint and credentials alone, with no
            // truststore or keystore paths.
            proxy = new ProxyParapheur( configLoader.getEndPoint(), configLoader.getUser(),
                    configLoader.getPass() );
        } else if ( "cdcfast".equalsIgnoreCase( configLoader.getTrustAny() ) ) {
            System.out.println( "Attention, on ne se connecte pas à i-Parapheur, mais à FAST pour tester la connexion." );
            // With this trust value no proxy is built at all; the run goes on to the default batch
            // or to the commands unchanged.
            proxy = null;
        } else {
            // Any other value takes this branch, including a null from getTrustAny, since
            // equalsIgnoreCase on a literal returns false for null. The truststore and keystore
            // paths and passwords are then handed to the proxy.
            proxy = new ProxyParapheur( configLoader.getEndPoint(), configLoader.getUser(), configLoader.getPass(),
                    configLoader.getTrustStorePath(), configLoader.getTrustStorePass(),
                    configLoader.getKeyStorePath(), configLoader.getKeyStorePass() );
        }

        // The default run happens only with no argument or with one lone "--config=" or
        // "--listeDossiersPath=" argument. Two or more arguments, or any other single argument,
        // take the command loop below instead.
        if ( args.length <= 1 && ( args.length != 1 || args[0].startsWith( "--config=" )
                || args[0].startsWith( "--listeDossiersPath=" ) ) ) {
            // default case
            pingServerOrDie( logger );
            // pingServerOrDie has already ended the process if the server did not echo, so these
            // calls only run against a server that answered.
            logger.log( Level.INFO, "appelGetTypes, appelGetListeMetaDonnees" );
            // The return value is not kept here.
            ProxyParapheur.appelGetTypes();
            // Fetched once per run and handed to every writeDossier call below, so all folders are
            // written against the same metadata list.
            ListeMetaDonnees listeMetaDonnees = ProxyParapheur.appelGetListeMetaDonnees();

            // The configured status selects the action for each folder in both search modes below.
            String status = configLoader.getStatus();

            // In "liste" mode the ids come from the configuration instead of a server search, and
            // main returns after the loop, so the type/status search below never runs.
            if ( "liste".equalsIgnoreCase( configLoader.getSearchMode() ) ) {
                ///////////////////////////////
                /// mode dossier par dossier
                ///////////////////////////////

                int nombreMaxDossiers = configLoader.getNombreMaxDossiers();
                // i counts the folders already started, and nombreMaxDossiers == -1 means no
                // limit. Example: with a maximum of 2 and five ids, the first two iterations run
                // (i becomes 1, then 2), and the third sees i >= 2 and returns, so exactly two
                // folders are handled.
                int i = 0;
                logger.log( Level.INFO, "Nombre de dossier(s) disponibles pour traitement (liste): {0}", configLoader.getListeIdDossiers().size() );
                for ( String idDossier : configLoader.getListeIdDossiers() ) {
                    if ( nombreMaxDossiers != -1 && i >= nombreMaxDossiers ) {
                        return; // STOP !
                    }
                    i++;
                    // Branches are tried in order and the first match wins. PretTdT with the
                    // TdT-send action calls the send. Archive status with archive or purge, or any
                    // status when the action is "rien", goes to traiteDossier. Rejete with purge
                    // goes through a name search first.
                    if ( "PretTdT".equalsIgnoreCase( status ) && configLoader.doEnvoiTdt() ) {
                        // action ENVOI_TDT
                        ProxyParapheur.appelEnvoiTdt( idDossier );
                    } else if ( ( "Archive".equalsIgnoreCase( status )
                            && ( configLoader.doArchive() || configLoader.doPurge() ) )
                            || ( configLoader.doRien() ) ) {
                        traiteDossier( logger, listeMetaDonnees, idDossier );
                    } else if ( ( "Rejete".equalsIgnoreCase( status ) && configLoader.doPurge() )
                            || ( configLoader.doRien() ) ) {
                        // The rejected-folder path runs only when the search by this id returns
                        // exactly one entry whose status starts with "Rejet". Zero or several
                        // matches are logged as a warning together with the match count.
                        RechercherDossiersResponse search = ProxyParapheur.appelRechercheDossier( idDossier );
                        if ( ( search.getLogDossier().size() == 1 )
                                && ( search.getLogDossier().get( 0 ).getStatus().startsWith( "Rejet" ) ) ) {
                            traiteDossierRejete( logger, listeMetaDonnees, idDossier );
                        } else {
                            logger.log( Level.WARNING, "Traitement impossible avec status={0}, actionArchive={1}, sur dossier={2}",
                                    new Object[]{status, configLoader.getActionArchive(), idDossier} );
                            logger.log( Level.WARNING, "## info: la recherche sur le nom a donné {0} résultat(s).",
                                    search.getLogDossier().size() );
                        }
                    } else {
                        logger.log( Level.WARNING, "Traitement impossible avec status={0}, actionArchive={1}, sur dossier={2}",
                                new Object[]{status, configLoader.getActionArchive(), idDossier} );
                    }
                    try {
                        // Pauses one second after every folder, including the last. An interrupt
                        // restores the thread's interrupt flag and the loop goes on.
                        Thread.sleep( 1000 );                 //1000 milliseconds is one second.
                    } catch ( InterruptedException ex ) {
                        Thread.currentThread().interrupt();
                    }
                }
                return;
            }

            /////////////////////////////////////////////////////////
            /// mode par RechercherDossier avec criteres type/status
            /////////////////////////////////////////////////////////
            String type = configLoader.getType();
            // Any "*" in the type means "no filter" and sends null to the search; both "*" and
            // "ABC*" become null. The subtype below follows the same rule.
            if ( type != null && type.contains( "*" ) ) {
                type = null;
            }

            String sousType = configLoader.getSousType();
            if ( sousType != null && sousType.contains( "*" ) ) {
                sousType = null;
            }

            logger.log( Level.INFO, "RechercherDossier(" + type + ", " + sousType + ", " + status + ") " );
            RechercherDossiersResponse dossiers = ProxyParapheur.appelRechercheDossier( type, sousType, status );
            // Without an actionArchive setting nothing is processed in this mode, whatever the
            // status.
            if ( dossiers.getLogDossier() != null && configLoader.getActionArchive() != null ) {
                int nombreMaxDossiers = configLoader.getNombreMaxDossiers();
                int i = 0;
                logger.log( Level.INFO, "Nombre de dossier(s) disponibles pour traitement: {0}", dossiers.getLogDossier().size() );
                for ( LogDossier dossier : dossiers.getLogDossier() ) {
                    if ( nombreMaxDossiers != -1 && i >= nombreMaxDossiers ) {
                        return; // STOP !
                    }
                    i++;
                    // First match wins, with these cases. PretTdT plus the TdT-send action calls
                    // the send. PretVisa or PretTdT plus "rien" copies the folder. PretVisa,
                    // EnCoursTransmission or PretTdT plus visa forces a visa. Archive plus
                    // archive, purge or rien copies the folder. Archive plus direct purge purges
                    // without copying. Rejete plus archive, purge or rien goes to the
                    // rejected-folder path.
                    if ( "PretTdT".equalsIgnoreCase( status ) && configLoader.doEnvoiTdt() ) {
                        // action ENVOI_TDT
                        logger.log( Level.INFO, "Envoi TDT de ''{0}''", dossier.getNom() );
                        // The folder's name is the identifier passed to every server call in this
                        // loop.
                        ProxyParapheur.appelEnvoiTdt( dossier.getNom() );
                    } else if ( ( "PretVisa".equalsIgnoreCase( status )
                            || "PretTdT".equalsIgnoreCase( status ) )
                            && configLoader.doRien() ) {
                        // action RIEN
                        traiteLogDossier( logger, listeMetaDonnees, dossier );
                    } else if ( ( "PretVisa".equalsIgnoreCase( status )
                            || "EnCoursTransmission".equalsIgnoreCase( status )
                            || "PretTdT".equalsIgnoreCase( status ) )
                            && configLoader.doVisa() ) {
                        // action VISA
                        ProxyParapheur.appelForcerVisa( dossier.getNom() );
                    } else if ( ( "Archive".equalsIgnoreCase( status ) )
                            && ( ( configLoader.doArchive() ) || ( configLoader.doPurge() ) || ( configLoader.doRien() ) ) ) {
                        traiteLogDossier( logger, listeMetaDonnees, dossier );
                    } else if ( ( "Archive".equalsIgnoreCase( status ) )
                            && ( configLoader.doPurgeDirecte() ) ) {
                        // Direct purge never writes the folder to disk; purgeDossier only checks
                        // accessibility and age first.
                        purgeDossier( logger, dossier );
                    } else if ( ( "Rejete".equalsIgnoreCase( status ) )
                            && ( ( configLoader.doArchive() ) || ( configLoader.doPurge() ) || ( configLoader.doRien() ) ) ) {
                        traiteLogDossierRejete( logger, listeMetaDonnees, dossier );
                    } else {
                        logger.log( Level.WARNING, "Traitement impossible avec status=\"{0}\", actionArchive=\"{1}\", sur dossier=\"{2}\"",
                                new Object[]{status, configLoader.getActionArchive(), dossier.getNom()} );
                    }
                    try {
                        Thread.sleep( 1000 );                 //1000 milliseconds is one second.
                    } catch ( InterruptedException ex ) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else {
            // SWITCH COMMANDES
            for ( String arg : args ) {
                // Every argument is handled in turn, so "version ping" prints the version and then
                // pings. An argument matching no command only prints the unknown-command message.
                System.out.println( "Commande détectée:\t" + arg );
                if ( "version".equalsIgnoreCase( arg ) ) {
                    System.out.println( VERSION_STR );
                } else if ( "help".equalsIgnoreCase( arg ) ) {
                    System.out.println( "Usage:  java -jar iparapheurgetdoc.jar [cmd] [--config=configCustom.cf]\n\n"
                            + "Arguments possibles: \n"
                            + " * version : donne la version (" + VERSION_STR + ")\n"
                            + " * help : cette commande\n"
                            + " * keys : (TODO) verifie utilisabilite des keystores.\n"
                            + " * ping : tente une connexion au serveur, et logge le resultat.\n"
                            + " * list : donne la liste les dossiers i-Parapheur compatibles avec le contenu du fichier de config.\n"
                            + " * ListAndDate : donne des infos supp, comme la date et le status des dossiers qui matchent les criteres." );
                } else if ( "ping".equalsIgnoreCase( arg ) ) {
                    // Unlike pingServerOrDie, a wrong or missing echo here only prints and logs
                    // the reply; the loop continues.
                    String response = ProxyParapheur.appelEcho( "Est-ce que tu bluffes Martoni ?" );
                    System.out.println( "Reponse au ping: " + response );
                    logger.log( Level.INFO, " Réponse d''echo : {0}", response );
                } else if ( "keys".equalsIgnoreCase( arg ) ) {
                    System.out.println( "TODO!!!!!! Vérification du couple keystore / truststore en cours...." );
                } else if ( "list".equalsIgnoreCase( arg ) ) {
                    System.out.println( "Voir le resultat du LIST dans le fichier de log." );
                    // Results go to the log file only; the console just points to it.
                    if ( "liste".equalsIgnoreCase( configLoader.getSearchMode() ) ) {
                        for ( String idDossier : configLoader.getListeIdDossiers() ) {
                            RechercherDossiersResponse res = ProxyParapheur.appelRechercheDossier( idDossier );
                            // Uses the same exactly-one-match rule as the batch; zero or several
                            // results are reported as not found.
                            if ( res.getLogDossier().size() == 1 ) {
                                logger.log( Level.INFO, "Dossier \"{0}\": accessible={1}, status={2}",
                                        new Object[]{idDossier, res.getLogDossier().get( 0 ).getAccessible(), res.getLogDossier().get( 0 ).getStatus()} );
                            } else {
                                logger.log( Level.INFO, "Dossier \"{0}\": INTROUVABLE", idDossier );
                            }
                        }
                    } else {
                        // mode par RechercherDossier avec criteres type/status
                        String type = configLoader.getType();
                        String status = configLoader.getStatus();
                        if ( type != null && type.contains( "*" ) ) {
                            type = null;
                        }
                        String sousType = configLoader.getSousType();
                        if ( sousType != null && sousType.contains( "*" ) ) {
                            sousType = null;
                        }
                        logger.log( Level.INFO, "RechercherDossier(" + type + ", " + sousType + ", " + status + ") " );
                        RechercherDossiersResponse dossiers = ProxyParapheur.appelRechercheDossier( type, sousType, status );
                        // Unlike the default batch, listing doesn't require actionArchive to be
                        // set.
                        if ( dossiers.getLogDossier() != null ) {
                            for ( LogDossier dossier : dossiers.getLogDossier() ) {
                                logger.log( Level.INFO, "Dossier \"{0}\": accessible={1}, status=\"{2}\"",
                                        new Object[]{dossier.getNom(), dossier.getAccessible(), dossier.getStatus()} );
                            }
                        }
                    }
                } else if ( "ListAndDate".equalsIgnoreCase( arg ) ) {
                    System.out.println( "Voir le resultat du ''ListAndDate'' dans le fichier de log." );
                    if ( "liste".equalsIgnoreCase( configLoader.getSearchMode() ) ) {
                        logger.log( Level.INFO, "Inutilisable avec le searchMode ''liste'' pour le moment... :-(" );
                    } else {
                        String type = configLoader.getType();
                        String status = configLoader.getStatus();
                        if ( type != null && type.contains( "*" ) ) {
                            type = null;
                        }
                        String sousType = configLoader.getSousType();
                        if ( sousType != null && sousType.contains( "*" ) ) {
                            sousType = null;
                        }
                        RechercherDossiersResponse dossiers = ProxyParapheur.appelRechercheDossier( type, sousType, status );
                        //TODO faire le infos supplementaires... et les detailler.
                        if ( dossiers.getLogDossier() != null ) {
                            GetHistoDossierResponse histoDossier;
                            for ( LogDossier dossier : dossiers.getLogDossier() ) {
                                // The pattern indices differ from the array order, so each line
                                // reads timestamp###accessible###status###name.
                                logger.log( Level.INFO, "{1}###{2}###{3}###{0}",
                                        new Object[]{dossier.getNom(), dossier.getTimestamp(), dossier.getAccessible(), dossier.getStatus()} );
                                // For each folder this fetches the history and builds a
                                // DocumentExploiteur from the name, then only logs when the folder
                                // is too young; nothing is written, archived or purged by this
                                // command.
                                histoDossier = ProxyParapheur.appelGetHistoDossier( dossier.getNom() );
                                documentExploiteur = new DocumentExploiteur( dossier.getNom() );
                                if ( documentExploiteur == null ) {
                                    logger.log( Level.INFO, "c'est null" );
                                    continue;
                                }
                                if ( !documentExploiteur.isOldEnough( histoDossier, configLoader.getDelay() ) ) {
                                    logger.log( Level.INFO, "  Le dossier : ''{0}'' n''est pas assez vieux, alors pas touche.", dossier.getNom() );
                                    continue;
                                }
                            }
                        }
                    }
                } else if ( "testcdcfast".equalsIgnoreCase( arg ) ) {
                    // This command prints JVM cryptography information and then runs a single
                    // connection test through ConnectCdc; it doesn't use the proxy.
                    System.out.println( "Java Version: " + System.getProperty( "java.version" ) );

                    boolean unlimited = false;

                    try {
                        // "unlimited" becomes true only when the maximum allowed RC5 key length is
                        // at least 256. A NoSuchAlgorithmException prints its trace and leaves it
                        // false.
                        unlimited = Cipher.getMaxAllowedKeyLength( "RC5" ) >= 256;
                        int maxKeyLen = Cipher.getMaxAllowedKeyLength( "AES" );
                        System.out.println( "AES max key length =  " + maxKeyLen );
                        // The default and supported cipher suites are both sorted before printing
                        // so the two lists can be compared line by line.
                        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                        String[] defaultCS = factory.getDefaultCipherSuites();
                        Arrays.sort( defaultCS );
                        System.out.println( Arrays.toString( defaultCS ) );
                        String[] enabledCS = factory.getSupportedCipherSuites();
                        Arrays.sort( enabledCS );
                        System.out.println( Arrays.toString( enabledCS ) );
                    } catch ( NoSuchAlgorithmException e ) {
                        e.printStackTrace();
                    }
                    System.out.println( "Unlimited cryptography enabled: " + unlimited );

                    // TEST CONNEXION CDCFAST
                    HashMap<String, String> lamap = new HashMap<String, String>();
                    // ConnectCdc receives the keystore path and password from the configuration,
                    // plus a fixed port and server host.
                    lamap.put( "name", configLoader.getKeyStorePath() );
                    lamap.put( "password", configLoader.getKeyStorePass() );
                    lamap.put( "port", "443" );
                    lamap.put( "serverAddress", "parapheur.cdcfast.fr" );
                    String cinematique = "pes";
                    String codeColl = "221500010";

                    try {
                        ConnectCdc cnx = new ConnectCdc( logger, lamap );
                        String baseUrl = "https://" + lamap.get( "serverAddress" ) + ":" + lamap.get( "port" );
                        String inFolder = baseUrl + ConnectCdc.URL_HELIOS_IMPORTER_FICHIER + codeColl + "/in/" + cinematique;
                        boolean res = cnx.testConnectFileExists( logger, lamap, inFolder );
                        logger.log( Level.INFO, "resultat cnx : " + res );
                    } catch ( IOException ex ) {
                        logger.log( Level.SEVERE, "connexion impossible:" + ex.getLocalizedMessage() );
                    }


                } else if ( arg.startsWith( "--config=" ) ) {
                    // By this point the configuration was loaded from args[0] only, so a
                    // "--config=" argument found here is just logged.
                    logger.log( Level.INFO, "Fichier de configuration utilisé: {0}", arg.substring( "--config=".length() ) );
                } else {
                    // Unknown commands are reported on the console only, and the loop moves on to
                    // the next argument.
                    System.out.println( "\tCette commande est inconnue dans cette version." );
                }
            }
        }
    }

    /**
     * Logs the search entry and then calls traiteDossier in both branches. The accessible flag
     * changes only the log message, not whether the folder is handled.
     */
    private static void traiteLogDossier( Logger logger, ListeMetaDonnees listeMetaDonnees, LogDossier dossier ) {
        logger.log( Level.INFO, "Info sur Dossier: ''{0}'', accessible={1}, cause=[{2}]",
                new Object[]{dossier.getNom(), dossier.getAccessible(), dossier.getAnnotation()} );
        if ( dossier.getAccessible().equals( "OK" ) ) {
            traiteDossier( logger, listeMetaDonnees, dossier.getNom() );
        } else {
            // on tente quand meme, on sait jamais.
            logger.log( Level.INFO, " Le dossier : {0} n''est pas accessible - On tente quand meme...", dossier.getNom() );
            traiteDossier( logger, listeMetaDonnees, dossier.getNom() );
        }
    }

    /**
     * Same as traiteLogDossier, but hands over to the rejected-folder handler.
     */
    private static void traiteLogDossierRejete( Logger logger, ListeMetaDonnees listeMetaDonnees, LogDossier dossier ) {
        logger.log( Level.INFO, "Info sur Dossier: ''{0}'', accessible={1}, cause=[{2}]",
                new Object[]{ dossier.getNom(), dossier.getAccessible(), dossier.getAnnotation() } );
        if ( dossier.getAccessible().equals( "OK" ) ) {
            traiteDossierRejete( logger, listeMetaDonnees, dossier.getNom() );
        } else {
            // on tente quand meme, on sait jamais.
            logger.log( Level.INFO, " Le dossier : {0} n''est pas accessible - On tente quand meme...", dossier.getNom() );
            traiteDossierRejete( logger, listeMetaDonnees, dossier.getNom() );
        }
    }

    /**
     * Steps run in a fixed order: fetch the folder, build the DocumentExploiteur from it, fetch
     * the history, stop if the folder is younger than the configured delay, write to disk, and
     * only after a successful write apply the archive action.
     */
    private static void traiteDossier( Logger logger, ListeMetaDonnees listeMetaDonnees, String idDossier ) {
        GetDossierResponse monDossier;
        GetHistoDossierResponse histoDossier;
        // standard, appelGetDossier etc..
        monDossier = ProxyParapheur.appelGetDossier( idDossier );
        logger.log( Level.INFO, "Dossier '" + idDossier + "', resultat recup=" + monDossier.getMessageRetour().getMessage() );
        // Stored in the shared field, so later calls to purgeDossier use this instance.
        documentExploiteur = new DocumentExploiteur( monDossier );
        histoDossier = ProxyParapheur.appelGetHistoDossier( idDossier );
        // The delay comes from the configuration and is given in days, as the log message states.
        // A folder that is too young is left untouched, with no copy and no archive action.
        if ( !documentExploiteur.isOldEnough( histoDossier, configLoader.getDelay() ) ) {
            logger.log( Level.INFO, "  Le dossier : ''{0}'' n''est pas assez vieux (délai= {1} jours), alors pas touche.", new Object[]{idDossier, configLoader.getDelay()} );
            return;
        }
        logger.log( Level.INFO, " Le dossier : {0} est signé ! \n-      Copie sur disque", idDossier );

        // write on DISK !
        boolean success = documentExploiteur.writeDossier( configLoader.getOutputPath(), configLoader.isNameAsTitre(), histoDossier, listeMetaDonnees );
        // Archive and purge happen only after a successful copy, so a failed write leaves the
        // folder on the server. When both flags are set, archive is checked first and wins.
        if ( success ) {
            if ( configLoader.getActionArchive() != null ) {
                if ( configLoader.doArchive() ) {
                    logger.log( Level.INFO, "  Copie effectuée, archivage du dossier : {0}", idDossier );
                    String msg = ProxyParapheur.appelArchiverDossier( idDossier );
                    logger.log( Level.INFO, "\t{0}", msg );
                } else if ( configLoader.doPurge() ) {
                    logger.log( Level.INFO, "  Copie effectuée, purge du dossier : {0}", idDossier );
                    String msg = ProxyParapheur.appelPurgerDossier( idDossier );
                    logger.log( Level.INFO, "\t{0}", msg );
                } else {
                    logger.log( Level.INFO, "  Copie effectuée, dossier [{0}] laissé en l''état.", idDossier );
                }
            } else {
                logger.log( Level.INFO, "  Copie effectuée, dossier [{0}] laissé en l''état (absence de ActionArchive).", idDossier );
            }
        } else {
            logger.log( Level.WARNING, "Impossible d''enregistrer le dossier {0} dans {1}",
                    new Object[]{ idDossier, configLoader.getOutputPath() } );
        }
    }

    /**
     * Purges without fetching or writing the folder. The age check calls isOldEnough on the
     * DocumentExploiteur last stored in the shared field, passing this folder's history.
     */
    private static void purgeDossier( Logger logger, LogDossier dossier ) {
        String idDossier = dossier.getNom();
        logger.log( Level.INFO, "Info sur Dossier: ''{0}'', accessible={1}, cause=[{2}]",
                new Object[]{ dossier.getNom(), dossier.getAccessible(), dossier.getAnnotation() } );
        logger.log( Level.INFO, "  Purge inconditionnelle du dossier : {0}", idDossier );
        // Only folders whose accessible flag is exactly "OK" are checked and purged; any other
        // value is only logged.
        if ( dossier.getAccessible().equals( "OK" ) ) {
            GetHistoDossierResponse histoDossier;
            histoDossier = ProxyParapheur.appelGetHistoDossier( idDossier );
            if ( !documentExploiteur.isOldEnough( histoDossier, configLoader.getDelay() ) ) {
                logger.log( Level.INFO, "  Le dossier : ''{0}'' n''est pas assez vieux (délai= {1} jours), alors pas touche.", new Object[]{idDossier, configLoader.getDelay()} );
                return;
            }
            String msg = ProxyParapheur.appelPurgerDossier( dossier.getNom() );
            logger.log( Level.INFO, "\t{0}", msg );
        } else {
            logger.log( Level.INFO, " Le dossier : {0} n''est pas accessible.", dossier.getNom() );
        }
    }

    /**
     * Same order as traiteDossier: fetch, age check, write, then act. For rejected folders,
     * though, the archive action makes no server call, and purge calls appelEffacerDossierRejete
     * instead of appelPurgerDossier.
     */
    private static void traiteDossierRejete( Logger logger, ListeMetaDonnees listeMetaDonnees, String idDossier ) {
        GetDossierResponse monDossier;
        GetHistoDossierResponse histoDossier;
        // standard, appelGetDossier etc..
        monDossier = ProxyParapheur.appelGetDossier( idDossier );
        logger.log( Level.INFO, "Dossier rejeté '" + idDossier + "', resultat recup=" + monDossier.getMessageRetour().getMessage() );
        documentExploiteur = new DocumentExploiteur( monDossier );
        histoDossier = ProxyParapheur.appelGetHistoDossier( idDossier );
        if ( !documentExploiteur.isOldEnough( histoDossier, configLoader.getDelay() ) ) {
            logger.log( Level.INFO, "  Le dossier : ''{0}'' n''est pas assez vieux (délai= {1} jours), alors pas touche pour le moment.", new Object[]{idDossier, Integer.toString(configLoader.getDelay())} );
            return;
        }
        logger.log( Level.INFO, " Le dossier : {0} est signé ! \n-      Copie sur disque", idDossier );

        // write on DISK !
        boolean success = documentExploiteur.writeDossier( configLoader.getOutputPath(), configLoader.isNameAsTitre(), histoDossier, listeMetaDonnees );
        if ( success ) {
            if ( configLoader.getActionArchive() != null ) {
                if ( configLoader.doArchive() ) {
                    // The message has no {0} placeholder, so idDossier doesn't appear in this log
                    // line.
                    logger.log( Level.INFO, "  Copie effectuée, mais archivage impossible par WebService!", idDossier );
                } else if ( configLoader.doPurge() ) {
                    logger.log( Level.INFO, "  Copie effectuée, purge du dossier : {0}", idDossier );
                    String msg = ProxyParapheur.appelEffacerDossierRejete( idDossier );
                    logger.log( Level.INFO, "\t{0}", msg );
                } else {
                    logger.log( Level.INFO, "  Copie effectuée, dossier [{0}] laissé en l''état.", idDossier );
                }
            } else {
                logger.log( Level.INFO, "  Copie effectuée, dossier [{0}] laissé en l''état (absence de ActionArchive).", idDossier );
            }
        } else {
            logger.log( Level.WARNING, "Impossible d''enregistrer le dossier {0} dans {1}",
                    new Object[]{ idDossier, configLoader.getOutputPath() } );
        }
    }

    /**
     * Sends a fixed text and requires it back in the reply. The default batch calls this before
     * any other server request.
     */
    private static void pingServerOrDie( Logger logger ) {
        String ECHO_STRING = "Hello i-Parapheur, I am the getdoc bot.";
        String daPing = ProxyParapheur.appelEcho( ECHO_STRING );
        // The server must echo back the sent text. On any other reply the run logs the config path
        // and ends with exit status 1.
        if ( !daPing.contains( ECHO_STRING ) ) {
            logger.log( Level.SEVERE, "Connexion impossible vers iParapheur, attention au contenu de {0}.\nFin du programme.",
                    cnfFilePath );
            // Status 1 ends the whole process here, so no types, metadata or folders are requested
            // from an unreachable server.
            System.exit( 1 );
        }
    }

} // end of class Client
