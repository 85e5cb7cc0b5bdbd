package org.evvanor.clientParapheur;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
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

/**
 * Client SOAP Parapheur.
 * Permet de faciliter l'utilisation du webservice i-Parapheur
 *
 */
class ProxyParapheur {

	/**
	 * EndPoint vers I-Parapheur
	 */
	private static InterfaceParapheur service;

	/* MimeTypes... */
	private static final String MIMETYPE_TEXT_PLAIN                 = "text/plain";
	private static final String MIMETYPE_XML                        = "application/xml";
	private static final String MIMETYPE_PDF                        = "application/pdf";
	private static final String MIMETYPE_WORD                       = "application/msword";
	private static final String MIMETYPE_EXCEL                      = "application/vnd.ms-excel";
	private static final String MIMETYPE_PPT                        = "application/vnd.ms-powerpoint";
	private static final String MIMETYPE_IMAGE_GIF                  = "image/gif";
	private static final String MIMETYPE_IMAGE_JPEG                 = "image/jpeg";
	private static final String MIMETYPE_IMAGE_PNG                  = "image/png";
	private static final String MIMETYPE_ZIP                        = "application/zip";
	private static final String MIMETYPE_OPENDOCUMENT_TEXT          = "application/vnd.oasis.opendocument.text";
	private static final String MIMETYPE_OPENDOCUMENT_PRESENTATION  = "application/vnd.oasis.opendocument.presentation";
	private static final String MIMETYPE_OPENDOCUMENT_SPREADSHEET   = "application/vnd.oasis.opendocument.spreadsheet";
	private static final String MIMETYPE_OPENXML_WORDPROCESSING     = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	private static final String MIMETYPE_OPENXML_SPREADSHEET        = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	private static final String MIMETYPE_OPENXML_PRESENTATION       = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	private static final String MIMETYPE_PKCS7_SIGNATURE            = "application/x-pkcs7-signature";


	/**
	 * Constructeur du client Parapheur configuré pour une utilisation standard de base de la classe
	 * Cree et configure un endPoint WS vers un i-Parapheur.
	 *
	 * Les webservices i-Parapheur peuvent requérir une authentification http simple.
	 * ATTENTION, assurez vous par avance que les certificats des serveurs de parapheur ciblés peuvent être validés par le truststore fourni
	 * ATTENTION, les certificats clients doivent etre fournis au format pkcs12(.p12)
	 *
	 * Exemple d'utilisation: new ProxyParapheur("http://parapheur.example:8888/iws-v3/services/iparapheur", "utilisateur_ws", "motdepasse", "/path/to/truststore.p12", "truststore_pass", "/path/to/keystore.p12", "keystore_pass");
	 *
	 * @param endpoint URL de l'endPoint I-Parapheur
	 * @param username Login de l'utilisateur valide pour se connecter en authentification http simple vers I-parapheur
	 * @param password Password de l'utilisateur valide, pour se connecter en authentification http simple vers I-parapheur
	 * @param trustStorePath Path du fichier p12 truststore de certificats serveur valides pour l'utilisation de i-Parapheur
	 * @param trustStorePass password du truststore de certificats serveur
	 * @param keyStorePath Path du fichier p12 keystore de certificat client valide permettant de se connecter a i-Parapheur
	 * @param keyStorePass password du keystore de certificats client
	 */
	ProxyParapheur(String endpoint, String username, String password,
	               String trustStorePath, String trustStorePass,
	               String keyStorePath, String keyStorePass) {

		// config truststore client SSL, aka les certificats autorisés de serveurs iparapheur
		System.setProperty("javax.net.ssl.trustStore", trustStorePath);
		// These are JVM-wide properties, so they apply to every TLS connection in the process, not
		// just this client. JSSE reads them when the default SSL context is first built, so they
		// must be set before any TLS connection is made in the JVM.
		System.setProperty("javax.net.ssl.trustStorePassword", trustStorePass);

		// config keystore client SSL, aka client certificat
		System.setProperty("javax.net.ssl.keyStore", keyStorePath);
		System.setProperty("javax.net.ssl.keyStorePassword", keyStorePass);

		InterfaceParapheurService serviceLocator = new InterfaceParapheurService();
		service = serviceLocator.getInterfaceParapheurSoap11();

		// The service field is static, so each new instance reconfigures the endpoint and
		// credentials used by every static method of this class.
		Map<String, Object> requestContext = ((BindingProvider)service).getRequestContext();
		// Keeping the session lets the HTTP session persist across the several calls made for one
		// dossier.
		requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
		requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
		// The username and password are sent as HTTP basic authentication on each request.
		requestContext.put(BindingProvider.USERNAME_PROPERTY, username);
		requestContext.put(BindingProvider.PASSWORD_PROPERTY, password);

	}


	/**
	 * Methode de requete WebService ECHO
	 * @param monMessage message a renvoyer
	 * @return reponse du webservice echo
	 */
	String appelEcho(String monMessage) {
		return service.echo(monMessage);
	}


	/**
	 * Appelle le webservice getListeMetadonnees pour obtenir une instance de ListeMetadonnees
	 * Le webservice getListeMetadonnees renvoie la liste des metadonnees connues par le i-Parapheur.
	 * @return Instance de ListeMetaDonnees
	 */
	private static ListeMetaDonnees appelGetListeMetaDonnees() {
		// The server call takes an empty string as its only argument.
		return new ListeMetaDonnees(service.getListeMetaDonnees(""));
	}


	/**
	 * Appelle le webservice creerDossier sur le i-Parapheur configuré à l'instanciation
	 *
	 * @param type -- Correspond au type technique du dossier. Ils sont paramétrés dans la configuration du i-Parapheur.
	 * @param sType -- Correspond au Sous-type du dossier. Ils sont paramétrés dans la configuration du i-Parapheur.
	 * @param emailEmetteur -- Email de l'utilisateur émetteur
	 * @param dossierID -- Identifiant unique du dossier/transaction dans votre application
	 * @param dossierTitre -- Titre du dossier dans le iparapheur (optionel)
	 * @param docPrincipal -- Chemin vers le document principal du dossier (obligatoire)
	 * @param nomDocPrincipal -- Nom du document a utiliser dans le i-Parapheur, avec l'extension, ex. libelle.pdf, doc.xml, ... (obligatoire)
	 * @param visibilite -- Visibilité du dossier à créer dans le i-Parapheur.
	 * @param mdataJson contenu JSON valide en clair indiquant le nom et la valeur de metadonnees parapheur a indiquer pour le dossier
	 * @param dateLimite Date limite du dossier dans le iparapheur, format AAAA-MM-JJ ou +nn jours (optionel)
	 * @param annexesJson annexes a fournir dans le dossier, sous la forme d'un couple {"libelle":"filename.foo","libelle2":"fileName2.bar"} (optionel)
	 * @param annexeSubDirPath sous répertoire contenant les annexes, relatif au répertoire du document principal (optionel)
	 * @param utilisateur Utilisateur pour lequel verifier type, sous-type et circuit, si necessaire
	 * @param sigDocumentPath Correspond au fichier de signature associé au document principal. Utiliser null si aucune signature ne doit etre associee
	 * @return message retourné par i-Parapheur
	 * @throws Exception If any.
	 */
	static String appelCreerDossier(String type, String sType,
	                                String emailEmetteur, String dossierID,
	                                String dossierTitre, String docPrincipal,
	                                String nomDocPrincipal, String visibilite,
	                                String mdataJson, String dateLimite,
	                                String annexesJson, String annexeSubDirPath,
	                                String utilisateur, String sigDocumentPath) throws Exception {

		// Les controles lies a l'utilisateur ne sont faits que si l'utilisateur fourni existe dans i-Parapheur
		boolean addUserChecks = false;
		// A null or blank user skips every check below.
		if (utilisateur != null && !utilisateur.trim().isEmpty()) {
			if (isUtilisateurExiste(utilisateur.trim())) {
				addUserChecks = true;
			} else {
				// An unknown user is not an error here. The dossier is still created, only without
				// the type, sub-type and circuit checks or a forced circuit.
				System.out.println("should not ever come here...");
			}
		}

		// On va passer par un CreerDossierRequest que l'on remplit avec les paramètres fournis à l'appel de la fonction
		CreerDossierRequest creerDossierRequest = new CreerDossierRequest();

		if (addUserChecks) {

			// On verifie que typeTechnique est connu comme valide pour cet utilisateur
			// puis que sousType est connu comme valide pour cet utilisateur
			GetListeTypesPourUtilisateurResponse types = service.getListeTypesPourUtilisateur(utilisateur.trim());
			if (types.getTypeTechnique().isEmpty() || !types.getTypeTechnique().contains(type)) {
				throw new Exception("type impossible pour utilisateur " + utilisateur);
			}

			GetListeSousTypesPourUtilisateurRequest gstReq = new GetListeSousTypesPourUtilisateurRequest();
			gstReq.setIdUtilisateur(utilisateur.trim());
			gstReq.setTypeTechnique(type);

			GetListeSousTypesPourUtilisateurResponse ssTypes = service.getListeSousTypesPourUtilisateur(gstReq);
			if (ssTypes.getSousType().isEmpty() || !ssTypes.getSousType().contains(sType)) {
				throw new Exception("sousType impossible pour utilisateur " + utilisateur);
			}

			// Enfin on essaye d'obtenir un circuit pour les parametres fournis et pour l'utilisateur
			GetCircuitPourUtilisateurRequest gcReq = new GetCircuitPourUtilisateurRequest();
			gcReq.setTypeTechnique(type);
			gcReq.setSousType(sType);
			gcReq.setIdUtilisateur(utilisateur.trim());
			GetCircuitPourUtilisateurResponse circuit = service.getCircuitPourUtilisateur(gcReq);

			if (circuit.getEtapeCircuit().isEmpty()) {
				throw new Exception("circuit inconnu pour les parametres fournis et utilisateur " + utilisateur);
			}

			// Le circuit obtenu est impose au dossier
			creerDossierRequest.setCircuitObligatoire(overrideCircuitWith(circuit));
		}

		creerDossierRequest.setTypeTechnique(type);
		creerDossierRequest.setSousType(sType);
		creerDossierRequest.setEmailEmetteur(emailEmetteur);
		creerDossierRequest.setDossierID(dossierID);

		// on ne set pas de titre si on a pas de titre fourni :-)
		if (dossierTitre != null && !dossierTitre.trim().isEmpty()) {
			creerDossierRequest.setDossierTitre(dossierTitre);
		}

		// Le mimetype est deduit de l'extension du nomDocPrincipal
		String mimeType = guessMimeType(nomDocPrincipal);
		// This check runs before any file is read, so an unknown extension fails without touching
		// the disk.
		if (mimeType == null ) {
			throw new Exception("extension du nomDocPrincipal est manquante ou inconnue: " + nomDocPrincipal);
		}
		creerDossierRequest.setDocumentPrincipal(GetTypeDoc(docPrincipal, mimeType));

		creerDossierRequest.setNomDocPrincipal(nomDocPrincipal);
		creerDossierRequest.setVisibilite(Visibilite.fromValue(visibilite));

		// lecture metadata en entree si necessaire
		if (mdataJson != null ) {
			// Every call fetches the full metadata list from the server in order to filter unknown
			// names.
			TypeMetaDonnees mdata = jsonToMetadonnees(mdataJson); // peut lever une exception si le JSON est malforme
			if (mdata != null ) {
				creerDossierRequest.setMetaData(mdata);
			}
		}

		// Verification stricte de la date limite du dossier a creer dans i-Parapheur
		// Le client valide un argument de la forme +nn ou nn est constitué de 1 a 4 digits, ou AAAA-MM-JJ
		if (dateLimite != null && !dateLimite.trim().isEmpty()) {
			String formattedDateLimite = checkAndFormatDateLimite(dateLimite);
			creerDossierRequest.setDateLimite(formattedDateLimite);
		}

		// Gestion des documents annexes, cherches a partir du repertoire du document principal
		if (annexesJson != null) {
			// The path is made absolute so that getParent is not null for a bare file name such as
			// "doc.pdf". Annex files are then resolved next to the main document.
			File file = new File(docPrincipal).getAbsoluteFile();
			// For a blank annexesJson this sets null, which sends no annexes.
			TypeDocAnnexes annexes = jsonToAnnexes(file.getParent(), annexesJson, annexeSubDirPath);
			creerDossierRequest.setDocumentsAnnexes(annexes);
		}

		// Si necessaire, on ajoute une signature externe detachée pour le document principal du dossier.
		if (sigDocumentPath != null && !sigDocumentPath.trim().isEmpty()) {
			// The signature MIME type comes from its extension (.p7s or .sig give PKCS7). An
			// unknown extension passes null as the content type.
			creerDossierRequest.setSignatureDocPrincipal(GetTypeDoc(sigDocumentPath, guessMimeType(sigDocumentPath)));
		}

		// lance le dossier dans i-Parapheur
		CreerDossierResponse res = service.creerDossier(creerDossierRequest);

		// Only the message text is returned. The return code is not inspected, so a server-side
		// refusal reaches the caller as a message and not as an exception.
		return res.getMessageRetour().getMessage();
	}



	/**
	 * Appelle le webservice creerDossier sur le i-Parapheur configuré à l'instanciation, pour un document principal XML
	 * accompagné de son visuel PDF.
	 *
	 * @param type Type de document technique
	 * @param sType Sous-type de document
	 * @param emailEmetteur Email de l'emetteur
	 * @param dossierID Identifiant unique du dossier dans votre application cliente
	 * @param dossierTitre Titre libre du dossier dans i-Parapheur (optionel)
	 * @param xmlPath chemin vers le document XML a signer
	 * @param xmlName Nom du document XML apres envoi
	 * @param pdfVisuelPath chemin vers le visuel PDF du document XML
	 * @param xPathNodePourSignature xPath vers le nœud ou devra etre inséré la signature xmldsig au sein du xml à envoyer
	 * @param visibilite valeur de visibilité du dossier dans le i-Parapheur
	 * @param mdataJson contenu JSON valide en clair indiquant le nom et la valeur de metadonnees parapheur a indiquer pour le dossier
	 * @param dateLimite Date limite du dossier dans le iparapheur, format AAAA-MM-JJ ou +nn jours (optionel)
	 * @return message retourné par i-Parapheur
	 * @throws Exception en cas de souci avec les paramètres
	 */
	static String appelCreerDossierXML(String type, String sType,
	                                   String emailEmetteur, String dossierID,
	                                   String dossierTitre, String xmlPath,
	                                   String xmlName, String pdfVisuelPath,
	                                   String xPathNodePourSignature,
	                                   String visibilite, String mdataJson,
	                                   String dateLimite) throws Exception {

		CreerDossierRequest creerDossierRequest = new CreerDossierRequest();

		creerDossierRequest.setTypeTechnique(type);
		creerDossierRequest.setSousType(sType);
		creerDossierRequest.setEmailEmetteur(emailEmetteur);
		creerDossierRequest.setDossierID(dossierID);

		// on ne set pas de titre si on a pas de titre fourni :-)
		if (dossierTitre != null && !dossierTitre.trim().isEmpty()) {
			creerDossierRequest.setDossierTitre(dossierTitre);
		}

		// In this variant the MIME types are fixed whatever the file extensions are. No user, type
		// or circuit check is made.
		creerDossierRequest.setDocumentPrincipal(GetTypeDoc(xmlPath, MIMETYPE_XML));
		// PDF visuel également à préciser pour les documents XML
		creerDossierRequest.setNomDocPrincipal(xmlName);
		creerDossierRequest.setVisuelPDF(GetTypeDoc(pdfVisuelPath, MIMETYPE_PDF));
		// XPath du noeud ou inserer la signature XML
		creerDossierRequest.setXPathPourSignatureXML(xPathNodePourSignature);

		// The visibility string is turned into the Visibilite enum as given, with no trimming or
		// case change.
		creerDossierRequest.setVisibilite(Visibilite.fromValue(visibilite));

		// lecture metadata en entree si necessaire
		if (mdataJson != null ) {
			TypeMetaDonnees mdata = jsonToMetadonnees(mdataJson);
			if (mdata != null) {
				creerDossierRequest.setMetaData(mdata);
			}
		}

		// Verification stricte de la date limite du dossier a creer dans i-Parapheur
		// Le client valide un argument de la forme +nn ou nn est constitué de 1 a 4 digits, ou AAAA-MM-JJ
		if (dateLimite != null && !dateLimite.trim().isEmpty()) {
			String formattedDateLimite = checkAndFormatDateLimite(dateLimite);
			creerDossierRequest.setDateLimite(formattedDateLimite);
		}

		// lance le dossier dans i-Parapheur
		CreerDossierResponse res = service.creerDossier(creerDossierRequest);

		return res.getMessageRetour().getMessage();
	}

	// Verification stricte de la date limite du dossier a creer dans i-Parapheur
	// Le client valide un argument de la forme +nn ou nn est constitué de 1 a 4 digits,
	// ou une date au format AAAA-MM-JJ
	private static String checkAndFormatDateLimite(String dateLimite) throws Exception {
		// Generation de la date limite pour le dossier ajoute a la date du jour courante
		if (dateLimite.trim().startsWith("+")) {
			// Anything starting with "+" must be "+" followed by one to four digits and nothing
			// else. "+-3", "+12345" and "+ 5" are all refused.
			if (!dateLimite.trim().matches("^\\+\\d{1,4}$")) {
				throw new Exception("date limite mal formattee, ne respecte pas le pattern +nn .");
			} else {
				// Date limite i-Parapheur valide commencant par un + au format +nn, calcul a realiser.
				Date now = new Date();
				Calendar cal = new GregorianCalendar();
				cal.setTime(now);
				// The pattern allows at most four digits, so the offset is 0 to 9999 and parseInt
				// cannot overflow. Calendar rolls over months and years, so "+30" gives today plus
				// thirty days as yyyy-MM-dd in the JVM default time zone.
				cal.add(Calendar.DATE, Integer.parseInt(dateLimite.trim().substring(1)));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				return sdf.format(cal.getTime());
			}
		} else {
			// Ca ne commence pas par un +, ca a donc pu etre une date limite a la norme ISO
			String daDatePattern =
					"(^(19|[2-9][0-9])\\d\\d[\\-]((" +
							"(0[1-9]|1[012])[\\-](0[1-9]|1[0-9]|2[0-8]))|((0[13578]|1[02])[\\-](29|30|31))|((0[469]|11)[\\-](29|30)))$)|(^(" +
							"19|[2-9][0-9])(00|04|08|12|16|20|24|28|32|36|40|44|48|52|56|60|64|68|72|76|80|84|88|92|96)[\\-]02[\\-]29$)";

			// The length test keeps the input to exactly ten characters once trimmed. The pattern
			// accepts years 1900 to 9999 and days 01 to 28 in any month, 29 to 31 only in the
			// months that have them, and 02-29 only when the last two digits of the year are a
			// multiple of four. For example 2023-02-29 is refused and 2024-02-29 is accepted.
			if (dateLimite.trim().length() == "AAAA-MM-JJ".length() && dateLimite.trim().matches(daDatePattern)) {
				return dateLimite.trim();
			} else {
				throw new Exception("date limite mal formattee, respecter la forme AAAA-MM-JJ .");
			}
		}
	}

	/**
	 * Appelle le webservice isUtilisateurExiste sur le i-Parapheur configuré à l'instanciation
	 * @param user utilisateur a tester
	 * @return true si l'utilisateur existe
	 */
	static boolean isUtilisateurExiste(String user) {
		IsUtilisateurExisteResponse res = service.isUtilisateurExiste(user);
		// Any return code other than exactly "OK" counts as a missing user.
		return (res.getMessageRetour().getCodeRetour().equals("OK"));
	}


	/**
	 * Affecte les infos du fichier pointe par path a un élément typedoc.
	 * @param path Path du fichier a inserer
	 * @param contentType Type mime du fichier
	 * @return Un typeDoc contenant le fichier
	 */
	private static TypeDoc GetTypeDoc(String path, String contentType) {
		TypeDoc doc = new TypeDoc();
		doc.setContentType(contentType);
		try {
			// Chargement du fichier
			File fileIn = new File(path);
			FileInputStream fis = new FileInputStream(fileIn);
			// The buffer is sized from available() and filled with a single read. A read returning
			// -1 gives null instead of a TypeDoc.
			byte[] buffer = new byte[fis.available()];
			if (fis.read(buffer) == -1) {
				fis.close();
				return null;
			}
			doc.setValue(buffer);
			fis.close();
		}
		catch (Exception e) {
			throw new IllegalArgumentException("fichier illisible: " + path, e);
		}
		return doc;
	}


	/**
	 * Converti un JSON contenant metadonnees et leurs valeurs en un TypeMetaDonnees
	 * Les metadonnees inconnues de i-Parapheur sont ignorees et signalees.
	 * @param json contenu JSON valide en clair indiquant le nom et la valeur de metadonnees parapheur a indiquer pour le dossier.
	 * @return TypeMetaDonnees décrivant la liste des metadonnees parapheur a inserer, null si le json est vide
	 */
	private static TypeMetaDonnees jsonToMetadonnees(String json) {

		// A blank JSON yields null so that no metadata element is set on the request. A JSON with
		// no known names yields an empty list instead.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}

		System.out.println("INFO: json=" + json);

		ListeMetaDonnees listeMetaDonnees = appelGetListeMetaDonnees();
		TypeMetaDonnees md = new TypeMetaDonnees();

		JsonParserFactory factory = Json.createParserFactory(null);
		JsonParser parser = factory.createParser(new StringReader(json));

		// Keys and string values are paired in stream order at any nesting depth. A number,
		// boolean or null value leaves the key pending until the next key replaces it.
		String key = null;
		while (parser.hasNext()) {
			JsonParser.Event event = parser.next();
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
							// Duplicate keys are not merged. Each occurrence adds its own entry.
							md.getMetaDonnee().add(m);
						} else {
							System.out.println("WARN: MetaData '" + key + "' est inconnue de i-Parapheur.");
						}
						// The key is cleared after use, so a string with no key just before it,
						// such as the second element of an array, is dropped.
						key = null;
					}
					break;
				default:
					break;
			}
		}
		return md;
	}


	/**
	 * Converti une GetCircuitPourUtilisateurResponse en TypeCircuit
	 * @param circuit circuit a convertir en TypeCircuit
	 * @return TypeCircuit contenant les etapes du circuit
	 */
	private static TypeCircuit overrideCircuitWith(GetCircuitPourUtilisateurResponse circuit) {

		TypeCircuit forcedWorkflow = new TypeCircuit();
		// The steps are copied in the order returned by the server, which is the order of the
		// circuit.
		for(EtapeCircuit etapeCircuit : circuit.getEtapeCircuit()) {
			forcedWorkflow.getEtapeCircuit().add(etapeCircuit);
		}
		return forcedWorkflow;
	}


	/**
	 * Converti Json en annexes, les fichiers etant lus dans repSource ou son sous repertoire subdir
	 */
	private static TypeDocAnnexes jsonToAnnexes(String repSource, String json, String subdir) {

		if (json == null || json.trim().isEmpty()) {
			return null;
		}

		TypeDocAnnexes annexes = new TypeDocAnnexes();
		JsonParserFactory factory = Json.createParserFactory(null);
		JsonParser parser = factory.createParser(new StringReader(json));

		String key = null;
		String directory;
		// The sub-directory is trimmed and joined with the platform separator. A null subdir reads
		// the annexes straight from repSource.
		if (subdir != null) {
			directory = repSource + File.separator + subdir.trim();
		} else {
			directory = repSource;
		}

		while (parser.hasNext()) {
			JsonParser.Event event = parser.next();
			switch (event) {
			case KEY_NAME:
				key = parser.getString();
				break;
			case VALUE_STRING:
				String valueStr = parser.getString();

				// The JSON key (the label) is only used for pairing. The annex is named after its
				// file name.
				if (key != null) {
					if (valueStr != null && ! valueStr.trim().isEmpty()) {


						DocAnnexe ann = new DocAnnexe();
						// The encoding is declared as UTF-8 for every annex, whatever its type.
						ann.setEncoding("UTF-8");
						// An unrecognised extension leaves the mimetype null, and the file is
						// still read and attached.
						ann.setMimetype(guessMimeType(valueStr));
						ann.setFichier(GetTypeDoc( directory + File.separator + valueStr, ann.getMimetype()));
						ann.setNom(valueStr);
						annexes.getDocAnnexe().add(ann);

					} else {
						System.out.println("WARN: fichier annexe incorrect, ignoré.");
					}
					key = null;
				}
				break;
			default:
				break;
			}
		}
		return annexes;
	}


	/**
	 * Pour un nom de fichier ayant une extension courante, determine son type MIME par son extension.
	 * @param nomDeFichier nom du fichier
	 * @return Mimetype correspondant au nom de fichier passe en entree, null si inconnu
	 */
	private static String guessMimeType(String nomDeFichier) {

		String res = null;
		if (nomDeFichier == null || nomDeFichier.trim().isEmpty()) {
			return res;
		}

		// Matching is case-insensitive on the trimmed name, so "Report.PDF " is recognised. Order
		// does not matter, since ".doc" does not match "x.docx".
		String pattern = nomDeFichier.trim().toLowerCase();
		if	(pattern.endsWith(".pdf"))  {
			res = MIMETYPE_PDF;
		} else if(pattern.endsWith(".txt")) {
			res = MIMETYPE_TEXT_PLAIN;
		} else if(pattern.endsWith(".rtf")) {
			res = "application/rtf";
		} else if(pattern.endsWith(".odt")) {
			res = MIMETYPE_OPENDOCUMENT_TEXT;
		} else if(pattern.endsWith(".ods")) {
			res = MIMETYPE_OPENDOCUMENT_SPREADSHEET;
		} else if(pattern.endsWith(".odp")) {
			res = MIMETYPE_OPENDOCUMENT_PRESENTATION;
		} else if(pattern.endsWith(".doc"))  {
			res = MIMETYPE_WORD;
		} else if(pattern.endsWith(".xls"))  {
			res = MIMETYPE_EXCEL;
		} else if(pattern.endsWith(".ppt"))  {
			res = MIMETYPE_PPT;
		} else if(pattern.endsWith(".docx")) {
			res = MIMETYPE_OPENXML_WORDPROCESSING;
		} else if(pattern.endsWith(".xlsx")) {
			res = MIMETYPE_OPENXML_SPREADSHEET;
		} else if(pattern.endsWith(".pptx")) {
			res = MIMETYPE_OPENXML_PRESENTATION;
		} else if(pattern.endsWith(".jpg")) {
			res = MIMETYPE_IMAGE_JPEG;
		} else if(pattern.endsWith(".png")) {
			res = MIMETYPE_IMAGE_PNG;
		} else if(pattern.endsWith(".gif")) {
			res = MIMETYPE_IMAGE_GIF;
		} else if(pattern.endsWith(".xml")) {
			res = MIMETYPE_XML;
		} else if(pattern.endsWith(".p7s") || pattern.endsWith(".sig")) {
			res = MIMETYPE_PKCS7_SIGNATURE;
		} else if(pattern.endsWith(".zip")) {
			res = MIMETYPE_ZIP;
		}

		return res;
	}
}
