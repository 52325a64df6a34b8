package ab3d.auction;

/**
 * @brief An exception thrown when the auction is unable to initialize
 **/

public class AuctionInitializationException extends Exception{

    /**
     * @param message The message to display.
     */
    public AuctionInitializationException(String message){
        // Exception keeps the message, and getMessage() returns it.
        super(message);
    }
    
    /**
     * Use this constructor to throw an exception with no message.
     */
    public AuctionInitializationException(){
        super();
    }
};
