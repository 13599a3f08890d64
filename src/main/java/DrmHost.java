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
        CipherPair gen = PairFinder.findPair(new SeededRandomSource(
                new Item(17L), new Random(System.currentTimeMillis()), this.keySize, 100), this.pairIndex);
        MultiKeyParams randomInputs = (MultiKeyParams) gen.second;
        PairedItem randomOutput = (PairedItem) gen.first;

        this.keyBundle = new KeyBundleSource(randomInputs.first.toByteArray(), randomInputs.publicExponent.toByteArray(), randomInputs.second.toByteArray(),
                randomInputs.p.toByteArray(), randomInputs.q.toByteArray(), randomInputs.dP.toByteArray(), randomInputs.dQ.toByteArray(), randomInputs.qInv.toByteArray());
        this.hexPair = new HexPair(randomOutput.first.toByteArray(), randomOutput.second.toByteArray());
    }

    public final KeyBundleSource keyBundle() {
        return this.keyBundle;
    }

    public final HexPair hexPair() {
        return this.hexPair;
    }
}
