/*
 * Writes small property files into a per-test temporary folder and checks how ConfigLoader reads
 * them. It covers the absent, known and unknown cases of actionArchive, the searchMode fallback
 * with the numeric and boolean defaults, and reading the id list before and after switching its
 * file.
 */
package org.evvanor.clientParapheur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.evvanor.models.ActionArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLoaderTest {

    @TempDir
    Path dir;

    private ConfigLoader charge(String contenu) throws Exception {
        // Every call rewrites the same conf.cf; earlier loaders are unaffected because they read
        // the file when they were built.
        Path conf = dir.resolve("conf.cf");
        Files.write(conf, contenu.getBytes("UTF-8"));
        return new ConfigLoader(conf.toString());
    }

    @Test
    void actionArchiveAbsenteConnueOuInconnue() throws Exception {
        ConfigLoader absente = charge("user=u\n");
        assertNull(absente.getActionArchive());
        assertFalse(absente.doRien() || absente.doArchive() || absente.doPurge());

        // ' Purger ' checks trimming and letter case together.
        ConfigLoader purge = charge("actionArchive= Purger \n");
        assertEquals(ActionArchive.purger, purge.getActionArchive());
        assertTrue(purge.doPurge());
        assertFalse(purge.doArchive() || purge.doPurgeDirecte() || purge.doRien());

        ConfigLoader inconnue = charge("actionArchive=bruler\n");
        assertEquals(ActionArchive.rien, inconnue.getActionArchive());
        assertTrue(inconnue.doRien());
        assertFalse(inconnue.doEnvoiTdt() || inconnue.doVisa());
    }

    @Test
    void searchModeEtValeursParDefaut() throws Exception {
        // An unknown searchMode falls back to type, and with no other keys every default shows.
        ConfigLoader defauts = charge("searchMode=n'importe\n");
        assertEquals("type", defauts.getSearchMode());
        assertEquals(-1, defauts.getNombreMaxDossiers());
        assertEquals(0, defauts.getDelay());
        assertFalse(defauts.isNameAsTitre());

        ConfigLoader lus = charge("searchMode=LISTE\nnombreMaxDossiers=3\ndelay=30\nnameAsTitre=true\nendPoint=http://h/ws\n");
        assertEquals("liste", lus.getSearchMode());
        assertEquals(3, lus.getNombreMaxDossiers());
        assertEquals(30, lus.getDelay());
        assertTrue(lus.isNameAsTitre());
        assertEquals("http://h/ws", lus.getEndPoint());
    }

    @Test
    void listeDesDossiersLueDansLeFichierIndique() throws Exception {
        // The blank line is skipped and '  B-2 ' is trimmed, which gives [A-1, B-2].
        Files.write(dir.resolve("ids.txt"), "A-1\n\n  B-2 \n".getBytes("UTF-8"));
        Files.write(dir.resolve("autre.txt"), "C-3\n".getBytes("UTF-8"));
        // Backslashes become slashes because a backslash is an escape character in a properties
        // file and would be lost from a Windows path.
        ConfigLoader conf = charge("fichierListeDossiers=" + dir.resolve("ids.txt").toString().replace("\\", "/") + "\n");
        assertEquals(Arrays.asList("A-1", "B-2"), conf.getListeIdDossiers());
        // The setter value is not parsed as a property, so this path needs no such conversion.
        conf.setFichierListeDossiers(dir.resolve("autre.txt").toString());
        assertEquals(Arrays.asList("C-3"), conf.getListeIdDossiers());
    }
}
