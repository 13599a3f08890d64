/*
 * Pairs the generator and seed count kept by RandomSeed with a seed source item and a round count.
 */
import java.util.Random;

public final class SeededRandomSource extends RandomSeed {


   public Item seedSource;
   public int rounds;


   public SeededRandomSource( Item seedSource, Random rng, int seedCount, int rounds ) {
      super(rng, seedCount);
      this.seedSource = seedSource;
      this.rounds = rounds;
   }


}
