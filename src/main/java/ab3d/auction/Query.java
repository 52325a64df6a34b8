/*
 * Base for query types whose text sits in query_string, which stays null until a subclass sets it.
 */
package ab3d.auction;

public abstract class Query
{
  protected String query_string = null;

  public String getQueryString()
  {
    return(query_string);
  }
}
