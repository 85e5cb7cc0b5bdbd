/*
 * Holds the command-line values of PusherDeDoc: args4j writes each flag's argument into the
 * annotated private field, and the caller reads it back through the getters. A flag that is left
 * out keeps the field's initial value. Most fields therefore stay null, nomDocPrincipal stays
 * empty and visibilite stays PUBLIC. Only nomDocPrincipal can be changed after parsing.
 */
package org.evvanor.clientParapheur;

import java.io.File;

import org.kohsuke.args4j.Option;

/**
 * Options de la ligne de commande de PusherDeDoc (args4j).
 */
public class MesOptions {

    /**
     * args4j rejects a command line that lacks any of the four options marked required: -conf,
     * -type, -sType and -documentPrincipal.
     */
    @Option(name = "-conf", required = true, usage = "fichier de configuration (connexion au parapheur)")
    private File confFile;
    @Option(name = "-type", required = true, usage = "type technique du dossier")
    private String type;
    @Option(name = "-sType", required = true, usage = "sous-type du dossier")
    private String sType;
    @Option(name = "-emailEmetteur", usage = "email de l'emetteur")
    private String emailEmetteur;
    @Option(name = "-idDossier", usage = "identifiant du dossier")
    private String idDossier;
    @Option(name = "-nomDossier", usage = "titre du dossier")
    private String nomDossier;
    @Option(name = "-documentPrincipal", required = true, usage = "chemin du document principal")
    private File documentPrincipal;
    /**
     * Starts as an empty string rather than null, so an absent flag yields an empty name;
     * setNomDocPrincipal can replace it after parsing.
     */
    @Option(name = "-nomDocPrincipal", usage = "nom du document principal, avec son extension")
    private String nomDocPrincipal = "";
    @Option(name = "-documentVisu", usage = "visuel PDF d'un document principal XML")
    private File documentVisu;
    @Option(name = "-xPath", usage = "XPath du noeud ou inserer la signature XML")
    private String xPath;
    /**
     * Defaults to PUBLIC when the flag is absent; the value is kept as plain text, and the usage
     * lists PUBLIC, SERVICE and CONFIDENTIEL.
     */
    @Option(name = "-visibilite", usage = "PUBLIC, SERVICE ou CONFIDENTIEL")
    private String visibilite = "PUBLIC";
    /**
     * Raw JSON text; nothing in this class parses it.
     */
    @Option(name = "-metaDataJson", usage = "metadonnees {\"cle\":\"valeur\",...}")
    private String metaDataJson;
    /**
     * Kept as raw text in either form the usage names: an ISO date, or a plus sign followed by a
     * number of days.
     */
    @Option(name = "-dateLimite", usage = "date limite AAAA-MM-JJ ou +nn jours")
    private String dateLimite;
    @Option(name = "-utilisateur", usage = "utilisateur pour qui verifier type, sous-type et circuit")
    private String utilisateur;
    @Option(name = "-annexesJson", usage = "annexes {\"libelle\":\"fichier\",...}")
    private String annexesJson;

    public File getConfFile() { return confFile; }
    public String getType() { return type; }
    public String getsType() { return sType; }
    public String getEmailEmetteur() { return emailEmetteur; }
    public String getIdDossier() { return idDossier; }
    public String getNomDossier() { return nomDossier; }
    public File getDocumentPrincipal() { return documentPrincipal; }
    public String getNomDocPrincipal() { return nomDocPrincipal; }
    /**
     * The only setter, so nomDocPrincipal is the one option that may change after parsing.
     */
    public void setNomDocPrincipal(String nomDocPrincipal) { this.nomDocPrincipal = nomDocPrincipal; }
    public File getDocumentVisu() { return documentVisu; }
    public String getxPath() { return xPath; }
    public String getVisibilite() { return visibilite; }
    public String getMetaDataJson() { return metaDataJson; }
    public String getDateLimite() { return dateLimite; }
    public String getUtilisateur() { return utilisateur; }
    public String getAnnexesJson() { return annexesJson; }
}
