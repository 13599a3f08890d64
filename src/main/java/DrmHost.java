import java.util.Random;

public final class DrmHost {
    private KeyBundleSource keyBundle;
    private HexPair hexPair;

    public int keySize;
    public int pairIndex;

    public DrmHost() {
        this.keyBundle = null;
        this.hexPair = null;
        this.keySize = 1024;
        this.pairIndex = 0;
    }

    public final void generate() throws Exception {
        RbPair gen = PairFinder.findPair(new SeededRandomSource(
                new Item(17L), new Random(System.currentTimeMillis()), this.keySize, 100), this.pairIndex);
        MultiKeyParams randomInputs = (MultiKeyParams) gen.second;
        PairedItem randomOutput = (PairedItem) gen.first;

        this.keyBundle = new KeyBundleSource(randomInputs.modulus.currentMode(), randomInputs.publicExponent.currentMode(), randomInputs.exponent.currentMode(),
                randomInputs.primeP.currentMode(), randomInputs.primeQ.currentMode(), randomInputs.primeExponentP.currentMode(), randomInputs.primeExponentQ.currentMode(), randomInputs.crtCoefficient.currentMode());
        this.hexPair = new HexPair(randomOutput.modulus.currentMode(), randomOutput.exponent.currentMode());
    }

    public final KeyBundleSource keyBundle() {
        return this.keyBundle;
    }

    public final HexPair hexPair() {
        return this.hexPair;
    }
}
