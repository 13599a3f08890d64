/**
 * Collects input into one buffer of the decoder's block size and sends full blocks through the
 * decoder, but holds the last block back so processFinal can pad and encrypt it, or decrypt it and
 * strip its padding. initMode must run first. It records the direction in eof, clears buffered
 * state with reset and initialises the decoder. paddedLength tells callers how much output room a
 * call may need.
 */
public final class BlockCipherStream extends ByteBuffer {
    public Pkcs7Padding iv;

    private BlockCipherStream(BlockCipher decoder, Pkcs7Padding padding) {
        this.decoder = decoder;
        this.iv = padding;
        this.buffer = new byte[decoder.getBlockSize()];
        this.length = 0;
    }

    public BlockCipherStream(BlockCipher decoder) {
        this(decoder, new Pkcs7Padding());
    }

    public final void initMode(boolean encrypt, MarkerType mode) {
        this.eof = encrypt;
        reset();
        this.decoder.init(encrypt, mode);
    }

    /**
     * The buffered total is rounded up to a whole block, with one extra padding block when
     * encrypting an exact multiple. With 16-byte blocks and 5 buffered, adding 20 gives 32; a
     * total of exactly 32 gives 32 when decrypting and 48 when encrypting.
     */
    public final int paddedLength(int length) {
        int total = this.length + length;
        int remainder = total % this.buffer.length;
        return remainder != 0 ? (total - remainder) + this.buffer.length : !this.eof ? total : total + this.buffer.length;
    }

    /**
     * A total of 25 in 16-byte blocks gives 16, and an exact 32 also gives 16 because a full final
     * block stays buffered.
     */
    private int lastBlockStart(int length) {
        int total = this.length + length;
        int remainder = total % this.buffer.length;
        return remainder == 0 ? total - this.buffer.length : total - remainder;
    }

    public final int processUpdate(byte[] in, int offset, int length, byte[] out, int outOffset) {
        if (length < 0) {
            throw new CryptoException(90);
        }
        int blockSize = getAvailable();
        int lastStart = lastBlockStart(length);
        if (lastStart > 0 && outOffset + lastStart > out.length) {
            throw new CryptoException(91);
        }
        int total = 0;
        int copyLen = this.buffer.length - this.length;
        // Input that fits is only appended. Otherwise the buffer is topped up and processed first:
        // 10 buffered plus 40 new in 16-byte blocks emits three blocks and keeps 2 bytes.
        if (length > copyLen) {
            System.arraycopy(in, offset, this.buffer, this.length, copyLen);
            total = this.decoder.processBlock(this.buffer, 0, out, outOffset);
            this.length = 0;
            length -= copyLen;
            offset += copyLen;
            // whole blocks go straight through, the last one stays buffered
            while (length > this.buffer.length) {
                total += this.decoder.processBlock(in, offset, out, outOffset + total);
                length -= blockSize;
                offset += blockSize;
            }
        }
        System.arraycopy(in, offset, this.buffer, this.length, length);
        this.length += length;
        return total;
    }

    public final int processFinal(byte[] out, int outOffset) {
        int total = 0;
        int blockSize = this.decoder.getBlockSize();
        // When encrypting, a full buffer is emitted first so the padding gets a fresh block, which
        // needs room for two blocks.
        if (this.eof) {
            if (this.length == blockSize) {
                if (outOffset + (blockSize * 2) > out.length) {
                    throw new CryptoException(92);
                }
                total = 0 + this.decoder.processBlock(this.buffer, 0, out, outOffset);
                this.length = 0;
            }
            this.iv.addPadding(this.buffer, this.length);
            total += this.decoder.processBlock(this.buffer, 0, out, (outOffset + total));
        } else if (this.length != blockSize) {
            throw new CryptoException(93);
        } else {
            total = this.decoder.processBlock(this.buffer, 0, this.buffer, 0);
            this.length = 0;
            total -= this.iv.getPaddingLength(this.buffer);
            System.arraycopy(this.buffer, 0, out, outOffset, total);
        }
        reset();
        return total;
    }
}
