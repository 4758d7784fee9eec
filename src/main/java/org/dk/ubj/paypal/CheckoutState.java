/*
 * Holds checkout progress values, starting with empty texts, three attempts, a limit of 22, status
 * zero and both flags cleared.
 */
package org.dk.ubj.paypal;

public final class CheckoutState
{
    private String label;
    private String detail;
    private int attempts;
    private int limit;
    public int status;
    private boolean inProgress;
    public boolean done;

    public CheckoutState()
    {
        label = "";
        detail = "";
        attempts = 3;
        limit = 22;
        status = 0;
        inProgress = false;
        done = false;
    }
}
