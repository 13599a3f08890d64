/**
 * Returns true once amount is large compared with a limit that falls as throughput rises. A limit
 * of 0 always accepts, -1 accepts only once amount reaches max, and disabled always refuses.
 * Otherwise the first call only stamps the time. Later calls turn amount into a per-second rate,
 * lower limit by limit*rate/scale, and clamp the result into currentLimit (at most max, at least
 * minLimit, at most limit). They accept when amount exceeds currentLimit or reaches max. setLimit
 * restarts timing.
 */
public final class RateLimiter {
   private long lastTime;
   private int minLimit = 60000;
   private int limit;
   private int scale;
   public int currentLimit = this.minLimit;
   private boolean disabled;

   public RateLimiter(int minLimit, int limit, int scale, boolean disabled) {
      this.minLimit = minLimit;
      this.limit = limit;
      this.scale = scale;
      this.disabled = disabled;
   }

   public final void setLimit(int limit) {
      this.limit = limit;
      lastTime = 0L;
   }

   public final boolean tryAcquire(int amount, int max) {
      if (disabled) {
         return false;
      }

      if (limit == 0) {
         return true;
      }

      if (limit == -1) {
         if (amount >= max) {
            return true;
         }
         return false;
      }

      if (lastTime == 0L) {
         lastTime = System.currentTimeMillis();
         return false;
      }

      long rate = amount * 1000L / (System.currentTimeMillis() - lastTime + 1L);
      currentLimit = Math.min((int) (limit - limit * rate / scale), max);
      currentLimit = Math.max(currentLimit, minLimit);
      if (currentLimit > limit) {
         currentLimit = limit;
      }
      if (currentLimit >= amount && amount < max) {
         return false;
      }
      return true;
   }
}
