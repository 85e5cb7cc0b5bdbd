package org.evvanor.models;

import org.apache.commons.lang.StringUtils;

/**
 * Enum associée au paramètre de mode de recherche. Permet de définir comment les documents sont recherchés.
 * 
 * type --> recherche par type de document, valeur par défaut
 * 
 * liste --> recherche à partir d'une liste de documents
 * 
 */
public enum SearchMode {
	/**
	 * Names are matched case-insensitively against the parameter, so renaming a constant changes
	 * the accepted values.
	 */
	type, liste;

	/**
	 * Permet de formater l'enum SearchMode à partir d'un String, sans tenir compte de la casse ni des espaces en
	 * début et fin.
	 * 
	 * @param searchMode valeur à convertir
	 * @return searchMode au format enum SearchMode, ou type si la valeur n'est pas reconnue
	 */
	public static SearchMode fromString(String searchMode) {
		for (SearchMode searchMode_key : SearchMode.values()) {
			if (StringUtils.equalsIgnoreCase(StringUtils.trim(searchMode), searchMode_key.toString())) {
				return searchMode_key;
			}
		}
		// A null or blank parameter also reaches this fallback, because trim keeps null and no
		// name matches it.
		System.out.println("Paramètre SearchMode non reconnu, valeur \"type\" utilisée par défaut.");
		return type;
	}

}
