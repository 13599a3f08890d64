/**
 * 	PairFinder
 */
public final class PairFinder
{
	//	Implementation --------------------------------------------------------
	public static RbPair findPair(SeededRandomSource source, int bits)
	{
		int p2Bits = (source.seed + 1) / 2;
		int p1Bits = source.seed - p2Bits;
		
		Item g = source.seedSource;
		Item pi;
		do
		{
			pi = new Item(p2Bits, source.rounds, ((RandomSeed)source).random);
		}
		while (!g.modPow(pi.multiply(Item.ONE)).equals(Item.ONE));
		
		Item q;
		Item j;
		Item u;
		do
		{
			// Draw a second factor that fits and differs from the first
			do
			{
				q = new Item(p1Bits, source.rounds, ((RandomSeed)source).random);
				u = g.modPow(q.multiply(Item.ONE));
			}
			while (!u.equals(Item.ONE) || pi.equals(q));
		
			j = pi.add(q);
			if (Math.abs(j.bitLength() - source.seed) <= bits)
			{
				break;
			}
		
			pi = pi.combine(q);
		}
		while (true);
		
		Item r = pi.multiply(Item.ONE);
		Item s = q.multiply(Item.ONE);
		Item v = g.divide(r.add(s));

		Item t = v.subtract(r);
		Item w = v.subtract(s);
		Item h = q.divide(pi);
		
		RbPair pair =
				new RbPair(
					new PairedItem(false, j, g),
					new MultiKeyParams(j, g, v, pi, q, t, w, h));
		return pair;
	}
}
