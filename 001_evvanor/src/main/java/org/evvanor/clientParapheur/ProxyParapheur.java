/*
 * Builds and sends folder-creation requests to a signing-workflow SOAP service through a JAX-WS
 * port held in a static field. The constructor must run first. It sets the JVM-wide SSL trust and
 * key store properties, obtains the port, and stores the endpoint and credentials in the port's
 * request context. Every static method afterwards reads that same port. appelCreerDossier and
 * appelCreerDossierXML assemble a CreerDossierRequest from plain strings: they read document files
 * from disk, parse metadata and annex lists from flat JSON, validate the deadline and, when a user
 * is given, check type, subtype and circuit against that user before sending.
 */
package org.evvanor.clientParapheur;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import javax.json.Json;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParserFactory;
import javax.xml.ws.BindingProvider;

import org.evvanor.spring_ws.iparapheur._1.CreerDossierRequest;
import org.evvanor.spring_ws.iparapheur._1.CreerDossierResponse;
import org.evvanor.spring_ws.iparapheur._1.DocAnnexe;
import org.evvanor.spring_ws.iparapheur._1.EtapeCircuit;
import org.evvanor.spring_ws.iparapheur._1.GetCircuitPourUtilisateurRequest;
import org.evvanor.spring_ws.iparapheur._1.GetCircuitPourUtilisateurResponse;
import org.evvanor.spring_ws.iparapheur._1.GetListeSousTypesPourUtilisateurRequest;
import org.evvanor.spring_ws.iparapheur._1.GetListeSousTypesPourUtilisateurResponse;
import org.evvanor.spring_ws.iparapheur._1.GetListeTypesPourUtilisateurResponse;
import org.evvanor.spring_ws.iparapheur._1.InterfaceParapheur;
import org.evvanor.spring_ws.iparapheur._1.InterfaceParapheurService;
import org.evvanor.spring_ws.iparapheur._1.IsUtilisateurExisteResponse;
import org.evvanor.spring_ws.iparapheur._1.MetaDonnee;
import org.evvanor.spring_ws.iparapheur._1.TypeCircuit;
import org.evvanor.spring_ws.iparapheur._1.TypeDoc;
import org.evvanor.spring_ws.iparapheur._1.TypeDocAnnexes;
import org.evvanor.spring_ws.iparapheur._1.TypeMetaDonnees;
import org.evvanor.spring_ws.iparapheur._1.Visibilite;

class ProxyParapheur {
    /**
     * used to call web-services
     */
    private static InterfaceParapheur service;
    /**
     * Content types attached to documents; guessMimeType picks among them by file extension.
     */
    private static final String MIMETYPE_TEXT_PLAIN = "text/plain";
    private static final String MIMETYPE_XML = "text/xml";
    private static final String MIMETYPE_PDF = "application/pdf";
    private static final String MIMETYPE_WORD = "application/msword";
    private static final String MIMETYPE_EXCEL = "application/vnd.ms-excel";
    private static final String MIMETYPE_PPT = "application/vnd.ms-powerpoint";
    private static final String MIMETYPE_IMAGE_GIF = "image/gif";
    private static final String MIMETYPE_IMAGE_JPEG = "image/jpeg";
    private static final String MIMETYPE_IMAGE_PNG = "image/png";
    private static final String MIMETYPE_OPENDOCUMENT_TEXT = "application/vnd.oasis.opendocument.text";
    private static final String MIMETYPE_OPENDOCUMENT_PRESENTATION = "application/vnd.oasis.opendocument.presentation";
    private static final String MIMETYPE_OPENDOCUMENT_SPREADSHEET = "application/vnd.oasis.opendocument.spreadsheet";
    private static final String MIMETYPE_OPENXML_WORDPROCESSING = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private static final String MIMETYPE_OPENXML_SPREADSHEET = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String MIMETYPE_OPENXML_PRESENTATION = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    /**
     * Initialize settings
     *
     * @param endpoint soap endpoint
     * @param username remoting user
     * @param password remoting password
     * @param trustStorePath trust store with the trusted certificates
     * @param trustStorePass trust store password
     * @param keyStorePath key store with the client certificate
     * @param keyStorePass key store password
     */
    ProxyParapheur(String endpoint, String username, String password, String trustStorePath, String trustStorePass, String keyStorePath, String keyStorePass)
    {
        // System properties definition
        System.setProperty("javax.net.ssl.trustStore", trustStorePath);
        // These are process-wide system properties, so they apply to the whole JVM rather than to
        // this client alone, and creating another instance with other paths overwrites them.
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePass);
        System.setProperty("javax.net.ssl.keyStore", keyStorePath);
        System.setProperty("javax.net.ssl.keyStorePassword", keyStorePass);
       
        // Wrapper definition to web-services
        InterfaceParapheurService serviceLocator = new InterfaceParapheurService();
        // The port goes into the static field, so each new instance replaces the port used by
        // every static method; before any instance exists that field is null.
        service = serviceLocator.getInterfaceParapheurSoap11();
        
        // Parapheur remoting parameters
        Map<String, Object> requestContext = ((BindingProvider)service).getRequestContext();
        // Session maintenance keeps the HTTP session across calls on this port, the endpoint
        // address replaces the one from the service description, and the username and password
        // below are the HTTP basic authentication credentials.
        requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        // user name
        requestContext.put(BindingProvider.USERNAME_PROPERTY, username);
        // password
        requestContext.put(BindingProvider.PASSWORD_PROPERTY, password);
    }

    /**
     * Récupérer la liste des metadonnees attendues par le parapheur
     * @return
     */
    private static ListeMetaDonnees appelGetListeMetaDonnees()
    {
        // Asks the service, with an empty argument, for the metadata definitions it accepts; this
        // runs on every metadata JSON conversion, so each folder with metadata costs one extra
        // round trip.
        return new ListeMetaDonnees(service.getListeMetaDonnees(""));
    }

    /**
     * Simple web method test!
     *
     * @param str some text
     * @return some "echo"
     */
    String appelEcho(String str)
    {
        // Returns whatever the service echoes back, which makes it a cheap call to check that
        // endpoint, credentials and certificates work together.
        return service.echo(str);
    }

    /**
     * "Web method" appel à CreerDossier
     */
    static String appelCreerDossier(
    	String type,
    	String sType,
    	String emailEmetteur,
        String dossierID,
        String dossierTitre,
    	String docPrincipal,
        String nomDocPrincipal,
        String visibilite,
        String mdataJson,
        String dateLimite,
        String annexesJson,
        String utilisateur
    ) throws Exception
    {
        // User checks run only when a non-blank user name is given and the service reports that
        // user as existing; otherwise the request is built without a forced circuit.
        boolean addUserChecks = false;
        if (utilisateur != null  &&  !utilisateur.trim().isEmpty()) {
            if (isUtilisateurExiste(utilisateur.trim())) {
                addUserChecks = true;
            } else {
                System.out.println("should not ever come here...");
            }
        }

        CreerDossierRequest creerDossierRequest = new CreerDossierRequest();

        if (addUserChecks) {
            // Checks go in the order type, subtype, circuit, each a service call that throws
            // before the next, so nothing is created when one fails; for example a type absent
            // from the user's technical types stops here with 'type impossible'.
            GetListeTypesPourUtilisateurResponse types = service.getListeTypesPourUtilisateur(utilisateur.trim());
            if (types.getTypeTechnique().isEmpty()  ||  ! types.getTypeTechnique().contains(type)) {
                throw new Exception("type impossible pour utilisateur "+utilisateur);
            }
            GetListeSousTypesPourUtilisateurRequest gstReq = new GetListeSousTypesPourUtilisateurRequest();
            gstReq.setIdUtilisateur(utilisateur.trim());
            gstReq.setTypeTechnique(type);
            GetListeSousTypesPourUtilisateurResponse ssTypes = service.getListeSousTypesPourUtilisateur(gstReq);
            if (ssTypes.getSousType().isEmpty() ||  ! ssTypes.getSousType().contains(sType)) {
                throw new Exception("sousType impossible pour utilisateur "+utilisateur);
            }
            GetCircuitPourUtilisateurRequest gcReq = new GetCircuitPourUtilisateurRequest();
            gcReq.setTypeTechnique(type);
            gcReq.setSousType(sType);
            gcReq.setIdUtilisateur(utilisateur.trim());
            GetCircuitPourUtilisateurResponse circuit = service.getCircuitPourUtilisateur(gcReq);
            if (circuit.getEtapeCircuit().isEmpty()) {
                throw new Exception("circuit inconnu pour les parametres fournis et utilisateur "+utilisateur);
            }
            // The steps of the user's own circuit become the mandatory circuit of the new folder.
            creerDossierRequest.setCircuitObligatoire(overrideCircuitWith(circuit));
        }

        creerDossierRequest.setTypeTechnique(type);
        creerDossierRequest.setSousType(sType);
        creerDossierRequest.setEmailEmetteur(emailEmetteur);
        creerDossierRequest.setDossierID(dossierID);
        // A blank title leaves the field unset instead of sending spaces.
        if (dossierTitre != null && ! dossierTitre.trim().isEmpty()) {
            creerDossierRequest.setDossierTitre(dossierTitre);
        }
        // The content type comes from the display name, not from the file path, and is null for an
        // unrecognised extension; the file is read into memory here, so a read failure throws
        // before any service call.
        creerDossierRequest.setDocumentPrincipal(GetTypeDoc(docPrincipal, guessMimeType(nomDocPrincipal)));
        creerDossierRequest.setNomDocPrincipal(nomDocPrincipal);
        creerDossierRequest.setVisibilite(Visibilite.fromValue(visibilite));
        // Générer l'objet à partir du JSON!
        if (mdataJson != null) {
            // A blank JSON string yields null and no metadata; otherwise an object is set even
            // when no key was recognised, holding an empty list.
            TypeMetaDonnees mdata = jsonToMetadonnees(mdataJson);
            if (mdata != null) {
                creerDossierRequest.setMetaData(mdata);
            }
        }
        if (dateLimite != null && ! dateLimite.trim().isEmpty()) {
            // The deadline is normalised to YYYY-MM-DD; a malformed one throws before the request
            // is sent.
            creerDossierRequest.setDateLimite(checkAndFormatDateLimite(dateLimite));
        }
        // Les annexes sont cherchées dans le répertoire du document principal
        if (annexesJson != null) {
            // Annex names are resolved against the main document's parent directory: with
            // docPrincipal "/data/in/main.pdf" and annexesJson {"a":"ann1.pdf"}, the file read is
            // "/data/in/ann1.pdf".
            File file = new File(docPrincipal);
            TypeDocAnnexes annexes = jsonToAnnexes(file.getParent(), annexesJson);
            creerDossierRequest.setDocumentsAnnexes(annexes);
        }

        CreerDossierResponse res;
        // Returns the reply's message text; the return code is not inspected here.
        res = service.creerDossier(creerDossierRequest);
        return res.getMessageRetour().getMessage();
    }

    /**
     * "Web method" appel à CreerDossier avec doc principal XML
     */
    static String appelCreerDossierXML(
    	String type,
    	String sType,
    	String emailEmetteur,
        String dossierID,
        String dossierTitre,
    	String docPrincipal,
        String nomDocPrincipal,
        String visuelPdf,
        String xPathSig,
        String visibilite,
        String mdataJson,
        String dateLimite
    ) throws Exception
    {
    	// XML variant with no user checks and no annexes: the main document is sent as
    	// application/xml, together with a PDF visual and the XPath given for the XML signature.
    	CreerDossierRequest creerDossierRequest = new CreerDossierRequest();
    	creerDossierRequest.setTypeTechnique(type);
    	creerDossierRequest.setSousType(sType);
    	creerDossierRequest.setEmailEmetteur(emailEmetteur);
        creerDossierRequest.setDossierID(dossierID);
        if (dossierTitre != null && ! dossierTitre.trim().isEmpty()) {
            creerDossierRequest.setDossierTitre(dossierTitre);
        }
        creerDossierRequest.setDocumentPrincipal(GetTypeDoc(docPrincipal, "application/xml"));
        creerDossierRequest.setNomDocPrincipal(nomDocPrincipal);
    	creerDossierRequest.setVisuelPDF(GetTypeDoc(visuelPdf, MIMETYPE_PDF));
        creerDossierRequest.setXPathPourSignatureXML(xPathSig);
        creerDossierRequest.setVisibilite(Visibilite.fromValue(visibilite));
        // Générer l'objet à partir du JSON!
        if (mdataJson != null) {
            TypeMetaDonnees mdata = jsonToMetadonnees(mdataJson);
            if (mdata != null) {
                creerDossierRequest.setMetaData(mdata);
            }
        }
        if (dateLimite != null && ! dateLimite.trim().isEmpty()) {
            creerDossierRequest.setDateLimite(checkAndFormatDateLimite(dateLimite));
        }
        CreerDossierResponse res = service.creerDossier(creerDossierRequest);
        return res.getMessageRetour().getMessage();
    }

    /**
     * soit YYYY-MM-DD, soit relatif +nn (nombre de jours)
     * @param dateLimite
     * @return
     */
    private static String checkAndFormatDateLimite(String dateLimite) throws Exception {
        // Example: "+15" adds 15 days to today's date in the default time zone and returns the
        // result as yyyy-MM-dd; only one to four digits are allowed, so "+10000" and "+-3" are
        // rejected.
        if (dateLimite.trim().startsWith("+")) {
            if (! dateLimite.trim().matches("^\\+\\d{1,4}$")) {
                throw new Exception("date limite mal formattee, ne respecte pas le pattern +nn .");
            }
            Date now = new Date();
            Calendar cal = new GregorianCalendar();
            cal.setTime(now);
            // At most four digits keeps parseInt far inside int range, and Calendar carries over
            // into the next month or year, so 20 days from the 25th lands in the following month.
            cal.add(Calendar.DATE, Integer.parseInt(dateLimite.trim().substring(1)));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(cal.getTime());
        } else {
            // Accepts years 1900 to 9999 with hyphenated month and day. Days 01 to 28 are allowed
            // for any month, 29 to 31 for months 01, 03, 05, 07, 08, 10 and 12, and 29 or 30 for
            // 04, 06, 09 and 11. 02-29 is allowed only when the last two year digits are a
            // multiple of four. Examples: "2024-02-29" passes, "2024-04-31" fails.
            String daDatePattern = "(^(19|[2-9][0-9])\\d\\d[\\-](((0[1-9]|1[012])[\\-](0[1-9]|1[0-9]|2[0-8]))|((0[13578]|1[02])[\\-](29|30|31))|((0[4,6,9]|11)[\\-](29|30)))$)|(^(19|[2-9][0-9])(00|04|08|12|16|20|24|28|32|36|40|44|48|52|56|60|64|68|72|76|80|84|88|92|96)[\\-]02[\\-]29$)";
            // The value is trimmed before both checks, so surrounding spaces are tolerated, and
            // anything other than 10 characters fails before the pattern is tried.
            if(dateLimite.trim().length() != "AAAA-MM-JJ".length()  ||  ! dateLimite.trim().matches(daDatePattern)){
                throw new Exception("date limite mal formattee, respecter la forme AAAA-MM-JJ .");
            }
            return dateLimite.trim();
        }
    }


    static boolean isUtilisateurExiste(String user) {
        // True only when the reply's return code is exactly "OK"; any other code gives false.
        IsUtilisateurExisteResponse res = service.isUtilisateurExiste(user);
        return res.getMessageRetour().getCodeRetour().equals("OK");
    }

    /**
     * Etant donné un path de fichier, retourner le TypeDoc iParapheur approprié, en mode "unitaire"
     *
     * @param path
     *            path name.
     * @param contentType
     *            mime-type of own choice
     * @return An instance of TypeDoc which represents the file.
     */
    private static TypeDoc GetTypeDoc(final String path, final String contentType)
    {
        // The content type is set before reading. If reading fails, the error goes up to the
        // caller and no folder is created.
        TypeDoc doc = new TypeDoc();
        doc.setContentType(contentType);

        try
        {
            File fileIn = new File(path);
            FileInputStream fis = new FileInputStream(fileIn);

            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);

            doc.setValue(buffer);

            fis.close();
        }
        catch (Exception e)
        {
            // Any failure, a missing file included, becomes an IllegalArgumentException naming the
            // path, with the original exception as its cause.
            throw new IllegalArgumentException("fichier illisible: " + path, e);
        }

        return doc;
    }

    /**
     * Parser une chaine, au format JSON, en un objet TypeMetaDonnees, avec comme clef les vrais clefs.
     * null si pas de json fourni ; les clefs inconnues du parapheur sont ignorées.
     */
    private static TypeMetaDonnees jsonToMetadonnees(final String json)
    {
        if (json == null  ||  json.trim().isEmpty()) {
            return null;
        }
        System.out.println("INFO: json="+json);
        // Fetched before parsing so that each key can be checked against the short names the
        // service knows.
        ListeMetaDonnees listeMetaDonnees = appelGetListeMetaDonnees();

        TypeMetaDonnees md = new TypeMetaDonnees();

        JsonParserFactory factory = Json.createParserFactory(null);
        JsonParser parser = factory.createParser(new StringReader(json));

        /**
         * Principe :
         * - On considère que la première string qu'on lit c'est le nom de la clef
         * - On s'attend à avoir ensuite une valeur string (et ça ne fonctionnera pas bien
         *   si on a une autre structure)
         * - On clear le tampon de nom de clef après chaque string "value"
         */
        String key = null;

        while (parser.hasNext())
        {
            JsonParser.Event event = parser.next();

            switch (event)
            {
                case KEY_NAME:
                    // After storing the key the case falls through to the break below, so a key
                    // name only fills the buffer.
                    key = parser.getString();
                case START_OBJECT:
                case END_OBJECT:
                case START_ARRAY:
                case END_ARRAY:
                case VALUE_TRUE:
                case VALUE_FALSE:
                    break;
                case VALUE_NULL:
                    break;
                case VALUE_STRING:
                    String valueStr = parser.getString();
                    MetaDonnee m = new MetaDonnee();
                    // Only string values count. {"k1":"v1","k2":"v2"}, with k1 known and k2
                    // unknown, yields one MetaDonnee k1=v1 and a warning for k2. A string with no
                    // pending key, such as "y" in {"a":["x","y"]}, is dropped, while "x" is stored
                    // under a.
                    if (key != null) {
                        if (listeMetaDonnees.isKeyExists(key)) {
                            m.setNom(key);
                            m.setValeur(valueStr);
                            md.getMetaDonnee().add(m);
                        } else {
                            System.out.println("WARN: MetaData '"+key+"' est inconnue de i-Parapheur.");
                        }
                        // Clearing ties each key to at most one string value; numbers, booleans
                        // and nulls leave the key pending, so in {"a":[5,"x"]} the string "x" is
                        // stored under a.
                        key = null;
                    }
                    break;
                case VALUE_NUMBER:
                    break;
            }
        }

        // Returns an empty container, not null, when no key matched.
        return md;
    }

    /**
     * Simplement convertir la réponse de getCircuitPourUtilisateur en objet TypeCircuit
     * pour le forcer comme type de circuit au CreerDossier.
     * @param circuit
     * @return
     */
    private static TypeCircuit overrideCircuitWith(GetCircuitPourUtilisateurResponse circuit) {
        // Steps are added in the order the service returned them, and the list holds the same step
        // objects as the reply.
        TypeCircuit forcedWorkflow = new TypeCircuit();
        Iterator<EtapeCircuit> it = circuit.getEtapeCircuit().iterator();
        while (it.hasNext()) {
            forcedWorkflow.getEtapeCircuit().add(it.next());
        }
        return forcedWorkflow;
    }

    /**
     * Parser une chaine, au format JSON, en un objet TypeDocAnnexes, avec comme clef nothing-matters, et comme valeur le nom du fichier.
     * contentType d'un fichier = mimetype déduit de l'extension
     * null si pas de json fourni.
     *
     * Les règles pour jsonToMetadonnees s'appliquent.
     */
    private static TypeDocAnnexes jsonToAnnexes(String repSource, final String json)
    {
        // Same flat walk as jsonToMetadonnees: a key only marks the next string as an annex, its
        // text is not used, and each non-blank value is a file name.
        if (json == null  ||  json.trim().isEmpty()) {
            return null;
        }
        TypeDocAnnexes annexes = new TypeDocAnnexes();

        JsonParserFactory factory = Json.createParserFactory(null);
        JsonParser parser = factory.createParser(new StringReader(json));

        String key = null;

        while (parser.hasNext())
        {
            JsonParser.Event event = parser.next();

            switch (event)
            {
                case KEY_NAME:
                    key = parser.getString();
                case START_OBJECT:
                case END_OBJECT:
                case START_ARRAY:
                case END_ARRAY:
                case VALUE_TRUE:
                case VALUE_FALSE:
                    break;
                case VALUE_NULL:
                    break;
                case VALUE_STRING:
                    String valueStr = parser.getString();
                    if (key != null) {
                        if (valueStr != null && ! valueStr.trim().isEmpty()) {
                            DocAnnexe ann = new DocAnnexe();
                            // Each annex gets UTF-8 encoding and a MIME type from its extension,
                            // null when the extension is unknown; the file is read at once, so a
                            // missing annex throws and no folder is created, and the name keeps
                            // the bare value without the directory.
                            ann.setEncoding("UTF-8");
                            ann.setMimetype(guessMimeType(valueStr));
                            ann.setFichier(GetTypeDoc(repSource + '/' + valueStr, ann.getMimetype()));
                            ann.setNom(valueStr);
                            annexes.getDocAnnexe().add(ann);
                        } else {
                            System.out.println("WARN: fichier annexe incorrect, ignoré.");
                        }
                        key = null;
                    }
                    break;
                case VALUE_NUMBER:
                    break;
            }
        }

        return annexes;
    }

    /**
     * LE mimetype en fonction de l'extension
     * @param nomDeFichier
     * @return
     */
    private static String guessMimeType(String nomDeFichier)
    {
        String res = null;
        // Null or blank names give null. Matching trims and lowercases first, so " Rapport.PDF"
        // gives application/pdf, and ".docx" never matches the ".doc" test because the name must
        // end with that exact suffix.
        if (nomDeFichier != null  && ! nomDeFichier.trim().isEmpty()) {
            String pattern = nomDeFichier.trim().toLowerCase();
            if (pattern.endsWith(".pdf")) {
                res = MIMETYPE_PDF;
            } else if (pattern.endsWith(".txt")) {
                res = MIMETYPE_TEXT_PLAIN;
            } else if (pattern.endsWith(".rtf")) {
                res = "application/rtf";
            } else if (pattern.endsWith(".odt")) {
                res = MIMETYPE_OPENDOCUMENT_TEXT;
            } else if (pattern.endsWith(".ods")) {
                res = MIMETYPE_OPENDOCUMENT_SPREADSHEET;
            } else if (pattern.endsWith(".odp")) {
                res = MIMETYPE_OPENDOCUMENT_PRESENTATION;
            } else if (pattern.endsWith(".doc")) {
                res = MIMETYPE_WORD;
            } else if (pattern.endsWith(".xls")) {
                res = MIMETYPE_EXCEL;
            } else if (pattern.endsWith(".ppt")) {
                res = MIMETYPE_PPT;
            } else if (pattern.endsWith(".docx")) {
                res = MIMETYPE_OPENXML_WORDPROCESSING;
            } else if (pattern.endsWith(".xlsx")) {
                res = MIMETYPE_OPENXML_SPREADSHEET;
            } else if (pattern.endsWith(".pptx")) {
                res = MIMETYPE_OPENXML_PRESENTATION;
            } else if (pattern.endsWith(".jpg")) {
                res = MIMETYPE_IMAGE_JPEG;
            } else if (pattern.endsWith(".png")) {
                res = MIMETYPE_IMAGE_PNG;
            } else if (pattern.endsWith(".gif")) {
                res = MIMETYPE_IMAGE_GIF;
            } else if (pattern.endsWith(".xml")) {
                res = MIMETYPE_XML;
            }
        }
        // Unlisted extensions, such as ".jpeg", return null.
        return res;
    }
}
