/*
 * Decides whether another attempt may start: only while Services.network is connected and at most
 * 21 times until reset. Granting one sets lastAttemptTime to -1, which blocks retries until
 * markAttempt stores the time; the wait after that is 5 s, or 120 s once past 10 attempts.
 */
package se.pridatra.request;

import se.pridatra.support.Services;

public class RetryPolicy {
   private long lastAttemptTime = 0L;
   private int attemptCount = 0;
   private Request pending = null;

   public boolean shouldRetry() {
      long now = System.currentTimeMillis();
      if (this.attemptCount <= 20 && Services.network.isConnected()) {
         long delay = 5000L;
         if (this.attemptCount > 10) {
            delay = 120000L;
         }

         if (this.lastAttemptTime != 0L && (this.lastAttemptTime == -1L
               || this.lastAttemptTime + delay >= now)) {
            return false;
         } else {
            this.lastAttemptTime = -1L;
            ++this.attemptCount;
            return true;
         }
      } else {
         return false;
      }
   }

   public void setPending(Request request) {
      this.pending = request;
   }

   public void markAttempt() {
      this.lastAttemptTime = System.currentTimeMillis();
      this.pending = null;
   }

   public void resetTime() {
      // Clears the wait but keeps the attempt count.
      this.lastAttemptTime = 0L;
   }

   public void reset() {
      this.lastAttemptTime = 0L;
      this.attemptCount = 0;
      this.pending = null;
   }
}
