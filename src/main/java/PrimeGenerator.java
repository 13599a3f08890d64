public final class PrimeGenerator
{
    private static NumberValue ONE=NumberValue.of(1);
    
     /** the generation parameters */
    private GenerationRequest params;
    
    // The maximum difference in bit length between
    // the modulus and the keySize
    public int keySizeError=0;

    public final void setParams(RandomSource params)
    {
        // The params must be a GenerationRequest, or the cast throws.
        GenerationRequest inital=(GenerationRequest)params;
        this.params=inital;
    }

    /**
     * Generates a key pair whose modulus is within keySizeError bits
     * of the requested size.
     */
    public final Pair generate()
    {
        // The bits are split with the extra bit going to p. For example, 1025 bits gives 513 and
        // 512.
        int bitsP=(params.bits+1)/2;
        int bitsQ=params.bits-bitsP;
        NumberValue exponent=params.key;

        // p-1 must be relatively prime to the exponent
        NumberValue p;
        // p-1 and q-1 must share no factor with the exponent, so the private exponent can be
        // derived.
        do
        {
            p=new NumberValue(bitsP,params.strength,params.random);
        } while (!exponent.gcd(p.subtract(ONE)).equals(ONE));

        while (true)
        {
            NumberValue q=new NumberValue(bitsQ,params.strength,params.random);
            if (exponent.gcd(q.subtract(ONE)).equals(ONE) && !p.equals(q))
            {
                // the modulus
                NumberValue modulus=p.multiply(q);
                // keySizeError defaults to 0, which demands the exact bit length.
                if (Math.abs( modulus.bitLength() - params.bits )<=keySizeError)
                {
                    NumberValue pMinus=p.subtract(ONE);
                    NumberValue qMinus=q.subtract(ONE);
                    NumberValue primeS=exponent.inverse(pMinus.multiply(qMinus));
                    NumberValue primeU=primeS.divide(pMinus);
                    NumberValue remainderQ=primeS.divide(qMinus);
                    NumberValue primeT=q.inverse(p);
                    return new Pair(new LinkedPair(false, modulus, exponent),new LayerSet(modulus, exponent, primeS, p, q, primeU, remainderQ, primeT));
                }
                // When the size misses, the larger prime is kept and a new q is drawn. Both primes
                // have already passed the exponent check.
                p=p.max(q);
            }
        }
    }
}
