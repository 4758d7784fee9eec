/*
 * Holds one payment result: title, message and IDs start empty, the retry count is three, the
 * language code is 22 and the success flag is false.
 */
package org.dk.ubj.paypal;

public final class PaymentDetails
{
    public String title;
    public String message;
    public int retryCount;
    public int languageCode;
    public String transactionId;
    public String errorId;
    public String correlationId;
    private boolean succeeded;

    public PaymentDetails()
    {
        title = "";
        message = "";
        retryCount = 3;
        languageCode = 22;
        transactionId = "";
        errorId = "";
        correlationId = "";
        succeeded = false;
    }
}
