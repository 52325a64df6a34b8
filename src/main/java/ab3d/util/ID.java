/*
 * Holds one mutable integer identifier, with a getter, a setter and a print to standard output.
 */
package ab3d.util;

/** ID class for gaming objects **/

public class ID   {
  private int m_id; 


     public ID( int id ) {
        m_id = id;
     }

     public void set( int id ) {
       m_id = id; 
     }

     public int get() {
        return(m_id);
     }

     public void print()
     {
       System.out.println(m_id);
     }

}
