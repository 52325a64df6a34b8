package ab3d.auction;

/**
 * @brief An exception to indicate a bid string could not be properly interpreted
 **/

public class BadBidStringException extends Exception{

    /**
     * @param message The message to display.
     */
    public BadBidStringException(String message){
        // Bid parsing fills the message with the underlying exception's toString().
        super(message);
    }
    
    /**
     * Use this constructor to throw an exception with no message.
     */
    public BadBidStringException(){
        super();
    }
};
