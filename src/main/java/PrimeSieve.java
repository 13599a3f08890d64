/**
 * Sieve of odd numbers used when searching for prime numbers, either up to a
 * given limit or as candidate offsets from a large base.
 */
public final class PrimeSieve
{
  /**
   * Finds prime candidates with bit sieves over odd numbers. The static instance sieves odd
   * numbers below 19200; in it, bit k stands for 2k+1, and a set bit means 1 or composite, so its
   * unmarked indices are the odd primes. The public constructor uses those small primes to mark
   * the odd offsets from a base at which base plus offset is divisible by one of them. findFirst
   * then tries only the unmarked offsets against Item.matches. In both sieves, index k corresponds
   * to the odd value or offset 2k+1.
   */
  private long[] bits; // one bit per odd number
  private int limit; // upper bound searched
  /**
   * This instance is built when the class loads and is read by every offset sieve for its list of
   * small primes.
   */
  private static PrimeSieve instance = new PrimeSieve();

  /** only allow singleton */
  private PrimeSieve()
  {
    // With index k standing for 2k+1, 9600 indices cover odd numbers up to 19199.
    limit = 9600;
    
    // 9599 >>> 6 is 149, so 150 longs hold the 9600 bits.
    bits = new long[wordIndex(limit - 1) + 1];
    // Index 0 stands for 1, which is not prime.
    mark(0);
    /* index of the current prime; index k stands for 2*k+1 */
    int SPLIT = 1;
    /* the current prime, 2*SPLIT+1 */
    int PRIME = 3;
    do
    {
      // Odd multiples of a prime are PRIME indices apart. For 3 at index 1, marking starts at
      // index 4 (9), then 7 (15), then 10 (21), which leaves the prime itself unmarked.
      markMultiples(limit, SPLIT + PRIME, PRIME);
      // The next unmarked index above the current prime is the next prime, for example index 2 for
      // 5. -1 ends the loop.
      SPLIT = nextUnmarked(limit, SPLIT + 1);
      PRIME = 2 * SPLIT + 1;
    } while (SPLIT > 0 && PRIME < limit);
  }

  /**
   * Initialize a sieve of odd offsets from base, marking those offsets at
   * which base plus the offset is divisible by one of the small primes.
   * 
   * @param base the base for the sieve
   * @param limit the number of odd offsets covered
   */
  public PrimeSieve(Item base, int limit)
  {
    // Index k here is the offset 2k+1 from base, and limit is the number of offsets covered.
    this.bits = new long[wordIndex(limit - 1) + 1];
    this.limit = limit;
    
    /* index of the first small prime */
    int N = instance.nextUnmarked(instance.limit, 0);
    /* the small prime, 2*N+1 */
    int PRIME = 2 * N + 1;
    /* first index whose number is a multiple of the prime */
    int FAK;
    // These two objects are reloaded and reused for every prime instead of being allocated per
    // prime.
    BaseUnit p_1 = new BaseUnit();
    BaseUnit p_2 = new BaseUnit();
    do
    {
      p_1.load( base.value );
      // After reduce, the code takes the top digit of p_1 as base modulo PRIME.
      p_1.reduce( PRIME, p_2 );
      // FAK is the smallest offset making base+FAK divisible by PRIME. For base ≡ 1 (mod 3), FAK
      // is 2, which is even, so it becomes 5 at index 2.
      FAK = PRIME - p_1.digits[p_1.top];
      if (FAK % 2 == 0)
      {
        FAK += PRIME; // even offset --> add prime number to make it odd
      }
      // When base is already divisible, FAK equals PRIME, which is odd, so offset PRIME is the
      // first one marked.
      FAK = (FAK - 1) / 2;
      markMultiples(limit, FAK, PRIME);
      // Every odd prime found by the static sieve is applied once; the loop ends when nextUnmarked
      // returns -1.
      N = instance.nextUnmarked(instance.limit, N + 1);
      PRIME = 2 * N + 1;
    } while (N > 0);
  }

  //--------------------------------------------------------------------------
  // Manage the flag bits
  //--------------------------------------------------------------------------
  
  /** Which bit word holds bit K */
  private static int wordIndex(int K)
  {
    return K >>> 6;
  } 
  
  /** a word containing bit K */
  private static long bitMask(int K)
  {
    // The 1 is cast to long first so bits 32 to 63 are reachable; an int shift would wrap modulo
    // 32.
    return ((long) 1) << (K & 63);
  }
  
  /**
   * @param K
   * 
   * @return true if bit set
   */
  private boolean isMarked(int K)
  {
    int N = wordIndex(K);
    if ((bits[N] & bitMask(K)) != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * @param K
   */
  private void mark(int K)
  {
    int N = wordIndex(K);
    bits[N] |= bitMask(K);
  }

  /**
   * returns the first unmarked k such that t<=k<limit-1, or -1*/
  private int nextUnmarked(int limit, int t)
  {
    if (t >= limit)
    {
      return -1;
    }

    int k = t;
    do
    {
      if (!isMarked(k))
      {
        return k;
      }
      k++;
    } while (k < limit - 1);

    return -1;
  }

  /**
   * Mark all bits below limit starting at k (inclusive) and
   * jumping by inc.
   * 
   * @param limit
   * @param k
   * @param inc
   */
  private void markMultiples(int limit, int k, int inc)
  {
    while (k < limit)
    {
      mark(k);
      k += inc;
    }
  }
  
  /**
   * Tries parent plus each unmarked odd offset in turn and returns the first
   * candidate that passes the given test.
   * 
   * @param parent the base number
   * @param action the test parameter
   * 
   * @return the found candidate or null
   */
  public final Item findFirst( Item parent, int action )
  {
    int offset = 1;
    for ( int i = 0; i < bits.length; i++ )
    {
      // Inverting the word makes set bits the candidates. Reading from the low bit keeps bit j of
      // word i matched to index 64i+j.
      long bitFlag = ~bits[i];
      for ( int j = 0; j < 64; j++ )
      {
        if ( (bitFlag & 1) == 1 )
        {
          Item child = parent.add( Item.fromLong( offset ) );
          if ( child.matches( action ) )
          {
            return child;
          }
        }
        bitFlag >>>= 1;
        // The offset advances for every bit, whether tested or not, so it stays equal to 2k+1.
        offset += 2;
      }
    }
    return null;
  }
}
