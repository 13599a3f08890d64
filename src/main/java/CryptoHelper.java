/*
 * Gathers crypto helpers. An instance buffers written bytes and digests them with Sha256Digest,
 * and it encrypts or decrypts with a key repeated to 16 bytes through ByteTransformer. The static
 * methods decrypt through a DrmContainerReader that LicenseClock finds for a key table, decrypt data with
 * a CipherWrapper built from key parts, and read device identifiers from the DrmAgent context.
 * Failures are reported as VMException with numeric codes, except for the byte getters, which
 * return an empty array.
 */
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Helper methods for the crypto objects.  
 * 
 */
public final class CryptoHelper
{
  /**
   * The buffer is created by the first write and discarded by finish, so each finish digests one
   * message.
   */
  private ByteArrayOutputStream buffer;

 
  /**
   * Buffer data in preparation for digest
   * 
   * @param b
   */
  public final void write( byte[] b )
  {
    if ( buffer == null )
    {
      buffer = new ByteArrayOutputStream();
    }
    // Data accumulates across calls, so writing a and then b digests a followed by b.
    buffer.write( b, 0, b.length );
  }

  /**
   * Complete digest by running the Sha256Digest algorithm against the buffered data.
   * 
   * @return the digest
   * 
   * @throws VMException
   */
  public final byte[] finish() throws VMException
  {
    // Digesting nothing is treated as an error (990) and no digest of empty input is produced.
    if ( buffer == null || buffer.size() == 0 )
    {
      throw new VMException( 990 );
    }
    
    Sha256Digest digest = new Sha256Digest();
    byte[] b = buffer.toByteArray();
    digest.update( b, 0, b.length );
    byte[] retval = new byte[ Sha256Digest.getDigestLength() ];
    digest.digest( retval, 0 );
    // Resetting here makes the next write start a new message.
    buffer = null;
    return retval;
  }
 
  /**
   * Decrypt the chunk, reporting any errors
   * 
   * @param b
   * @param keys
   * 
   * @return the decrypted chunk
   * 
   * @throws VMException
   */
  public static byte[] decryptWithTable( byte[] b, Hashtable keys ) throws VMException
  {
    // A table with no matching handler fails with 672.
    DrmContainerReader handler = (DrmContainerReader) ((DrmContainerReader) LicenseClock.getInstance()).findHandlerFor( keys );
    if ( handler == null )
    {
      throw new VMException( 672 );
    }

    try
    {
      return handler.decryptBytes( b );
    }
    catch( DrmException ex )
    {
      // Only DrmException is converted, to 905 with its description; other runtime exceptions pass
      // through unchanged.
      throw new VMException( 905, ex.toString() );
    }
  }

  
  
  /**
   * Transforms the content with the given key.
   * 
   * @param content
   * @param transientSecret
   * 
   * @return the transformed bytes 
   */
  public static byte[] encrypt( byte[] content, byte[] transientSecret )
  {
    // Unlike encryptWithKey, the secret is used as given, without being expanded to 16 bytes.
    ByteTransformer cx = new ByteTransformer( transientSecret, true );
    return cx.process( content );
  }
  
  
  /**
   * Builds a key source from the key parts and decrypts a chunk of data with it.
   * 
   * @param keyParts
   * @param transientSecret
   * 
   * @return a decrypted chunk
   * 
   * @throws VMException
   */
  public static byte[] decryptParts( byte[][] keyParts, byte[] transientSecret ) throws VMException
  {
    try
    {
      // Any failure while building the key source or transforming the data becomes VMException
      // 904. Here transientSecret is the data being decrypted.
      KeyBundleSource source = new KeyBundleSource( keyParts );
      CipherWrapper aesDecipher = new CipherWrapper( source );
      byte[] b = aesDecipher.transform( transientSecret );
      return b;
    }
    catch( Exception ex )
    {
      throw new VMException( 904, ex.toString() );
    }
  }
  
  
  
  /**
   * @return the device id
   * 
   * @throws VMException
   */
  public static String getDeviceId() throws VMException
  {
    // A missing context and a missing id both give 906, so callers cannot tell the two apart.
    DrmAgent context = DrmAgent.getContext();
    if ( context == null )
    {
      throw new VMException( 906 );
    }
    
    final String id = context.getId();
    if ( id == null )
    {
      throw new VMException( 906 );
    }
    else
    {
      return id;
    }
  }
  
  
  /**
   * @return the device id bytes, or an empty array on failure
   */
  public static byte[] getDeviceIdBytes() 
  {
    // Any failure, including a null context, leaves the empty array, so callers must check the
    // length. getBytes uses the platform default encoding.
    byte[] result = new byte[ 0 ];
    try
    {
      final String secret = DrmAgent.getContext().getDeviceId();
      result = secret.getBytes();
    }
    catch( Exception ex )
    {
      // ignore
    }
 
    return result;
  }

  /**
   * @return the challenge bytes, or an empty array on failure
   */
  public static byte[] getAltDeviceIdBytes() 
  {
    byte[] result = new byte[ 0 ];
    try
    {
      final String secret = DrmAgent.getContext().getChallenge();
      result = secret.getBytes();
    }
    catch( Exception ex )
    {
      // ignore
    }
 
    return result;
  }
  
  
  
  /** repeats the key to fill 16 bytes */
  private static byte[] expandKey( final byte[] key )
  {
    // For key {1,2,3} the result is 1,2,3,1,2,3,... ending with 1 at position 15. Keys longer than
    // 16 bytes are truncated, and an empty key makes the modulo throw ArithmeticException.
    byte[] newKey = new byte[ 16 ];
    for ( int i=0; i<newKey.length; i++ )
    {
      newKey[i] = key[i % key.length];
    }
    return newKey;
  }
  
  
  /**
   * Encrypts with the given key.
   * 
   * @param b
   * @param secret
   * 
   * @return encrypted data
   */
  public final byte[] encryptWithKey( byte[] b, byte[] secret )
  {
    // encryptWithKey and decryptWithKey differ only in the boolean flag passed with the same
    // expanded key.
    ByteTransformer cx = new ByteTransformer( 0, true, expandKey( secret ) );
    return cx.process( b );
  }
  
  /**
   * Decrypts with the given key.
   * 
   * @param content
   * @param secret
   * 
   * @return decrypted data
   */
  public final byte[] decryptWithKey( byte[] content, byte[] secret )
  {
    ByteTransformer cx = new ByteTransformer( 0, false, expandKey( secret ) );
    return cx.process( content );
  }
  
  
}
