/*
 * Stores Number cells addressed by column and row across linked blocks that all have the head's
 * size. FindMatrix walks the blocks and adds new ones as needed, and Set and Get index into the
 * block it returns.
 */
package ab3d.util;

/**
 * A growable two-dimensional matrix of numbers, built from fixed-size
 * blocks linked to the right and downwards.
 */
public class LinkedMatrix {
  // ------------------------------------------------------------------------
  // members, constructors, etc.
  // ------------------------------------------------------------------------

  /** value of this matrix */
  public Number[][] values;
  /** offsets of this matrix */
  public int colOffset, rowOffset;
  /** next matrix to the right */
  public LinkedMatrix nextCol;
  /** next matrix lower */
  public LinkedMatrix nextRow;
  
  public LinkedMatrix(int cols, int rows) {
    values = new Number[cols][];
    for (int i=0;i<cols;i++)
      values[i] = new Number[rows];
    nextCol = null;
    nextRow = null;
  }

  /**
   * Walks right through nextCol blocks until col fits, then down through nextRow blocks until row
   * fits, creating head-sized blocks where links are missing. With 2x3 blocks, (5,4) passes column
   * offsets 0 and 2 to reach 4, then row offset 3, so the cell is values[1][1].
   */
  public LinkedMatrix FindMatrix(int col, int row) {
    int colOffset = 0;
    int rowOffset = 0;

    LinkedMatrix m = this;
    while (m.values.length+colOffset-1 < col) {
      colOffset += m.values.length;
      if (m.nextCol == null) {
        LinkedMatrix m2 = new LinkedMatrix(values.length,values[0].length);
        m.nextCol = m2;
      }
      m = m.nextCol;
    }
    while (m.values[col-colOffset].length+rowOffset-1 < row) {
      rowOffset += m.values[col-colOffset].length;
      if (m.nextRow == null) {
        LinkedMatrix m2 = new LinkedMatrix(values.length,values[0].length);
        m.nextRow = m2;
      }
      m = m.nextRow;
    }
    // The offsets are stored on the block so that the caller can subtract them right away; Set and
    // Get depend on this.
    m.colOffset = colOffset;
    m.rowOffset = rowOffset;
    return m;
  }
  
  public void Set(int col, int row, Number value) {
    LinkedMatrix m = FindMatrix(col,row);
    m.values[col-m.colOffset][row-m.rowOffset] = value;
  }
  public Number Get(int col, int row) {
    LinkedMatrix m = FindMatrix(col,row);
    return m.values[col-m.colOffset][row-m.rowOffset];
  }
  public int MaxSize() {
    int c = values.length*values[0].length;
    if (nextCol != null)
      c += nextCol.MaxSize();
    if (nextRow != null)
      c += nextRow.MaxSize();
    return c;
  }
  
}
