import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Player;

/**
 * DRM container handling: parses container properties, cover data and license data,
 * rewrites containers and creates players for protected content.
 */
public abstract class DrmContainer extends Platform {

    /** Returned first by platformFactory if set. */
    public static Platform primaryProvider = null;
    /** Returned by platformFactory if no primary provider is set. */
    public static Platform secondaryProvider = null;   
    /** Returned by platformFactory if neither of the other providers is set. */
    public static Platform fallbackProvider = null;
    public static Platform extraProvider = null;
    private static boolean bannerShown = false;
    /**
     * These are static, so the cipher, its key and the decrypted-key cache are shared by all
     * instances.
     */
    private static CryptoStream cipher = null;
    private static String cipherKey = null;
    private static Hashtable decryptedCache = new Hashtable();


    /** This is the API called to retrieve the object to be used for Media encryption / decryption.
    * Prints a banner on the first call.
    * @return The appropriate instance, most specific one.
    */
    public final Platform platformFactory() {
        // The flag is static, so the banner prints once per class load rather than once per
        // instance.
        if (!bannerShown) {
            bannerShown = true;
            System.out.println ("\nExampleSoft Java DRM " + VersionInfo.getVersionName() + "\nCopyright (c) ExampleSoft Ltd 2005, 2006\n");
        } // end if

        // Providers are checked in a fixed order, and the result is null when none is set.
        // extraProvider is never returned here.
        if (primaryProvider != null) {
            return primaryProvider;
        }
        if (secondaryProvider != null) {
            return secondaryProvider;
        }                
        return fallbackProvider;
    } // end platformFactory

    /** Reads optional cover image data and skips the rest of the Java part of the container.
    * @param stream The encrypted and wrapped input stream.
    * @param hashTable the container properties.
    * @param returnData receives the cover data in element 0, may be null
    */
    public final void readCoverData (InputStream stream, Hashtable hashTable, Object[] returnData) throws Exception {
        int coverLength = 0;
        try {
            // A missing or non-numeric cover length counts as no cover. The Java part length is
            // required and throws if absent.
            coverLength = getIntProperty (PropertyKeys.coverLength, hashTable);
        } catch (Exception ignored) {
        } // end try
        int javaLength = getIntProperty (PropertyKeys.containerLengthJava, hashTable);
        
        int pos = 0;
        if (coverLength > 0) {
            int remaining = coverLength;
            int offset = 0;
            byte[] coverData = new byte[coverLength];
            // read may return fewer bytes than asked, so this loops until the whole cover is in;
            // an early end of stream fails.
            while (remaining > 0) {
                int partial = stream.read (coverData, offset, remaining);
                if (partial == -1) {
                    throw new IOException ("Cover EOF");
                } // end if
                remaining -= partial;
                offset += partial;
            } // end while
            if (returnData != null) {
                returnData[0] = coverData;
            } // end if
            pos += offset;
        } // end if
        // This leaves the stream at the end of the Java part; for example, javaLength 1000 with a
        // 300 byte cover skips 700 more bytes.
        skipFully (stream, javaLength - pos);
    } // end readCoverData



    /** Convenience method. Ensures amount bytes are actually skipped, testing return value */
    public static void skipFully (InputStream is, int total) throws Exception {
        StreamUtil.skipBytes (is, (long) total);
    }





    /** Reads the license data whose length is given by the drmHash property.
    * @param inputStream The input stream, positioned at the license data.
    * @param hashTable The container properties.
    * @return The license data, empty if absent or on error.
    */
    public final byte[] readLicenseKey (InputStream inputStream, Hashtable hashTable) throws Exception 
    {
        byte[] drmLic = new byte[0];
        try {
            // Without drmHash nothing is read and the result is empty. A read failure is logged
            // and also yields an empty array, so the result can't tell the two apart.
            if (hashTable.get (PropertyKeys.drmHash) != null) {
                int drmLic_len = getIntProperty (PropertyKeys.drmHash, hashTable);
                drmLic = LimitedInputStream.readFully (drmLic_len, inputStream);
            }
        } catch (Exception licenseErr) {
            DrmHandler.logException (3908, licenseErr);
        }
        return drmLic;
    } // end readLicenseKey



    /** Creates a player for an encrypted media file input stream. See createSecurePlayer.
        @param inputStream The container.
        @return Player A Player instance.
        */
    public final Player createProtectedPlayer (InputStream inputStream, String mimeType, Hashtable props, Object[] coverData) throws Exception {        
        InputStream decoder = openDecryptedStream (inputStream, props, coverData);
        return MediaPlayback.createPlayer (decoder, mimeType);
    } // end createProtectedPlayer
	
	
    /** Creates a player for an encrypted media file input stream.
        If the license is missing and rentals are allowed, a player for the public part is created.
        @param inputStream The container.
        @return Player A Player instance.
        */
    public final Player createSecurePlayer (InputStream inputStream, String mimeType, int contentLength, boolean unsupportedRentals, String[] licenseUrlStore, int[] playTimeStore, boolean[] isRentStore, Object[] coverData) throws DrmException {
        InputStream decoder = null;
        ContainerProperties cProps = null;
        try {
            cProps = new ContainerProperties();
            inputStream = cProps.decodeStream (inputStream);

            // A contentLength of -1 means the length is unknown, and the size check is skipped.
            if (contentLength != -1 && contentLength != cProps.getTotalSize()) {
                throw new DrmException (9);
            } // end if
            decoder = openDecryptedStream (inputStream, cProps.properties, coverData);
            Player result = MediaPlayback.createPlayer (decoder, mimeType);
            return result;
        } catch (DrmException derr) {
            int type = derr.errorCode;
            // Only codes 10, 13 and 14 may fall back to the public part, and only when
            // unsupportedRentals is set; every other error is rethrown unchanged.
            if (!unsupportedRentals || (type != 10 && type != 13 && type != 14)) {
                throw derr;
            }
            try {
                int partialPlay = cProps.getIntProperty (PropertyKeys.trackLenPublic);
                licenseUrlStore[0] = (String) cProps.properties.get (PropertyKeys.shopLicenseUrl);
                String licenseType = (String) cProps.properties.get (PropertyKeys.licenseType);
                boolean isSubscription = licenseType != null && licenseType.equals (PropertyKeys.subscriptionPlayback);

                // The public part is played only if it is non-empty and there is either a shop
                // license url or subscription playback; otherwise the original error is rethrown.
                if (partialPlay > 0 && (licenseUrlStore[0] != null || isSubscription)) {
                    // Play time is the public length divided by the play rate; for example, 480000
                    // at 16000 gives 30.
                    playTimeStore[0] = partialPlay / cProps.getIntProperty (PropertyKeys.trackPlayRate);
                    isRentStore[0] = true;
                    InputStream partPlayer = new LimitedInputStream (inputStream, partialPlay);
                    return MediaPlayback.createPlayer (partPlayer, mimeType);
                } // end if
            } catch (Exception nested) {
                // Fallback failures are only logged, so the caller sees the original error.
                DrmHandler.logException (382321, nested);
            } // end try
            throw derr;
        } catch (IOException ioErr) {
            // I/O failures map to code 5 and any other exception to code 11.
            throw new DrmException (5, ioErr.getMessage());
        } catch (Exception generic) {
            DrmHandler.logException (649, generic);
            throw new DrmException (11, generic.getMessage());
        } // end try
    } // end createSecurePlayer


    /** Creates a pipeline stream.
        Subclass determines whether and how input stream decryption happens.
        @param inputStream The source stream.
        @param cProps The container properties.
        @param returnData receives optional cover data
        @return Input stream A Java InputStream with decrypted contents.
    */	
    public abstract InputStream openDecryptedStream (InputStream inputStream, Hashtable cProps, Object[] returnData) throws Exception;



    /** Builds a container stream: properties, a zero byte, optional registration data, then the source stream.
    * @param source The source stream.
    * @param cProps The container properties, updated with content url, length and registration data.
    * @param encoding The encoding of the properties. null for ISO8859_1.
    * @param returnLength receives in [0] the total length and in [1] the length up to the end of the Java part
    * @return InputStream The chained stream.
    */
    public final InputStream decryptStream (InputStream source, Hashtable cProps, String encoding, int[] returnLength, boolean decodeErrorcodes, String name, int length) throws Exception {

        byte[] drmLic = null;
        returnLength[0] = 0;
        returnLength[1] = 0;
        // Registration data under 500 bytes is logged and left out. When kept, drmVersion and
        // drmHash are put before the header is built, so the header announces its length.
        if (decodeErrorcodes) {
            try {
                drmLic = RegistrationStore.loadRegistration();
                if (drmLic.length < 500) {
                    DrmHandler.logError (304, drmLic.length + "");
                    drmLic = null;
                } else {
                    cProps.put (PropertyKeys.drmVersion, PropertyKeys.intFour + "");
                    cProps.put (PropertyKeys.drmHash, drmLic.length + "");
                } //end if
            } catch (Exception licenseError) {
                drmLic = null;
                DrmHandler.logException (305, licenseError);
            }
        }
        
        // name and length are stored as strings, so a null name becomes "null".
        cProps.put (PropertyKeys.contentUrl, name + "");
        cProps.put (PropertyKeys.contentLength, length + "");
        
        Vector parts = new Vector();
        String encLine = "";
        if (encoding != null) {
            encLine = "encoding=" + encoding + "\n";
        } // end if

        // The header is encoded in the encoding it names, defaulting to ISO8859_1.
        String propertyString = encLine + toPropertyString (cProps);
        //encoding is important for properties.
        byte[] hdrBytes = propertyString.getBytes (encoding == null ? "ISO8859_1" : encoding);
        parts.addElement (new ByteArrayInputStream (hdrBytes));
        returnLength[0] += hdrBytes.length;
        byte[] zeroByte = new byte[1];
        zeroByte[0] = 0;
        // A single zero byte ends the property header.
        parts.addElement (new ByteArrayInputStream (zeroByte));
        returnLength[0] += 1;
        
        if (drmLic != null) {
            parts.addElement (new ByteArrayInputStream (drmLic));
            returnLength[0] += drmLic.length;
        } //end if
        
        parts.addElement (source);
        // The Java part length is taken from the properties, not from source, so source must begin
        // with exactly that many bytes.
        returnLength[0] += ContainerProperties.parseIntProperty (PropertyKeys.containerLengthJava, cProps);
        // [1] covers the header, zero byte, registration data and Java part; for example, 120 + 1
        // + 600 + 1000 = 1721. [0] then adds both track lengths, so 5000 public and 20000 ciphered
        // give 26721.
        returnLength[1] = returnLength[0];

        returnLength[0] += 
  ContainerProperties.parseIntProperty (PropertyKeys.trackLenPublic, cProps)
+ ContainerProperties.parseIntProperty (PropertyKeys.trackLenPrivateCiphered, cProps);
        InputStream[] inputs = new InputStream[parts.size()];
        parts.copyInto (inputs);
        return new ChainedInputStream (inputs);
    } // end decryptStream



    /** @throws Exception if property is missing or not an integer. returns 0 if trackLenPublic is missing. */
    public static int getIntProperty (String propertyName, Hashtable cProps) throws Exception {
        Object val = cProps.get (propertyName);
        // Only trackLenPublic defaults to 0 when missing. A value that isn't a numeric String,
        // including a non-String, is reported as not an integer.
        if (val == null) {
            if (propertyName.equals (PropertyKeys.trackLenPublic)) {
                return 0;
            }
            throw new Exception ("Property " + propertyName + " not found in container");
        } //end if
        try {
            return Integer.parseInt ((String) val);
        } catch (Exception e) {
            throw new Exception ("Property " + propertyName + " isn't an integer " + e.toString());
        } //end try
    } // end getIntProperty




    /** Returns Hashtable data as lines of key=value.
    * @return The string.
    */
    public static String toPropertyString (Hashtable hash) {
        StringBuffer wr = new StringBuffer();        
        // Hashtable enumeration order is unspecified, so the order of lines can differ between
        // tables with equal content.
        Enumeration names = hash.keys();
        while (names.hasMoreElements()) {
            String key = names.nextElement().toString();
            String value = hash.get (key).toString();
            wr.append (key).append ('=').append (value).append ('\n');
        } // end while
        return wr.toString();
    } //end toPropertyString



    /** Wraps an input stream.
        @param inputStream The encrypted input stream.
        @param key The xor key.
        @return InputStream An XorInputStream.
    */
    public final InputStream wrapStream (InputStream inputStream, byte[] key) {
        return new XorInputStream (inputStream, key);
    } // end wrapStream



    /** Returns whether the value is contained.
    * @param hashTable the HashTable.
    * @param value the value.
    * @return Whether the value exists.
    */
    public static boolean containsValue (Hashtable hashTable, String value) {
        // Indexes start at 1 and the scan stops at the first missing one, so a gap hides later
        // entries; at most 99 are checked.
        for (int i = 1; i < 100; i++) {
            String val = (String) hashTable.get (PropertyKeys.cipherPublicKeyPrefix + i);
            if (val == null) {
                break;
            } else if (val.equals (value)) {
                return true;
            } //end if
        } // end for
        return false;
    } // end containsValue


    /** Returns the secret key to decode this content.
    * @param cProps The properties included in this particular container header.
    * @return byte[] The key
    */
    public final byte[] getDecryptionKey (Hashtable cProps) throws DrmException {
        String ourPublicKey = getPublicKey();
        byte[] secretKey = null;

        // The scan stops at the first missing secret key, and an index with a secret key but no
        // public key is skipped. The first public key equal to ours wins, and its secret is
        // hex-decoded.
        for (int i = 1; i < 100; i++) {
            String sk = (String) cProps.get ("cipher.secretKey." + i);
            if (sk == null) {
                break;
            }
            String pk = (String) cProps.get ("cipher.publicKey." + i);
            if (pk == null) {
                continue;
            } else if (ourPublicKey.equals (pk)) {
                secretKey = HexCodec.hexToBytes (sk);
                break;
            }
        } // end for
                     
        // Code 10 is one of the codes for which createSecurePlayer may fall back to a public-part
        // player.
        if (secretKey == null) {
            throw new DrmException (10);
        } // end if
        return secretKey;
    } // end getDecryptionKey



    /** Writes the container with updated properties.
    * The track lengths in the container must match the given properties.
    * @param in The input stream, a container.
    * @param props The properties to write, completed with key and license properties of the container.
    * @param out The output.
    */
    public final void decrypt (InputStream in, Hashtable props, OutputStream out) throws Exception {
        ContainerProperties cProps = new ContainerProperties();
        InputStream decoded = cProps.decodeStream (in);

        // ensure content properties match between metadata block and request
        Hashtable proposed = cProps.properties;
        // Track lengths are compared as strings, so "0100" and "100" don't match; a value missing
        // on either side also rejects the update.
        String[] match = new String[] {PropertyKeys.trackLenPublic, PropertyKeys.trackLenPrivatePlain};
        for (int i = 0; i < match.length; i++) {
            String a = (String) proposed.get (match[i]);
            String b = (String) props.get (match[i]);
            if (a == null || b == null || !a.equals (b)) {
                Exception e = new Exception (DrmHandler.localize ("lic.invalidUpdate"));
                throw e;
            } // end if             
        } // end for
      
        // copy missing key and license properties from the container
        String[] blacklist = new String[] {"cipher.publicKey.", "cipher.secretKey.", PropertyKeys.drmHash, PropertyKeys.drmVersion};  
        // The caller's props is modified. A container key it lacks is copied only if it starts
        // with one of the listed prefixes, so key and license entries carry over and other
        // container properties don't.
        Enumeration proposedKeys = proposed.keys();
        while (proposedKeys.hasMoreElements()) {
            Object key = proposedKeys.nextElement(); 
            if (props.get (key) == null) {
                String keyStr = key.toString();
                int blackPos = 0;
                while (blackPos < blacklist.length && !keyStr.startsWith (blacklist[blackPos])) {
                    blackPos++;
                } // end while
                if (blackPos != blacklist.length) {
                    props.put (key, proposed.get (key));
                } // end if
            } // end if
        } // end while
        
        // skip the license data of the container
        byte[] drmLic = readLicenseKey (decoded, proposed);
       
        // The call above only advances decoded past the container's license data; those bytes are
        // not written out.
        drmLic = null;
        try {
            // New registration data is attached only when the container already had drmVersion;
            // data under 500 bytes is logged and left out.
            if (proposed.get (PropertyKeys.drmVersion) != null) {
                drmLic = RegistrationStore.loadRegistration();
                if (drmLic.length < 500) {
                    DrmHandler.logError (30422, drmLic.length + "");
                    drmLic = null;
                } else {
                    props.put (PropertyKeys.drmVersion, PropertyKeys.intFour + "");
                    props.put (PropertyKeys.drmHash, drmLic.length + "");
                } //end if
            } //end if
        } catch (Exception licenseError) {
            drmLic = null;
            DrmHandler.logException (30522, licenseError);
        }
            
        String prop = toPropertyString (props);
                
        String encoding = cProps.encoding;
        
        //encoding is important for properties.
        if (encoding != null) {
            // The encoding line uses the platform default encoding, while the properties use the
            // named one.
            out.write (("encoding=" + encoding + "\n").getBytes());
            out.write (prop.getBytes (encoding));
        } else {
            out.write (prop.getBytes ("ISO8859_1"));
        } // end if

        // The zero byte ends the header, as in decryptStream.
        out.write (0);
      
        if (drmLic != null && drmLic.length > 0) {
            out.write (drmLic);
        } //end if
                      
        byte[] buf = new byte[4096];
        int read = 0;
        // This copies until end of stream; a read of 0 just loops again.
        while (read != -1) {
            read = decoded.read (buf);
            if (read > 0) {
                out.write (buf, 0, read);
            } // end if
        } // end while
    } // end decrypt


    public abstract PartSet createKeyProvider();


    /** Creates a stream decoder for the content described by the properties.
        The content key is decrypted with the secret key, or by the subscription resources for subscription playback.
        Keys not decrypted for subscription playback are cached.
        @throws DrmException if the key can't be decrypted
    */
    public final StreamDecoder decryptContent (Hashtable cProps) throws DrmException {
        // This fails with code 10 before any cache lookup if no secret key matches our public key.
        byte[] secretKey = getDecryptionKey (cProps);
        boolean decodeAes = false;
        // The cache key is the hex secret key followed by serverDate; a missing serverDate appends
        // "null".
        String cachedId = HexCodec.bytesToHex (secretKey) + cProps.get (PropertyKeys.serverDate);
        byte[] decryptedData = (byte[]) decryptedCache.get (cachedId);
        if (decryptedData == null) {
            // The type is compared as a string, so a missing licenseType reads as "null" and is
            // not subscription playback.
            final boolean isSubscriptionPlayback = ("" + cProps.get (PropertyKeys.licenseType)).equals (PropertyKeys.subscriptionPlayback);            
            if (isSubscriptionPlayback) {
                // Subscription playback needs default resources with status 0. Otherwise it fails
                // with code 14, carrying the status as message when resources exist.
                if (DrmHandler.defaultResources == null || DrmHandler.defaultResources.getStatus() != 0) {
                    if (DrmHandler.defaultResources == null) {
                        System.out.println ("No Subscription Rental License configured");
                    } else {                    
                        System.out.println ("Subscription Rental License error code: " + DrmHandler.defaultResources.getStatus());
                    }
                    throw new DrmException (14, DrmHandler.defaultResources == null ? "" : "" + DrmHandler.defaultResources.getStatus());
                }
                
                try {
                    StreamDecoder decoder = DrmHandler.defaultResources.getDecoder();
                    // Subscription results are not cached, so every call goes through the
                    // subscription decoder again.
                    decryptedData = decoder.transform (secretKey);
                } catch (Exception transEr) {
                    DrmHandler.logException (121212, transEr);
                    throw new DrmException (14);
                }
            } else {
                decryptedData = decryptWithKey (secretKey);
                decryptedCache.put (cachedId, decryptedData);
            } // end if
        } // end if
        
        try {
            Object decoderObj = cProps.get (PropertyKeys.cipherAlgorithm);
            // Only the configured AES name selects AES decoding; any other or missing algorithm
            // leaves decodeAes false.
            if (decoderObj != null && decoderObj.equals (PropertyKeys.cipherAesName)) {
                decodeAes = true;
            } // end if
            return new StreamDecoder (decryptedData, decodeAes);
        } catch (Exception e) {
            throw new DrmException (6, e.toString());
        } // end try
    } // end decryptContent 





    /**
     * This decrypts the secret key with a cipher built from createKeyProvider. The static cipher
     * is reused while getPublicKey returns the same key and is rebuilt after a change. Setup
     * failures map to code 7 and processing failures to code 8.
     */
    public final byte[] decryptWithKey (byte[] secretKey) throws DrmException {
        CryptoStream cipher = null;
        // reuse the cipher while the public key is unchanged
        if (this.cipher != null && cipherKey != null && cipherKey.equals (getPublicKey())) {
            cipher = this.cipher;
        } else {    
            PartSet javaStream = createKeyProvider();
            try {
                cipher = new CryptoStream (javaStream, false);
                this.cipher = cipher;
                cipherKey = getPublicKey();
            } catch (Exception e) {
                DrmHandler.logException (211, e);
                throw new DrmException (7, e.toString()); 
            } // end try
        }
        try {
            byte[] decryptedData = cipher.process (secretKey);
            return decryptedData;
        } catch (Exception e) {
            DrmHandler.logException (212, e);
            throw new DrmException (8, e.toString()); 
        } // end try
    } // end decryptWithKey

	
	
} // end DrmContainer
