package org.evvanor.models;

import org.apache.commons.lang.StringUtils;

/**
 * Enum associée au paramètre actionArchive. Permet de définir l'action à effectuer sur le document d'archive.
 * 
 * rien --> ne fait rien, valeur par défaut
 * 
 */
public enum ActionArchive {
	/**
	 * Constant names double as the accepted parameter values, matched through toString(); renaming
	 * a constant changes which input is recognised.
	 */
	archiver, purger, rien, envoyerTDT, forcerEtape, viser, purgeDirecte, extraitPourLitteralis, extraitPourEasyfolder, extraitPourCRNA, bordereauEtPurger;

	/**
	 * Permet de formater l'enum ActionArchive à partir d'un String, sans tenir compte de la casse ni des espaces
	 * en début et fin.
	 * 
	 * @param actionArchive valeur à convertir
	 * @return actionArchive au format enum ActionArchive, ou rien si la valeur n'est pas reconnue
	 */
	public static ActionArchive fromString(String actionArchive) {
		for (ActionArchive actionArchive_key : ActionArchive.values()) {
			if (StringUtils.equalsIgnoreCase(StringUtils.trim(actionArchive), actionArchive_key.toString())) {
				return actionArchive_key;
			}
		}
		// Null, blank or unknown input all end here and fall back to rien.
		System.out.println("Paramètre actionArchive non reconnu, valeur \"rien\" utilisée par défaut.");
		return rien;
	}

}
