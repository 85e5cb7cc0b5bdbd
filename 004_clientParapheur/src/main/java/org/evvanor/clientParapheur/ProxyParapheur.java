package org.evvanor.clientParapheur;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.json.Json;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParserFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.ws.BindingProvider;

import com.sun.xml.ws.developer.JAXWSProperties;

import org.evvanor.spring_ws.iparapheur._1.ArchivageAction;
import org.evvanor.spring_ws.iparapheur._1.ArchiverDossierRequest;
import org.evvanor.spring_ws.iparapheur._1.CreerDossierRequest;
import org.evvanor.spring_ws.iparapheur._1.CreerDossierResponse;
import org.evvanor.spring_ws.iparapheur._1.DocAnnexe;
import org.evvanor.spring_ws.iparapheur._1.EtapeCircuit;
import org.evvanor.spring_ws.iparapheur._1.ForcerEtapeRequest;
import org.evvanor.spring_ws.iparapheur._1.GetCircuitPourUtilisateurRequest;
import org.evvanor.spring_ws.iparapheur._1.GetCircuitPourUtilisateurResponse;
import org.evvanor.spring_ws.iparapheur._1.GetDossierResponse;
import org.evvanor.spring_ws.iparapheur._1.GetHistoDossierResponse;
import org.evvanor.spring_ws.iparapheur._1.GetListeSousTypesPourUtilisateurRequest;
import org.evvanor.spring_ws.iparapheur._1.GetListeSousTypesPourUtilisateurResponse;
import org.evvanor.spring_ws.iparapheur._1.GetListeTypesPourUtilisateurResponse;
import org.evvanor.spring_ws.iparapheur._1.GetListeTypesResponse;
import org.evvanor.spring_ws.iparapheur._1.InterfaceParapheur;
import org.evvanor.spring_ws.iparapheur._1.InterfaceParapheurService;
import org.evvanor.spring_ws.iparapheur._1.IsUtilisateurExisteResponse;
import org.evvanor.spring_ws.iparapheur._1.MetaDonnee;
import org.evvanor.spring_ws.iparapheur._1.RechercherDossiersRequest;
import org.evvanor.spring_ws.iparapheur._1.RechercherDossiersResponse;
import org.evvanor.spring_ws.iparapheur._1.TypeCircuit;
import org.evvanor.spring_ws.iparapheur._1.TypeDoc;
import org.evvanor.spring_ws.iparapheur._1.TypeDocAnnexes;
import org.evvanor.spring_ws.iparapheur._1.TypeMetaDonnees;
import org.evvanor.spring_ws.iparapheur._1.Visibilite;

/**
 * Couche de haut niveau pour s'abstraire au client SOAP de InterfaceParapheur de iParapheur.
 *
 */
class ProxyParapheur {

    // interface SOAP de iPaf
    private static InterfaceParapheur service;


    private static final String MIMETYPE_TEXT_PLAIN = "text/plain";
    private static final String MIMETYPE_XML = "application/xml";
    private static final String MIMETYPE_PDF = "application/pdf";

    private static final String MIMETYPE_WORD = "application/msword";
    private static final String MIMETYPE_EXCEL = "application/vnd.ms-excel";
    private static final String MIMETYPE_PPT = "application/vnd.ms-powerpoint";
    private static final String MIMETYPE_IMAGE_GIF = "image/gif";
    private static final String MIMETYPE_IMAGE_JPEG = "image/jpeg";
    private static final String MIMETYPE_IMAGE_PNG = "image/png";

    private static final String MIMETYPE_ZIP = "application/zip";

    private static final String MIMETYPE_OPENDOCUMENT_TEXT = "application/vnd.oasis.opendocument.text";
    private static final String MIMETYPE_OPENDOCUMENT_PRESENTATION = "application/vnd.oasis.opendocument.presentation";
    private static final String MIMETYPE_OPENDOCUMENT_SPREADSHEET = "application/vnd.oasis.opendocument.spreadsheet";

    private static final String MIMETYPE_OPENXML_WORDPROCESSING = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; // docx,dotx
    private static final String MIMETYPE_OPENXML_SPREADSHEET = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; // xlsx,xltx
    private static final String MIMETYPE_OPENXML_PRESENTATION = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; // pptx, potx

    private static final String MIMETYPE_PKCS7_SIGNATURE = "application/x-pkcs7-signature";



    /**
     * Client utilisant un TrustStore pour valider le certificat serveur.
     */
    ProxyParapheur(String wsEndPointParapheur
            , String login
            , String password
            , String trustStorePath
            , String trustStorePass) {
        
        // TrustStore pour valider le certificat serveur HTTPS
        System.setProperty("javax.net.ssl.trustStore", trustStorePath); 
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePass);
        
        InterfaceParapheurService serviceLocator = new InterfaceParapheurService();
        service = serviceLocator.getInterfaceParapheurSoap11();
        
        // parametres de la couche d'authentification HTTP/basic
        // et autres manips des headers HTTP
        Map<String, Object> requestContext = ((BindingProvider) service)
                .getRequestContext();
        requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                wsEndPointParapheur);
        requestContext.put(BindingProvider.USERNAME_PROPERTY,
                login);
        requestContext
                .put(BindingProvider.PASSWORD_PROPERTY, password);
    }

    
    /**
     * Alternative au truststore : tous les certificats sont acceptes.
     * 
     */
    ProxyParapheur(String wsEndPointParapheur
            , String login
            , String password
            ) {

        InterfaceParapheurService serviceLocator = new InterfaceParapheurService();
        service = serviceLocator.getInterfaceParapheurSoap11();
        
        // parametres de la couche d'authentification HTTP/basic
        // et autres manips des headers HTTP
        Map<String, Object> requestContext = ((BindingProvider) service)
                .getRequestContext();
        requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                wsEndPointParapheur);
        requestContext.put(BindingProvider.USERNAME_PROPERTY,
                login);
        requestContext
                .put(BindingProvider.PASSWORD_PROPERTY, password);

        trustAllCertificates(requestContext);
    }

    
    /**
     * Client TLS avec TrustStore pour le certificat serveur
     * et KeyStore pour le certificat client.
     */
    ProxyParapheur(String wsEndPointParapheur
            , String login
            , String password
            , String trustStorePath
            , String trustStorePass
            , String keyStorePath
            , String keyStorePass) {
        
        System.setProperty("javax.net.ssl.trustStore", trustStorePath); 
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePass);
        
        // KeyStore pour l'authentification du client
        System.setProperty("javax.net.ssl.keyStore", keyStorePath);
        System.setProperty("javax.net.ssl.keyStorePassword", keyStorePass);
        
        InterfaceParapheurService serviceLocator = new InterfaceParapheurService();
        service = serviceLocator.getInterfaceParapheurSoap11();
        
        // parametres de la couche d'authentification HTTP/basic
        // et autres manips des headers HTTP
        Map<String, Object> requestContext = ((BindingProvider) service)
                .getRequestContext();
        requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                wsEndPointParapheur);
        requestContext.put(BindingProvider.USERNAME_PROPERTY,
                login);
        requestContext
                .put(BindingProvider.PASSWORD_PROPERTY, password);
    }

    
    /**
     * ON ACCEPTE TOUT...
     * 
     * Permet d'appeler des serveurs HTTPS avec des certificats auto-signes,
     * pour ce seul client SOAP.
     * 
     */
    private void trustAllCertificates(Map<String, Object> requestContext) {
        
        // TrustManager bidon pour faire passer les certificats auto-signes
        TrustManager[] trustAllCerts = new TrustManager[] { 
            new X509TrustManager() {     
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() { 
                    return null;
                } 
                @Override
                public void checkClientTrusted( 
                    java.security.cert.X509Certificate[] certs, String authType) {
                } 
                @Override
                public void checkServerTrusted( 
                    java.security.cert.X509Certificate[] certs, String authType) {
                }
            }
        };

        // Activate the new trust manager
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            requestContext.put(JAXWSProperties.SSL_SOCKET_FACTORY, sc.getSocketFactory());
        } catch (Exception e) {
            System.out.println("ouch, exception occured : "+e.getLocalizedMessage());
        }
        
        // certifs auto-signes donc hostname pas testable
        HostnameVerifier allHostsValid = (hostname, session) -> true;
        requestContext.put(JAXWSProperties.HOSTNAME_VERIFIER, allHostsValid);
    }
    
    
    static ListeMetaDonnees appelGetListeMetaDonnees() {
        return new ListeMetaDonnees(service.getListeMetaDonnees(""));
    }

    static String appelEcho(String texte) {
        return service.echo(texte);
    }


    /**
     * Liste des types techniques connus du parapheur.
     */
    static GetListeTypesResponse appelGetTypes() {
        return service.getListeTypes("");
    }


    /**
     * Recherche d'un dossier par son identifiant.
     */
    static RechercherDossiersResponse appelRechercheDossier(String idDossier) {
        RechercherDossiersRequest req = new RechercherDossiersRequest();
        req.getDossierID().add(idDossier);
        return service.rechercherDossiers(req);
    }


    /**
     * Recherche des dossiers par criteres, null = peu importe.
     */
    static RechercherDossiersResponse appelRechercheDossier(String type, String sousType, String status) {
        RechercherDossiersRequest req = new RechercherDossiersRequest();
        req.setTypeTechnique(type);
        req.setSousType(sousType);
        req.setStatus(status);
        return service.rechercherDossiers(req);
    }


    static String appelEnvoiTdt(String idDossier) {
        return service.envoyerDossierTdT(idDossier).getMessageRetour().getMessage();
    }


    /**
     * Force l'etape courante du dossier avec le code OK (visa).
     */
    static String appelForcerVisa(String idDossier) {
        ForcerEtapeRequest req = new ForcerEtapeRequest();
        req.setDossierID(idDossier);
        req.setCodeTransition("OK");
        return service.forcerEtape(req).getMessageRetour().getMessage();
    }


    static GetDossierResponse appelGetDossier(String idDossier) {
        return service.getDossier(idDossier);
    }


    /**
     * Historique (journal des evenements) du dossier.
     */
    static GetHistoDossierResponse appelGetHistoDossier(String idDossier) {
        return service.getHistoDossier(idDossier);
    }


    static String appelArchiverDossier(String idDossier) {
        return appelArchiverDossier(idDossier, ArchivageAction.ARCHIVER);
    }


    static String appelPurgerDossier(String idDossier) {
        return appelArchiverDossier(idDossier, ArchivageAction.EFFACER);
    }


    private static String appelArchiverDossier(String idDossier, ArchivageAction action) {
        ArchiverDossierRequest req = new ArchiverDossierRequest();
        req.setDossierID(idDossier);
        req.setArchivageAction(action);
        return service.archiverDossier(req).getMessageRetour().getMessage();
    }


    static String appelEffacerDossierRejete(String idDossier) {
        return service.effacerDossierRejete(idDossier).getMessageRetour().getMessage();
    }

    
    /**
     * Point d'appel UNIQUE vers la methode creerDossier().
     * 
     * @param type Typologie
     * @param sType Sous-typologie
     * @param emailEmetteur Email de l'emetteur (utilisateur connecte)
     * @param reference referencePartenaire du dossier (peu importe qu'il ait un titre)
     * @param dossierTitre a renseigner si on veut contster ceux par defaut
     * @param docPrincipal chemin complet
     * @param nomDocPrincipal juste le nom du fichier (avec son extension)
     * @param listeDocJson {"type":"nomfichier", "AR":"autreFichier",...}
     * @param visibilite soit "Public" soit "Ent"
     * @param mdataJson {"cle1":"valeur1","cle2":"valeur2", ...}
     * @param dateLimite "AAAA-MM-JJ"
     * @param annexesJson {"typeAnnex1":"file1", "typeAnnex2":"file2",...}
     * @param annexeSubDir sous repertoire (du repertoire du docPrincipal) contenant les fichiers annexes
     * @param utilisateur pour lequel (pas la peine de le creer avant)
     * @param sigDoc signature SEPARE optionnelle du docPrincipal, PAS utilisee en visuel.
     * @param annotPublique
     * @return le message de retour de creerDossier
     * @throws Exception en cas de pb divers
     */
    static String appelCreerDossier(String type, String sType, String emailEmetteur
            , String reference, String dossierTitre, String docPrincipal, String nomDocPrincipal
            , String listeDocJson
            ,String visibilite, String mdataJson, String dateLimite, String annexesJson, String annexeSubDir
            , String utilisateur, String sigDoc, String annotPublique) 
            throws Exception {

        // controles supplementaires seulement si l'utilisateur est fourni et connu
        boolean addUserChecks = false;
        if ((utilisateur != null) && (!utilisateur.trim().isEmpty())) {
            // si user pas connu, pas de controles supplementaires
            if (isUtilisateurExiste(utilisateur.trim())) {
                addUserChecks = true;
            }
            else {
                System.out.println("appelCreerDossier:: should not ever come here...");
            }
        }
        
        CreerDossierRequest creerDossierRequest = new CreerDossierRequest();
        if (addUserChecks) {
            // tests protectifs manuels
            //
            // typology creable par user ?
            GetListeTypesPourUtilisateurResponse types =
                    service.getListeTypesPourUtilisateur(utilisateur.trim());
            if (types.getTypeTechnique().isEmpty() ||
                  (!types.getTypeTechnique().contains(type))) {
                throw new Exception("type impossible pour utilisateur " +utilisateur);
            }
            // sous-typo creable par user pour cette typo ?
            GetListeSousTypesPourUtilisateurRequest gstReq = new GetListeSousTypesPourUtilisateurRequest();
            gstReq.setIdUtilisateur(utilisateur.trim());
            gstReq.setTypeTechnique(type);
            GetListeSousTypesPourUtilisateurResponse ssTypes = service.getListeSousTypesPourUtilisateur(gstReq);
            if (ssTypes.getSousType().isEmpty() ||
                  (!ssTypes.getSousType().contains(sType))) {
                throw new Exception("sousType impossible pour utilisateur " +utilisateur);
            }
            // circuit pour ce user et ce typage ?
            GetCircuitPourUtilisateurRequest gcReq = new GetCircuitPourUtilisateurRequest();
            gcReq.setTypeTechnique(type);
            gcReq.setSousType(sType);
            gcReq.setIdUtilisateur(utilisateur.trim());
            GetCircuitPourUtilisateurResponse circuit = service.getCircuitPourUtilisateur(gcReq);
            if (circuit.getEtapeCircuit().isEmpty()) {
                throw new Exception("circuit inconnu pour les parametres fournis et utilisateur " +utilisateur);
            }
                
            // impose le circuit de l'utilisateur
            creerDossierRequest.setCircuitObligatoire(overrideCircuitWith(circuit));
        }
        // on doit en effet renseigner le typo du dossier
        creerDossierRequest.setTypeTechnique(type);
        creerDossierRequest.setSousType(sType);
        // on n'informe l'email de l'emetteur
        creerDossierRequest.setEmailEmetteur(emailEmetteur);
        // l'indiquer (recommande), meme si optionnel
        creerDossierRequest.setDossierID(reference);
        // titre du dossier par defaut si on n'en fournit pas
        if (dossierTitre != null && !dossierTitre.trim().isEmpty()) {
            creerDossierRequest.setDossierTitre(dossierTitre);
        }

        // par defaut, les autres fichiers sont cherches dans le repertoire courant
        String curDir = Paths.get(".").toAbsolutePath().normalize().toString();
        if ((nomDocPrincipal != null) 
                && (docPrincipal != null) && !docPrincipal.trim().isEmpty()) {
            // le type MIME est deduit du nom du document
            String mimeType = guessMimeType(nomDocPrincipal);
            if (mimeType == null) {
                throw new Exception("extension du nomDocPrincipal est manquante ou inconnue: "+nomDocPrincipal);
            }
            creerDossierRequest.setDocumentPrincipal(GetTypeDoc(docPrincipal, mimeType));
            creerDossierRequest.setNomDocPrincipal(nomDocPrincipal);
            // les autres fichiers seront cherches dans le meme rep que ce fichier
            curDir = Paths.get(docPrincipal).toAbsolutePath().normalize().getParent().toString();
        }
        
        if ((listeDocJson != null) && (!listeDocJson.trim().isEmpty())) {
            TypeDocAnnexes docsSupplementaires = jsonToAnnexes(curDir, listeDocJson, null);
            creerDossierRequest.setDocumentsSupplementaires(docsSupplementaires);
        }
        
        creerDossierRequest.setVisibilite(Visibilite.fromValue(visibilite));
        
        if (mdataJson != null) {
            TypeMetaDonnees mData = jsonToMetadonnees(mdataJson);
            if (mData != null) {
                creerDossierRequest.setMetaData(mData);
            }
        }
        
        if ((annotPublique != null) && (!annotPublique.trim().isEmpty())) {
            creerDossierRequest.setAnnotationPublique(annotPublique.trim());
        }

        if ((dateLimite != null) && (!dateLimite.trim().isEmpty())) {
            creerDossierRequest.setDateLimite(checkAndFormatDateLimite(dateLimite));
        }

        if (annexesJson != null) {
            TypeDocAnnexes dAnnexes = jsonToAnnexes(curDir, annexesJson, annexeSubDir);
            creerDossierRequest.setDocumentsAnnexes(dAnnexes);
        }
        
        if ((sigDoc != null) && (!sigDoc.trim().isEmpty())) {
            creerDossierRequest.setSignatureDocPrincipal(GetTypeDoc(sigDoc, guessMimeType(sigDoc)));
        }
        
        // envoi de la demande de creation de dossier
        CreerDossierResponse res = service.creerDossier(creerDossierRequest);

        return res.getMessageRetour().getMessage();
    }
    
    

    /**
     * Creation d'un dossier avec document principal XML et visuel PDF.
     * 
     * @param type
     * @param sType
     * @param emailEmetteur
     * @param reference
     * @param dossierTitre
     * @param docXML
     * @param nomDocXML
     * @param docPdf
     * @param xPathSigOnXML
     * @param visibility
     * @param mdataJson
     * @param dateLimite
     * @return le message de retour de creerDossier
     * @throws Exception en cas de pb divers
     */
    static String appelCreerDossierXML(String type, String sType, String emailEmetteur
            , String reference, String dossierTitre
            , String docXML
            , String nomDocXML // tel qu'affiche dans le parapheur (gabarit-temp-seda...)
            , String docPdf
            , String xPathSigOnXML
            , String visibility, String mdataJson, String dateLimite) 
            throws Exception {

        CreerDossierRequest creerDossierRequest = new CreerDossierRequest();
        // on doit en effet renseigner le typo du dossier
        creerDossierRequest.setTypeTechnique(type);
        creerDossierRequest.setSousType(sType);
        // on n'informe l'email de l'emetteur
        creerDossierRequest.setEmailEmetteur(emailEmetteur);
        // l'indiquer (recommande), meme si optionnel
        creerDossierRequest.setDossierID(reference);
        // titre du dossier par defaut si on n'en fournit pas
        if (dossierTitre != null && !dossierTitre.trim().isEmpty()) {
            creerDossierRequest.setDossierTitre(dossierTitre);
        }

        creerDossierRequest.setDocumentPrincipal(
                GetTypeDoc(docXML, MIMETYPE_XML));
        creerDossierRequest.setNomDocPrincipal(nomDocXML);
        // le visuel PDF
        creerDossierRequest.setVisuelPDF(
                GetTypeDoc(docPdf, MIMETYPE_PDF));
        creerDossierRequest.setXPathPourSignatureXML(xPathSigOnXML);
        
        creerDossierRequest.setVisibilite(Visibilite.fromValue(visibility));
        
        if (mdataJson != null) {
            TypeMetaDonnees mData = jsonToMetadonnees(mdataJson);
            if (mData != null) {
                creerDossierRequest.setMetaData(mData);
            }
        }
        
        if ((dateLimite != null) && (!dateLimite.trim().isEmpty())) {
            creerDossierRequest.setDateLimite(checkAndFormatDateLimite(dateLimite));
        }

        // envoi de la demande de creation de dossier
        CreerDossierResponse res = service.creerDossier(creerDossierRequest);

        return res.getMessageRetour().getMessage();
    }

    
    
    /**
     * Teste pattern de forme "+jj" ou "AAAA-MM-JJ".
     * Dans le 1st cas, on decale de jj par rapport a aujourd'hui 
     * et on serialise au format valide pour le parapheur.
     * 
     * Pas de jj negatif !
     * 
     * @param dateStr 
     * @return date formattee pour le parapheur
     * @throws Exception en cas de pb de forme
     */
    private static String checkAndFormatDateLimite(String dateStr) throws Exception {
        
        if (dateStr.trim().startsWith("+")) {
            if (!dateStr.trim().matches("^\\+\\d{1,4}$")) { 
                throw new Exception("date limite mal formattee, ne respecte pas le pattern +nn .");
            }
            Date now = new Date();
            java.util.Calendar cal = new java.util.GregorianCalendar();
            cal.setTime(now);
            cal.add(java.util.Calendar.DATE, Integer.parseInt(dateStr.trim().substring(1)));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(cal.getTime());
        }
        
        // forme "AAAA-MM-JJ", annees bissextiles comprises
        String daDatePattern = 
                "(^(19|[2-9][0-9])\\d\\d[\\-]" +
                "(((0[1-9]|1[012])[\\-](0[1-9]|1[0-9]|2[0-8]))" +
                "|((0[13578]|1[02])[\\-](29|30|31))" +
                "|((0[469]|11)[\\-](29|30)))$)" +
                "|(^(19|[2-9][0-9])(00|04|08|12|16|20|24|28|32|36|40|44|48|52|56|60|64|68|72|76|80|84|88|92|96)" +
                "[\\-]02[\\-]29$)";
        if ((dateStr.trim().length() == "AAAA-MM-JJ".length()) && dateStr.trim().matches(daDatePattern)) {
            return dateStr.trim();
        }
        
        throw new Exception("date limite mal formattee, respecter la forme AAAA-MM-JJ .");
    }


    /**
     * Teste si USER est reconnu du backend.
     * 
     * @param user
     * @return true si le code retour est "OK"
     */
    static boolean isUtilisateurExiste(String user) {
        IsUtilisateurExisteResponse res = service.isUtilisateurExiste(user);
        return res.getMessageRetour().getCodeRetour().equals("OK");
    }

    
    /**
     * Transcripteur en TypeDoc.
     * 
     * Lit le fichier en entier et l'associe au mime type fourni.
     * 
     * @param docToGetTypeDoc
     * @param mimeType
     * @return un TypeDoc peuple, null si la lecture est en fin de flux
     */
    private static TypeDoc GetTypeDoc(String docToGetTypeDoc, String mimeType) {
        TypeDoc typeDoc = new TypeDoc();
        typeDoc.setContentType(mimeType);
        try {
            File fileIn = new File(docToGetTypeDoc);
            FileInputStream fis = new FileInputStream(fileIn);
            byte[] buffer = new byte[fis.available()];
            // null si fin de flux
            if (fis.read(buffer) == -1) {
                fis.close();
                return null;
            }
            typeDoc.setValue(buffer);
            fis.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("fichier illisible: " + docToGetTypeDoc, e);
        }

        return typeDoc;
    }


    /**
     * Convertit les metadonnees de format json en obj d'appel vers creerDossier.
     * 
     * Les cles sont controlees avec la liste recue du backend via 
     * le web service; les cles inconnues sont ignorees.
     * 
     * @param json au format {"cle1":"valeur1","cle2":"valeur2", ...}
     * @return un objet de la charpente i-Parapheur
     */
    private static TypeMetaDonnees jsonToMetadonnees(String json) {
        TypeMetaDonnees md = null;
        
        if ((json == null) || (json.trim().isEmpty())) {
            return md;
        }
        
        ListeMetaDonnees listeMetaDonnees = appelGetListeMetaDonnees();
        md = new TypeMetaDonnees();
        
        JsonParserFactory factory = Json.createParserFactory(null);
        JsonParser parser = factory.createParser(new StringReader(json));
        JsonParser.Event event;
        String key = null;
        while (parser.hasNext()) {
            event = parser.next();
            switch (event) {
                case KEY_NAME:
                    key = parser.getString();
                    break;
                case VALUE_STRING:
                    String valueStr = parser.getString();
                    MetaDonnee m = new MetaDonnee();
                    if (key != null) {
                        if (listeMetaDonnees.isKeyExists(key)) {
                            m.setNom(key);
                            m.setValeur(valueStr);
                            md.getMetaDonnee().add(m);
                        }
                        else {
                            System.out.println("WARN: MetaData '"+key+"' est inconnue de i-Parapheur.");
                        }
                        key = null;
                    }
                    break;
            }
        }
        
        return md;
    }
    

    /**
     * Reconstruit un circuit according to a reference.
     * 
     * @param circuit template 
     * @return nouveau circuit avec les memes etapes
     */
    private static TypeCircuit overrideCircuitWith(GetCircuitPourUtilisateurResponse circuit) {
        
        TypeCircuit forcedWorkflow = new TypeCircuit();
        for (EtapeCircuit etapeCircuit : circuit.getEtapeCircuit()) {
            forcedWorkflow.getEtapeCircuit().add(etapeCircuit);
        }
        
        return forcedWorkflow;
    }


    /**
     * Convertit le format json en obj d'appel vers creerDossier.
     * 
     * @param pathSource 
     * @param json contenant la liste des cles-valeurs
     * @param repName sous-repertoire d'ou sont cherches les fichiers (souvent null)
     * @return un objet de la charpente i-Parapheur
     */
    private static TypeDocAnnexes jsonToAnnexes(String pathSource, String json, String repName) {
        TypeDocAnnexes annexes = null;
        
        if ((json == null) || json.trim().isEmpty()) { 
            return annexes;
        }
        
        annexes = new TypeDocAnnexes();
        
        JsonParserFactory factory = Json.createParserFactory(null);
        JsonParser parser = factory.createParser(new StringReader(json));
        String key = null;
        String directory;
        if (repName != null) {
            directory = pathSource + File.separator + repName.trim();
        }
        else {
            directory = pathSource;
        }
        while (parser.hasNext()) {
            JsonParser.Event event = parser.next();
            switch (event) {
                case KEY_NAME:
                    key = parser.getString();
                    break;
                case VALUE_STRING:
                    String valueStr = parser.getString();
                    if (key != null) {
                        if ((valueStr != null) && !valueStr.trim().isEmpty()) {
                            DocAnnexe ann = new DocAnnexe();
                            ann.setEncoding("UTF-8");
                            ann.setMimetype(guessMimeType(valueStr));
                            String fullPath = directory + File.separator + valueStr;
                            ann.setFichier(GetTypeDoc(fullPath, ann.getMimetype()));
                            ann.setNom(Paths.get(fullPath).getFileName().toString());
                            annexes.getDocAnnexe().add(ann);
                        }
                        else {
                            System.out.println("WARN: fichier annexe incorrect, ignoré.");
                        }
                        key = null;
                    }
                    break;
            }
        }
        
        return annexes;
    }
    
    
    /**
     * Deduit le contentType a partir de l'extension du nom de fichier.
     * 
     * @param fileName content
     * @return null si je ne sais pas
     */
    private static String guessMimeType(String fileName) {
        String res = null;
        if ((fileName == null) || fileName.trim().isEmpty()) {
            return res;
        }
        
        String pattern = fileName.trim().toLowerCase();
        if (pattern.endsWith(".pdf")) {
            res = MIMETYPE_PDF;
        }
        else if (pattern.endsWith(".txt")) {
            res = MIMETYPE_TEXT_PLAIN;
        }
        else if (pattern.endsWith(".rtf")) {
            res = "application/rtf";
        }
        else if (pattern.endsWith(".odt")) {
            res = MIMETYPE_OPENDOCUMENT_TEXT;
        }
        else if (pattern.endsWith(".ods")) {
            res = MIMETYPE_OPENDOCUMENT_SPREADSHEET;
        }
        else if (pattern.endsWith(".odp")) {
            res = MIMETYPE_OPENDOCUMENT_PRESENTATION;
        }
        else if (pattern.endsWith(".doc")) {
            res = MIMETYPE_WORD;
        }
        else if (pattern.endsWith(".xls")) {
            res = MIMETYPE_EXCEL;
        }
        else if (pattern.endsWith(".ppt")) {
            res = MIMETYPE_PPT;
        }
        else if (pattern.endsWith(".docx")) {
            res = MIMETYPE_OPENXML_WORDPROCESSING;
        }
        else if (pattern.endsWith(".xlsx")) {
            res = MIMETYPE_OPENXML_SPREADSHEET;
        }
        else if (pattern.endsWith(".pptx")) {
            res = MIMETYPE_OPENXML_PRESENTATION;
        }
        else if (pattern.endsWith(".jpg")) {
            res = MIMETYPE_IMAGE_JPEG;
        }
        else if (pattern.endsWith(".png")) {
            res = MIMETYPE_IMAGE_PNG;
        }
        else if (pattern.endsWith(".gif")) {
            res = MIMETYPE_IMAGE_GIF;
        }
        else if (pattern.endsWith(".xml")) {
            res = MIMETYPE_XML;
        }
        else if (pattern.endsWith(".p7s") || pattern.endsWith(".sig")) {
            res = MIMETYPE_PKCS7_SIGNATURE;
        }
        else if (pattern.endsWith(".zip")) {
            res = MIMETYPE_ZIP;
        }
        
        return res;
    }
}
