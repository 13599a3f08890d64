/*
 * Pairs a random number generator with an integer seed.
 */
import java.util.Random;

public class RandomSeed {


  public Random random;
  public int seed;



  public RandomSeed(Random r, int i) {
    this.random = r;
    this.seed = i;
  }

}
