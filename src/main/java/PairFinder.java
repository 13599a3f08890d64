/**
 * 	PairFinder
 */
public final class PairFinder
{
	//	Implementation --------------------------------------------------------
	public static CipherPair findPair(SeededRandomSource source, int bits)
	{
		// The seed count is split between the two factors, the first taking the larger half when
		// odd; seed 1025 gives p2Bits 513 and p1Bits 512.
		int p2Bits = (source.seed + 1) / 2;
		int p1Bits = source.seed - p2Bits;
		
		Item g = source.seedSource;
		Item pi;
		do
		{
			pi = new Item(p2Bits, source.rounds, ((RandomSeed)source).random);
		}
		while (!g.gcd(pi.subtract(Item.ONE)).equals(Item.ONE));
		
		Item q;
		Item j;
		Item u;
		do
		{
			// Draw a second factor that fits and differs from the first
			do
			{
				q = new Item(p1Bits, source.rounds, ((RandomSeed)source).random);
				u = g.gcd(q.subtract(Item.ONE));
			}
			while (!u.equals(Item.ONE) || pi.equals(q));
		
			j = pi.multiply(q);
			// The pair is kept only when the product's bit length is within bits of seed;
			// otherwise the larger factor becomes pi and q is drawn again.
			if (Math.abs(j.bitLength() - source.seed) <= bits)
			{
				break;
			}
		
			pi = pi.max(q);
		}
		while (true);
		
		Item r = pi.subtract(Item.ONE);
		Item s = q.subtract(Item.ONE);
		// Both gcd loops keep g coprime to pi-1 and q-1, so this inverse exists.
		Item v = g.modInverse(r.multiply(s));

		Item t = v.mod(r);
		Item w = v.mod(s);
		Item h = q.modInverse(pi);
		
		CipherPair pair =
				new CipherPair(
					new PairedItem(false, j, g),
					new MultiKeyParams(j, g, v, pi, q, t, w, h));
		return pair;
	}
}
