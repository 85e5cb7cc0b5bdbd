/*
 * Reads a UTF-8 properties file once, in the constructor, and answers every later query from it.
 * Most getters return the raw value of a key, or null when the key is absent. actionArchive and
 * searchMode are parsed once at load time, while the numeric and boolean settings are parsed on
 * each call. The file of dossier ids is named by a key but can be replaced with the setter, and
 * getListeIdDossiers reads whichever file is current each time it is called.
 */
package org.evvanor.clientParapheur;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.evvanor.models.ActionArchive;
import org.evvanor.models.SearchMode;

/**
 * Configuration lue dans un fichier de proprietes: les cles sont les noms des getters
 * (endPoint, user, pass, trustAny, actionArchive, ...).
 */
public class ConfigLoader {

    private final Properties properties = new Properties();
    private final ActionArchive actionArchive;
    private final SearchMode searchMode;
    private String fichierListeDossiers;

    /**
     * Un fichier illisible est signale sur la console et termine le programme.
     */
    public ConfigLoader(String path) {
        // A UTF-8 Reader is used because Properties.load on a raw stream would decode the file as
        // ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            System.out.println("Fichier de configuration illisible: " + path + " (" + e.getLocalizedMessage() + ")");
            // Exits the whole JVM, so no caller ever gets a loader built from an unreadable file.
            System.exit(1);
        }
        String action = properties.getProperty("actionArchive");
        // An absent key keeps null, so every doX method returns false, while a present but unknown
        // value becomes rien. Example: the line actionArchive= Purger loads as 'Purger ' because
        // Properties drops only the leading spaces, and fromString then gives purger.
        actionArchive = action == null ? null : ActionArchive.fromString(action);
        // A missing key passes null, which fromString turns into type, so getSearchMode never
        // returns null.
        searchMode = SearchMode.fromString(properties.getProperty("searchMode"));
        fichierListeDossiers = properties.getProperty("fichierListeDossiers");
    }

    /**
     * Values are returned untrimmed, so trailing spaces written in the file stay part of the
     * value.
     */
    public String getEndPoint() { return properties.getProperty("endPoint"); }
    public String getUser() { return properties.getProperty("user"); }
    public String getPass() { return properties.getProperty("pass"); }
    public String getTrustStorePath() { return properties.getProperty("trustStorePath"); }
    public String getTrustStorePass() { return properties.getProperty("trustStorePass"); }
    public String getKeyStorePath() { return properties.getProperty("keyStorePath"); }
    public String getKeyStorePass() { return properties.getProperty("keyStorePass"); }
    public String getTrustAny() { return properties.getProperty("trustAny"); }
    public String getType() { return properties.getProperty("type"); }
    public String getSousType() { return properties.getProperty("sousType"); }
    public String getStatus() { return properties.getProperty("status"); }
    public String getOutputPath() { return properties.getProperty("outputPath"); }

    /** @return le nom du mode de recherche, "type" par defaut */
    public String getSearchMode() { return searchMode.name(); }

    /** @return null si la cle est absente */
    public ActionArchive getActionArchive() { return actionArchive; }

    /**
     * At most one of these six is true, and all are false when the key is absent.
     */
    public boolean doArchive() { return actionArchive == ActionArchive.archiver; }
    public boolean doPurge() { return actionArchive == ActionArchive.purger; }
    public boolean doRien() { return actionArchive == ActionArchive.rien; }
    public boolean doEnvoiTdt() { return actionArchive == ActionArchive.envoyerTDT; }
    public boolean doVisa() { return actionArchive == ActionArchive.viser; }
    public boolean doPurgeDirecte() { return actionArchive == ActionArchive.purgeDirecte; }

    /** @return -1 (pas de limite) par defaut */
    public int getNombreMaxDossiers() { return Integer.parseInt(properties.getProperty("nombreMaxDossiers", "-1").trim()); }

    /** @return le delai en jours, 0 par defaut */
    public int getDelay() { return Integer.parseInt(properties.getProperty("delay", "0").trim()); }

    /**
     * Only 'true', in any letter case, gives true; any other text gives false instead of an error.
     */
    public boolean isNameAsTitre() { return Boolean.parseBoolean(properties.getProperty("nameAsTitre", "false").trim()); }

    /**
     * Takes effect on the next getListeIdDossiers call, which reads the newly named file at that
     * point.
     */
    public void setFichierListeDossiers(String fichierListeDossiers) { this.fichierListeDossiers = fichierListeDossiers; }

    /**
     * @return les identifiants lus dans le fichier fichierListeDossiers, un par ligne, lignes vides ignorees
     */
    public List<String> getListeIdDossiers() {
        List<String> ids = new ArrayList<String>();
        try {
            // The whole file is read on each call, so changes to it are seen without reloading the
            // configuration.
            for (String ligne : Files.readAllLines(Paths.get(fichierListeDossiers), StandardCharsets.UTF_8)) {
                if (!ligne.trim().isEmpty()) {
                    ids.add(ligne.trim());
                }
            }
        } catch (IOException | RuntimeException e) {
            // The RuntimeException branch also covers a missing fichierListeDossiers key, where
            // Paths.get receives null. Either failure is printed and gives an empty list, since
            // readAllLines fails before any id is added.
            System.out.println("Liste de dossiers illisible: " + fichierListeDossiers + " (" + e + ")");
        }
        return ids;
    }
}
