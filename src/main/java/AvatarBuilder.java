import java.util.Random;

public final class AvatarBuilder {
	/** The parts of the generated private key. */
	private PartSet partSet = null;
	
	/** The parts of the generated public key. */
	private BytePair secondaryParts = null;

	/** The key size in bits, 1024 by default. */
	public int sampleSize = 1024;

	/** Passed to the generator as its maximum delta. */
	public int variant = 0;

	/** Generates a key pair and stores the parts of both keys. */
	public final void build () throws Exception {
		NumberValue bitPrime = new NumberValue ("11", 16);
		// the user random is seeded with the current time
		Random userRandom = new Random (System.currentTimeMillis ());
		
		PrimeGenerator primeGenerator = new PrimeGenerator ();
		
		// The key strength is initialized as 100
		GenerationRequest request = new GenerationRequest (
			bitPrime, userRandom, sampleSize, 100);
		primeGenerator.maxDelta = variant;

		primeGenerator.setParams (request);
		Pair generated = primeGenerator.generate ();

		LayerSet layers = (LayerSet) generated.second;
		LinkedPair linked = (LinkedPair) generated.first;
		partSet = new PartSet (layers.modulus.toByteArray (),
			layers.publicExponent.toByteArray (),
			layers.exponent.toByteArray (), layers.p.toByteArray (),
			layers.q.toByteArray (), layers.dP.toByteArray (),
			layers.dQ.toByteArray (), layers.qInv.toByteArray ());
		secondaryParts = new BytePair (linked.modulus.toByteArray (),
			linked.exponent.toByteArray ());
	}
	
	/** Returns the parts of the generated private key. */
	public final PartSet getPartSet ()
		{ return partSet; }
	
	public final BytePair getSecondaryParts ()
		{ return secondaryParts; }
}
