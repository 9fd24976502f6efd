/*
 * Returns fixed values for the scheme, the preferences key and the list delimiter.
 */
package jp.co.calvotor.sgn.jack;

public class AtomDefinition implements AtomDefinitionInterface
{
  @Override
  public String getCustomScheme()
  {
    return "sen-no-kaizoku.atom";
  }

  @Override
  public String getPrefsKeyCustomScheme()
  {
    return "AtomScheme";
  }

  @Override
  public String getCustomSchemeDelimiter()
  {
    return ";";
  }
}
