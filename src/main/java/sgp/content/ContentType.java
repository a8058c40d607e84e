/*
 * Maps content kinds to a lowercase text label and a numeric id, with lookup by id.
 */
package sgp.content;

//コンテンツ種別
public enum ContentType
{
  UNKNOWN("unknown", 0),                  //不明
  OPEN_GRAPH("open_graph", 1),            //オープングラフ
  PAGE("page", 2);
  
  ContentType(String val,int id)
  {
    this.stringValue = val;
    this.intValue    = id;
  }
  
  public int getValue(){
    return intValue;
  }
  
  @Override
  public String toString()
  {
    return stringValue;
  }
  
  /**
   * Searches the values in order; an id with no match, such as 7, returns null rather than
   * DEFAULT.
   */
  public static ContentType fromInt(int val)
  {
    for(ContentType i_type : ContentType.values())
    {
      if( i_type.getValue() == val )
      {
        return i_type;
      }
    }
    return null;
  }
  
  public static ContentType DEFAULT = UNKNOWN;
  
  private String stringValue;
  private int intValue;
}
