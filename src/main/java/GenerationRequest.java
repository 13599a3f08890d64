import java.util.Random;

/** A RandomSource that also holds the public exponent and the required
	strength for the generation. */
public final class GenerationRequest extends RandomSource {
	/** The public exponent. */
	public NumberValue key = null;
	
	/** The required strength. */
	public int strength = 0;
	
	/** Creates the request from the given values. */
	public GenerationRequest (NumberValue key, Random userRandom,
		int maxLength, int strength) {
		super (userRandom, maxLength);
		this.key = key;
		this.strength = strength;
	}
}
