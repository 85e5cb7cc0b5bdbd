/*
 * Checks that both fromString methods trim and ignore case, and that text matching no constant, or
 * null, falls back to rien for ActionArchive and to type for SearchMode instead of throwing.
 */
package org.evvanor.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FromStringTest {

    @Test
    void actionArchiveIgnoreCasseEtEspacesEtRetombeSurRien() {
        assertEquals(ActionArchive.envoyerTDT, ActionArchive.fromString("  ENVOYERtdt "));
        assertEquals(ActionArchive.purgeDirecte, ActionArchive.fromString("purgedirecte"));
        // detruire names no constant, so the fallback applies.
        assertEquals(ActionArchive.rien, ActionArchive.fromString("detruire"));
        assertEquals(ActionArchive.rien, ActionArchive.fromString(null));
    }

    @Test
    void searchModeIgnoreCasseEtEspacesEtRetombeSurType() {
        assertEquals(SearchMode.liste, SearchMode.fromString(" LISTE"));
        assertEquals(SearchMode.type, SearchMode.fromString("dossier"));
        assertEquals(SearchMode.type, SearchMode.fromString(null));
    }
}
