/** download rate limiter for a network stream.
    the allowance is derived from the current rate, reduced by the measured receive rate.
    
    usage:
    create with minimum rate, initial rate and scale.
    after each stream receive, call canSend with the received size and the quota.
    setRate changes the current rate and restarts the measurement.
    **/
public final class StreamRateLimiter {


    /** start time of the current measurement, 0 if not started */
    private long lastTime = 0;
    /**
     * allowance is initialised from this value before the constructor replaces minRate, so it
     * stays 60000 until the first measured call.
     */
    private int minRate = 60000;
    /** the current total rate limit. 0 means unlimited */
    private int currentRate = 0;
    /** divisor for the measured receive rate when reducing the current rate */
    private int rateScale = 0;
    /** the current permissible send bandwidth */
    public int allowance = minRate;
    /** upper bound for the measured receive rate, configurable */
    private int rateCap = 100000;



    
    /** creates a new limiter with given limit.
        @param newMinRate the minimum rate limit
        @param newMaxRate the initial rate limit
        @param scale divisor for the measured receive rate
        */
    public StreamRateLimiter (int newMinRate, int newMaxRate, int scale) {
        minRate = newMinRate;
        currentRate = newMaxRate;
        rateScale = scale;
        // The configuration key can override the receive rate cap.
        rateCap = Application.getInstance().config.getInt ("download.streamrate.max", rateCap);
    } // end ctor

    /** updates maximum bandwidth and resets timer. */
    public final void setRate (int newMaxRate) {
        currentRate = newMaxRate;
        lastTime = 0; 
    } // end setRate

    /** calculates the permissible rate after a download of given size.
        the first call after creation or setRate only starts the measurement and returns false.
        @param recvSize downloaded size in bytes
        @param quota upper bound for the allowance
        @return false if the allowance covers recvSize and recvSize is below the quota, true otherwise;
            always true without a rate limit
        */
    public final boolean canSend (int recvSize, int quota) 
    {
        if (currentRate == 0) {
            // unlimited rate if no limit actively enforced
            return true;
        } // end if

        boolean noSending = true;
                    
        // The elapsed time counts from this first call; nothing below moves lastTime, so later
        // calls divide recvSize by the whole time since the start.
        if (lastTime == 0) {
            lastTime = System.currentTimeMillis();
            noSending = false;
        } else {
            // measured receive rate, capped
            long recvRate = Math.min (
                (recvSize * 1000L) / (System.currentTimeMillis() - lastTime + 1), 
                rateCap
            );
            // reduce the current rate by the scaled receive rate, bounded by the quota
            allowance = Math.min (
                (int) (currentRate - (currentRate * recvRate / rateScale)),
                quota
            );
            // enforce the minimum rate
            allowance = Math.max (allowance, minRate);
            // For example, currentRate 100000, rateScale 200000 and 5000 bytes after 99 ms give a
            // receive rate of 50000 (the +1 avoids division by zero) and an allowance of 75000
            // before the quota and minimum apply. A rateScale of 0 throws ArithmeticException. A
            // minRate above currentRate is clipped here.
            if (allowance > currentRate) {
                // never exceed the current rate
                allowance = currentRate;
            } // end if
            // Returning false needs both conditions: enough allowance, and recvSize strictly below
            // the quota.
            if (allowance >= recvSize && recvSize < quota) {
                noSending = false;
            } // end if
        } // end if        
        return noSending;
    } // end canSend
   

} // end StreamRateLimiter
