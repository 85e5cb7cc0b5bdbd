/*
 * Holds the metadata definitions known to the service as two maps keyed by short name, one giving
 * the long label and one the nature, and answers lookups on them. ProxyParapheur builds one from
 * each GetListeMetaDonnees reply and uses isKeyExists to filter the keys of JSON metadata.
 */
package org.evvanor.clientParapheur;

import java.util.HashMap;
import java.util.Iterator;

import org.evvanor.spring_ws.iparapheur._1.GetListeMetaDonneesResponse;
import org.evvanor.spring_ws.iparapheur._1.MetaDonneeDefinition;
import org.evvanor.spring_ws.iparapheur._1.NatureMetaDonnee;

public class ListeMetaDonnees {
    /**
     * Built from a reply, both maps have the same key set; isKeyExists consults only the label
     * map.
     */
    private HashMap<String, String> pLibelles;
    private HashMap<String, NatureMetaDonnee> pNatures;

    /**
     * Constructeur à partir de listes déjà construites.
     * @param pListe libellés indexés par nom court
     * @param pNatures natures indexées par nom court
     */
    public ListeMetaDonnees(HashMap<String, String> pListe, HashMap<String, NatureMetaDonnee> pNatures)
    {
        // The given maps are kept by reference, so later changes the caller makes to them show
        // through here.
        this.pLibelles = pListe;
        this.pNatures = pNatures;
    }

    public ListeMetaDonnees(GetListeMetaDonneesResponse listeMetaDonneesResponse)
    {
        this.pLibelles = new HashMap<String, String>();
        this.pNatures = new HashMap<String, NatureMetaDonnee>();

        // A null reply or an empty list leaves both maps empty, so every key check returns false;
        // a short name that appears twice keeps its last definition.
        if (listeMetaDonneesResponse != null && listeMetaDonneesResponse.getMetaDonnee() != null && !listeMetaDonneesResponse.getMetaDonnee().isEmpty()) {
            Iterator<MetaDonneeDefinition> it = listeMetaDonneesResponse.getMetaDonnee().iterator();
            while (it.hasNext()) {
                MetaDonneeDefinition mdf = it.next();
                this.pLibelles.put(mdf.getNomCourt(), mdf.getNomLong());
                this.pNatures.put(mdf.getNomCourt(), mdf.getNature());
            }
        }
    }

    public String getLibelle(String key)
    {
        // Returns null both for an unknown key and for a key whose long name is null; isKeyExists
        // tells these apart.
        return this.pLibelles.get(key);
    }

    public boolean isKeyExists(String key)
    {
        return this.pLibelles.containsKey(key);
    }
}
