/*
 * Holds one auction's policy (its ID, quote mode, revelation and bid rules) and renders it as an
 * <auctionPolicy> XML string.
 */
package ab3d.systemmanager;

class auctionPolicy
{
    private int m_id;
    private int m_quoteMode;
    private String m_revelation;
    private String m_bidRules;

    public auctionPolicy(int id,
                         int quoteMode,
                         String revelation,
                         String bidRules)
    {
        m_id = id;
        m_quoteMode = quoteMode;
        m_revelation = revelation;
        m_bidRules = bidRules;
    }

    public int getQuoteMode()
    {
        return(m_quoteMode);
    }

    public String getRevelation()
    {
        return m_revelation;
    }

    public String getBidRules()
    {
        return m_bidRules;
    }

    public String toString()
    {
        // Values are concatenated as they stand; for id 5 and quoteMode 1 the result starts
        // <auctionPolicy><id>5</id><quoteMode>1</quoteMode>, and m_id is only ever read here since
        // it has no getter.
        String rString = 
            "<auctionPolicy><id>" + 
            m_id + 
            "</id>" +
            
            "<quoteMode>" + 
            m_quoteMode + 
            "</quoteMode>" +
    
            "<revelation>" +
            m_revelation + 
            "</revelation>" +
    
            "<bidRules>" + 
            m_bidRules + 
            "</bidRules></auctionPolicy>";

        return rString;
    }
}
