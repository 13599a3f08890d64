/*
 * Holds a Random generator together with an int limit.
 */
import java.util.Random;

public class RandomSource {
   public Random random;
   public int limit;

   public RandomSource(Random arandom, int alimit) {
      random = arandom;
      limit = alimit;
   }
}
