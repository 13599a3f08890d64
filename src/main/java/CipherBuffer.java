/**
 * Buffers input for a block cipher so that output is only ever produced in whole blocks, with
 * padding added on the final encrypt block and removed on decrypt. Callers run init, then any
 * number of processBytes calls, then doFinal. processBytes always holds back the last full block,
 * so doFinal has a block to pad or to strip padding from. The data array is one block long, and
 * bufOff counts the bytes waiting in it.
 */
public final class CipherBuffer extends StreamBuffer {
    public BlockPadder padder;

    private CipherBuffer(BlockCipher source, BlockPadder padder)
    {
        this.source = source;
        this.padder = padder;

        // The holding buffer is one cipher block long, so bufOff runs from 0 up to the block size.
        super.data = new byte[source.getBlockSize()];
        this.bufOff = 0;
    }

    public CipherBuffer(BlockCipher source)
    {
        this(source, new BlockPadder());
    }

    public final void init(boolean forEncryption, CipherParams params)
    {
        this.forEncryption = forEncryption;

        // clear() runs before the cipher is initialized here, and doFinal calls it again after
        // writing its output.
        this.clear();

        this.source.init(forEncryption, params);
    }

    /**
     * Example with 16-byte blocks and bufOff 0: length 32 gives 48 when encrypting, since an extra
     * padding block is added, and 32 when decrypting; length 20 gives 32.
     */
    public final int getOutputSize(int length)
    {
        int total = length + this.bufOff;
        int leftOver = total % super.data.length;

        if (leftOver == 0)
        {
            if (this.forEncryption)
            {
                return total + super.data.length;
            }

            return total;
        }

        return total - leftOver + super.data.length;
    }

    /**
     * Returns how many bytes processBytes may write, which is the total rounded down to whole
     * blocks, minus one more block when the total is exact. Example with 16-byte blocks: a total
     * of 32 gives 16 and a total of 20 gives 16.
     */
    private int paddedLength(int length)
    {
        int total = length + this.bufOff;
        int leftOver = total % super.data.length;

        if (leftOver == 0)
        {
            return total - super.data.length;
        }

        return total - leftOver;
    }

    public final int processBytes(byte[] input, int inOff, int len, byte[] output, int outOff)
    {
        if (len < 0)
        {
            throw new CryptoException(90);
        }

        int blockSize = this.getSourceLength();
        int length = this.paddedLength(len);

        if ((length > 0) && ((outOff + length) > output.length))
        {
            throw new CryptoException(91);
        }

        int resultLen = 0;
        int gapLen = super.data.length - this.bufOff;

        // The strict comparisons here and in the loop keep a completely full buffer unprocessed.
        // Example with 16-byte blocks, bufOff 0 and len 32: one block is written, and the second
        // is copied in so that bufOff becomes 16.
        if (len > gapLen)
        {
            System.arraycopy(input, inOff, super.data, this.bufOff, gapLen);
            resultLen += this.source.processBlock(super.data, 0, output, outOff);
            this.bufOff = 0;
            len -= gapLen;
            inOff += gapLen;

            while (len > super.data.length)
            {
                resultLen += this.source.processBlock(input, inOff, output, outOff + resultLen);
                len -= blockSize;
                inOff += blockSize;
            }
        }

        System.arraycopy(input, inOff, super.data, this.bufOff, len);

        this.bufOff += len;

        return resultLen;
    }

    public final int doFinal(byte[] output, int outOff)
    {
        int blockSize = this.source.getBlockSize();
        int resultLen = 0;

        if (this.forEncryption)
        {
            // A held-back full block is flushed first, and padding then fills a fresh block, so
            // the output can need two blocks.
            if (this.bufOff == blockSize)
            {
                if ((outOff + (blockSize * 2)) > output.length)
                {
                    throw new CryptoException(92);
                }

                resultLen = this.source.processBlock(super.data, 0, output, outOff);
                this.bufOff = 0;
            }

            this.padder.addPadding(super.data, this.bufOff);
            resultLen += this.source.processBlock(super.data, 0, output, outOff + resultLen);
        }
        else
        {
            if (this.bufOff == blockSize)
            {
                // Decrypts in place so the padding can be counted and dropped before copying.
                // Ciphertext that does not end on a full block fails with code 93.
                resultLen = this.source.processBlock(super.data, 0, super.data, 0);
                this.bufOff = 0;
                resultLen -= this.padder.padCount(super.data);

                System.arraycopy(super.data, 0, output, outOff, resultLen);
            }
            else
            {
                throw new CryptoException(93);
            }
        }

        this.clear();

        return resultLen;
    }
}
