/*
 * STAND-IN: tient lieu de la logique du serveur parapheur. Les dossiers sont gardes en memoire,
 * charges depuis un fichier de donnees JSON; chaque reponse est calculee a partir d'eux.
 */
package org.evvanor.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.jws.WebService;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.evvanor.spring_ws.iparapheur._1.*;

@WebService(endpointInterface = "org.evvanor.spring_ws.iparapheur._1.InterfaceParapheur",
        targetNamespace = "http://www.evvanor.org/spring-ws/iparapheur/1.0",
        serviceName = "InterfaceParapheurService", portName = "InterfaceParapheurSoap11")
public class ParapheurEnMemoire implements InterfaceParapheur {

    /** Un dossier: ses champs tels que getDossier les rend, son statut et son historique. */
    static class Dossier {
        final GetDossierResponse champs = new GetDossierResponse();
        String status;
        final List<LogDossier> historique = new ArrayList<LogDossier>();
    }

    private final Map<String, String> comptes = new HashMap<String, String>();
    private final List<MetaDonneeDefinition> metaDonnees = new ArrayList<MetaDonneeDefinition>();
    /** "type/sousType" vers les etapes du circuit. */
    private final Map<String, List<EtapeCircuit>> circuits = new LinkedHashMap<String, List<EtapeCircuit>>();
    /** utilisateur vers les "type/sousType" qu'il peut creer. */
    private final Map<String, List<String>> utilisateurs = new HashMap<String, List<String>>();
    private final Map<String, Dossier> dossiers = new LinkedHashMap<String, Dossier>();
    private int compteur = 0;

    public ParapheurEnMemoire(String fichierDonnees) throws Exception {
        JsonObject d;
        try (InputStream in = new FileInputStream(fichierDonnees)) {
            d = Json.createReader(in).readObject();
        }
        for (String login : d.getJsonObject("comptes").keySet()) {
            comptes.put(login, d.getJsonObject("comptes").getString(login));
        }
        for (JsonObject m : d.getJsonArray("metaDonnees").getValuesAs(JsonObject.class)) {
            MetaDonneeDefinition def = new MetaDonneeDefinition();
            def.setNomCourt(m.getString("nomCourt"));
            def.setNomLong(m.getString("nomLong"));
            def.setNature(NatureMetaDonnee.fromValue(m.getString("nature")));
            metaDonnees.add(def);
        }
        JsonObject c = d.getJsonObject("circuits");
        for (String typage : c.keySet()) {
            List<EtapeCircuit> etapes = new ArrayList<EtapeCircuit>();
            for (JsonArray e : c.getJsonArray(typage).getValuesAs(JsonArray.class)) {
                EtapeCircuit etape = new EtapeCircuit();
                etape.setParapheur(e.getString(0));
                etape.setRole(e.getString(1));
                etapes.add(etape);
            }
            circuits.put(typage, etapes);
        }
        JsonObject u = d.getJsonObject("utilisateurs");
        for (String login : u.keySet()) {
            List<String> typages = new ArrayList<String>();
            for (int i = 0; i < u.getJsonArray(login).size(); i++) {
                typages.add(u.getJsonArray(login).getString(i));
            }
            utilisateurs.put(login, typages);
        }
        for (JsonObject j : d.getJsonArray("dossiers").getValuesAs(JsonObject.class)) {
            Dossier dossier = new Dossier();
            GetDossierResponse f = dossier.champs;
            f.setDossierID(j.getString("id"));
            f.setDossierTitre(j.getString("titre"));
            f.setTypeTechnique(j.getString("type"));
            f.setSousType(j.getString("sousType"));
            f.setNomDocPrincipal(j.getString("nomDocPrincipal"));
            f.setDocumentPrincipal(doc(j.getString("documentPrincipal"), "application/pdf"));
            if (j.containsKey("signature")) {
                f.setSignatureDocPrincipal(doc(j.getString("signature"), "application/x-pkcs7-signature"));
            }
            if (j.containsKey("annexes")) {
                f.setDocumentsAnnexes(new TypeDocAnnexes());
                for (String nom : j.getJsonObject("annexes").keySet()) {
                    DocAnnexe a = new DocAnnexe();
                    a.setNom(nom);
                    a.setFichier(doc(j.getJsonObject("annexes").getString(nom), "application/pdf"));
                    f.getDocumentsAnnexes().getDocAnnexe().add(a);
                }
            }
            f.setMetaData(new TypeMetaDonnees());
            JsonObject md = j.getJsonObject("metaDonnees");
            for (String nom : md.keySet()) {
                MetaDonnee m = new MetaDonnee();
                m.setNom(nom);
                m.setValeur(md.getString(nom));
                f.getMetaData().getMetaDonnee().add(m);
            }
            f.setVisibilite(Visibilite.PUBLIC);
            // "jours": anciennete du dossier, en jours avant le demarrage du stand-in
            GregorianCalendar date = new GregorianCalendar();
            date.add(GregorianCalendar.DATE, -j.getInt("jours"));
            dossier.status = j.getString("status");
            dossier.historique.add(log(date, f.getDossierID(), dossier.status, j.getString("annotation")));
            dossiers.put(f.getDossierID(), dossier);
        }
    }

    public Map<String, String> getComptes() {
        return comptes;
    }

    private static TypeDoc doc(String contenu, String contentType) {
        TypeDoc t = new TypeDoc();
        t.setValue(contenu.getBytes(StandardCharsets.UTF_8));
        t.setContentType(contentType);
        return t;
    }

    private static LogDossier log(GregorianCalendar date, String id, String status, String annotation) {
        LogDossier l = new LogDossier();
        try {
            l.setTimestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(date));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        l.setNom(id);
        l.setStatus(status);
        l.setAnnotation(annotation);
        l.setAccessible("OK");
        return l;
    }

    private static MessageRetour retour(boolean ok, String message) {
        MessageRetour m = new MessageRetour();
        m.setCodeRetour(ok ? "OK" : "KO");
        m.setMessage(message);
        m.setSeverite(ok ? "INFO" : "ERROR");
        return m;
    }

    /** Change le statut d'un dossier et l'inscrit dans son historique. */
    private static void passe(Dossier d, String status, String annotation) {
        d.status = status;
        d.historique.add(log(new GregorianCalendar(), d.champs.getDossierID(), status, annotation));
    }

    @Override
    public String echo(String echoRequest) {
        return echoRequest;
    }

    @Override
    public synchronized GetListeMetaDonneesResponse getListeMetaDonnees(String request) {
        GetListeMetaDonneesResponse r = new GetListeMetaDonneesResponse();
        r.getMetaDonnee().addAll(metaDonnees);
        return r;
    }

    @Override
    public synchronized IsUtilisateurExisteResponse isUtilisateurExiste(String utilisateur) {
        IsUtilisateurExisteResponse r = new IsUtilisateurExisteResponse();
        boolean existe = utilisateurs.containsKey(utilisateur);
        r.setMessageRetour(retour(existe, existe ? "Utilisateur connu" : "Utilisateur inconnu: " + utilisateur));
        return r;
    }

    @Override
    public synchronized GetListeTypesPourUtilisateurResponse getListeTypesPourUtilisateur(String utilisateur) {
        GetListeTypesPourUtilisateurResponse r = new GetListeTypesPourUtilisateurResponse();
        for (String typage : utilisateurs.getOrDefault(utilisateur, new ArrayList<String>())) {
            String type = typage.split("/")[0];
            if (!r.getTypeTechnique().contains(type)) {
                r.getTypeTechnique().add(type);
            }
        }
        return r;
    }

    @Override
    public synchronized GetListeSousTypesPourUtilisateurResponse getListeSousTypesPourUtilisateur(GetListeSousTypesPourUtilisateurRequest req) {
        GetListeSousTypesPourUtilisateurResponse r = new GetListeSousTypesPourUtilisateurResponse();
        for (String typage : utilisateurs.getOrDefault(req.getIdUtilisateur(), new ArrayList<String>())) {
            if (typage.startsWith(req.getTypeTechnique() + "/")) {
                r.getSousType().add(typage.substring(req.getTypeTechnique().length() + 1));
            }
        }
        return r;
    }

    @Override
    public synchronized GetCircuitPourUtilisateurResponse getCircuitPourUtilisateur(GetCircuitPourUtilisateurRequest req) {
        GetCircuitPourUtilisateurResponse r = new GetCircuitPourUtilisateurResponse();
        String typage = req.getTypeTechnique() + "/" + req.getSousType();
        if (utilisateurs.getOrDefault(req.getIdUtilisateur(), new ArrayList<String>()).contains(typage)
                && circuits.containsKey(typage)) {
            r.getEtapeCircuit().addAll(circuits.get(typage));
        }
        return r;
    }

    @Override
    public synchronized CreerDossierResponse creerDossier(CreerDossierRequest req) {
        CreerDossierResponse r = new CreerDossierResponse();
        String id = req.getDossierID();
        if (!circuits.containsKey(req.getTypeTechnique() + "/" + req.getSousType())) {
            r.setMessageRetour(retour(false, "Type/sous-type inconnu: " + req.getTypeTechnique() + "/" + req.getSousType()));
        } else if (req.getDocumentPrincipal() == null && req.getDocumentsSupplementaires() == null) {
            r.setMessageRetour(retour(false, "Document principal manquant"));
        } else if (id != null && dossiers.containsKey(id)) {
            r.setMessageRetour(retour(false, "DossierID deja utilise: " + id));
        } else {
            if (id == null || id.trim().isEmpty()) {
                do {
                    id = "DOSSIER-" + (++compteur);
                } while (dossiers.containsKey(id));
            }
            Dossier d = new Dossier();
            GetDossierResponse f = d.champs;
            f.setTypeTechnique(req.getTypeTechnique());
            f.setSousType(req.getSousType());
            f.setEmailEmetteur(req.getEmailEmetteur());
            f.setDossierID(id);
            f.setDossierTitre(req.getDossierTitre() != null ? req.getDossierTitre() : id);
            f.setDocumentPrincipal(req.getDocumentPrincipal());
            f.setNomDocPrincipal(req.getNomDocPrincipal());
            f.setVisuelPDF(req.getVisuelPDF());
            f.setXPathPourSignatureXML(req.getXPathPourSignatureXML());
            f.setSignatureDocPrincipal(req.getSignatureDocPrincipal());
            f.setDocumentsSupplementaires(req.getDocumentsSupplementaires());
            f.setDocumentsAnnexes(req.getDocumentsAnnexes());
            f.setMetaData(req.getMetaData());
            f.setAnnotationPublique(req.getAnnotationPublique());
            f.setDateLimite(req.getDateLimite());
            f.setVisibilite(req.getVisibilite());
            f.setCircuitObligatoire(req.getCircuitObligatoire());
            passe(d, "NonLu", "Creation du dossier");
            dossiers.put(id, d);
            r.setDossierID(id);
            r.setMessageRetour(retour(true, "Dossier " + f.getDossierTitre() + " soumis dans le circuit"));
        }
        return r;
    }

    @Override
    public synchronized GetListeTypesResponse getListeTypes(String request) {
        GetListeTypesResponse r = new GetListeTypesResponse();
        for (String typage : circuits.keySet()) {
            String type = typage.split("/")[0];
            if (!r.getTypeTechnique().contains(type)) {
                r.getTypeTechnique().add(type);
            }
        }
        return r;
    }

    @Override
    public synchronized RechercherDossiersResponse rechercherDossiers(RechercherDossiersRequest req) {
        RechercherDossiersResponse r = new RechercherDossiersResponse();
        for (Dossier d : dossiers.values()) {
            if ((req.getTypeTechnique() == null || req.getTypeTechnique().equals(d.champs.getTypeTechnique()))
                    && (req.getSousType() == null || req.getSousType().equals(d.champs.getSousType()))
                    && (req.getStatus() == null || req.getStatus().equals(d.status))
                    && (req.getDossierID().isEmpty() || req.getDossierID().contains(d.champs.getDossierID()))) {
                LogDossier dernier = d.historique.get(d.historique.size() - 1);
                r.getLogDossier().add(dernier);
            }
        }
        return r;
    }

    @Override
    public synchronized GetDossierResponse getDossier(String id) {
        Dossier d = dossiers.get(id);
        if (d == null) {
            GetDossierResponse r = new GetDossierResponse();
            r.setMessageRetour(retour(false, "Dossier inconnu: " + id));
            return r;
        }
        d.champs.setMessageRetour(retour(true, "Dossier " + id + " au statut " + d.status));
        return d.champs;
    }

    @Override
    public synchronized GetHistoDossierResponse getHistoDossier(String id) {
        GetHistoDossierResponse r = new GetHistoDossierResponse();
        Dossier d = dossiers.get(id);
        if (d == null) {
            r.setMessageRetour(retour(false, "Dossier inconnu: " + id));
        } else {
            r.getLogDossier().addAll(d.historique);
            r.setMessageRetour(retour(true, d.historique.size() + " evenement(s)"));
        }
        return r;
    }

    @Override
    public synchronized ArchiverDossierResponse archiverDossier(ArchiverDossierRequest req) {
        ArchiverDossierResponse r = new ArchiverDossierResponse();
        Dossier d = dossiers.get(req.getDossierID());
        if (d == null || !"Archive".equals(d.status)) {
            r.setMessageRetour(retour(false, "Archivage impossible du dossier " + req.getDossierID()
                    + (d == null ? ": inconnu" : " au statut " + d.status)));
        } else {
            dossiers.remove(req.getDossierID());
            r.setMessageRetour(retour(true, "Dossier " + req.getDossierID()
                    + (req.getArchivageAction() == ArchivageAction.ARCHIVER ? " archive" : " efface")));
        }
        return r;
    }

    @Override
    public synchronized EffacerDossierRejeteResponse effacerDossierRejete(String id) {
        EffacerDossierRejeteResponse r = new EffacerDossierRejeteResponse();
        Dossier d = dossiers.get(id);
        if (d == null || !"Rejete".equals(d.status)) {
            r.setMessageRetour(retour(false, "Effacement impossible du dossier " + id + (d == null ? ": inconnu" : " au statut " + d.status)));
        } else {
            dossiers.remove(id);
            r.setMessageRetour(retour(true, "Dossier rejete " + id + " efface"));
        }
        return r;
    }

    @Override
    public synchronized EnvoyerDossierTdTResponse envoyerDossierTdT(String id) {
        EnvoyerDossierTdTResponse r = new EnvoyerDossierTdTResponse();
        Dossier d = dossiers.get(id);
        if (d == null || !"PretTdT".equals(d.status)) {
            r.setMessageRetour(retour(false, "Envoi TdT impossible du dossier " + id + (d == null ? ": inconnu" : " au statut " + d.status)));
        } else {
            passe(d, "EnCoursTransmission", "Envoi au TdT");
            r.setMessageRetour(retour(true, "Dossier " + id + " envoye au TdT"));
        }
        return r;
    }

    /**
     * OK termine le circuit (statut Archive), KO rejette le dossier; refuse sur un dossier deja
     * archive ou rejete.
     */
    @Override
    public synchronized ForcerEtapeResponse forcerEtape(ForcerEtapeRequest req) {
        ForcerEtapeResponse r = new ForcerEtapeResponse();
        Dossier d = dossiers.get(req.getDossierID());
        boolean ok = "OK".equals(req.getCodeTransition());
        if (d == null || "Archive".equals(d.status) || "Rejete".equals(d.status)
                || !(ok || "KO".equals(req.getCodeTransition()))) {
            r.setMessageRetour(retour(false, "Transition " + req.getCodeTransition() + " impossible sur le dossier "
                    + req.getDossierID() + (d == null ? ": inconnu" : " au statut " + d.status)));
        } else {
            passe(d, ok ? "Archive" : "Rejete", "Etape forcee: " + req.getCodeTransition());
            r.setMessageRetour(retour(true, "Dossier " + req.getDossierID() + " passe au statut " + d.status));
        }
        return r;
    }
}
