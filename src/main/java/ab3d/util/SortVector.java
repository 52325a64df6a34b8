package ab3d.util;

import java.util.Vector;

/** A Vector that sort() orders by a Compare; elements that compare equal keep their order. */
class SortVector extends Vector
{
    private Compare m_compare;

    SortVector(Compare c)
    {
        m_compare = c;
    }

    /** Stable insertion sort. */
    public synchronized void sort()
    {
        for (int i = 1; i < size(); i++) {
            Object o = elementAt(i);
            int j = i;
            while (j > 0 && m_compare.lessThan(o, elementAt(j - 1))) {
                setElementAt(elementAt(j - 1), j);
                j--;
            }
            setElementAt(o, j);
        }
    }
}
