package eticket.model;

/** 
 * Callback for results and progress of the e-ticket card communication.
 */
public interface CardCallback {

	/**
	 * Final result of the card processing.
	 * 
	 * @param ticketCardSet TRUE if ticket card data has been processed.
	 * @param exceptionCode Exception code.
	 * @param connStatus Status code from communication with card.
	 * @param statusWord Card status word.
	 */
	public void onCardResult(boolean ticketCardSet, int exceptionCode, ConnectionStatus connStatus, CardErrorCode statusWord);
	
	/**
	 * Intermediate updates regarding the progress of the card processing.
	 * 
	 * @param connStatus Status code from communication with card.
	 * @param exceptionCode Exception code.
	 */
	public void onCardProgress(ConnectionStatus connStatus, int exceptionCode);

}
