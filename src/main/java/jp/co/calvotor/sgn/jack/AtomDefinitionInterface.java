/*
 * Getters for a custom scheme, a preferences key and a list delimiter.
 */
package jp.co.calvotor.sgn.jack;

public interface AtomDefinitionInterface
{
	public String getCustomScheme();
	public String getPrefsKeyCustomScheme();
	public String getCustomSchemeDelimiter();
}
