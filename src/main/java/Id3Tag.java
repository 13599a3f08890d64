import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Parses metadata and the location of the album artwork from MP3 ID3 tags.
 *
 * The constructor never throws; errors are logged.
 *
 * PUBLIC API:
 *
 * +----------------------------+--------------------------------------------+
 * | FIELD                      | DESCRIPTION                                |
 * +----------------------------+--------------------------------------------+
 * | artist, title, album, etc. | null if absent in the tag                  |
 * | found                      | true if a tag was read completely          |
 * | audioStart                 | byte offset of the cover image data, or -1 |
 * | audioLength                | length of the cover image data             |
 * | unsynchronized             | true if the image data is unsynchronized   |
 * +----------------------------+--------------------------------------------+
 *
 * load(String, int, int, boolean) catches all errors and returns null then.
 */
public final class Id3Tag
{
    static private boolean v1Enabled = false;
    
    public boolean found       = false;
    
    public String artist       = null;
    public String title        = null;
    public String album        = null;
    public String popularity   = null;
    public long   date         = -1;
    public String genre        = null;
    public String track        = null;
    
    public int audioStart      = -1;
    public int audioLength     =  0;
    private int syncType       =  0;
    public boolean unsynchronized = false;
    
    /**
     * Opens the given file, reads the ID3 header and closes the file again.
     * 
     * @param path
     */
    public Id3Tag(String path)
    {
        InputStream in = null;
        try
        {
            StorageConnection file = Application.getInstance().openFile(path);
            in      = file.openInput();
            parseTag(file, in, path);
        }
        catch (Exception e)
        {
            Application.logError(643636427, e, path);
        }
        
        if (in != null)
        {
            try { in.close(); }
            catch (IOException e)
            {
                Application.logError(576532415, e);
            }
        }
    }
    
    public Id3Tag()
    {
        
    }
    
    /**
     * Gets the size of a file.
     * 
     * @param file
     *      A StorageConnection or any other object.
     * @return
     *      The file size, or -1 if the object is no StorageConnection.
     */
    private static long getLastModified(Object file)
    throws Exception
    {
        if (file instanceof StorageConnection)
        {
            return ((StorageConnection) file).getSize();
        }
        else
        {
            return -1;
        }
    }
    
    private void parseTag(Object file, InputStream in, String path)
    throws Exception
    {
        int offset = 0;
        
        // parse header
        byte[] hdr = readBytes(in, 10);
        
        offset += hdr.length;
        boolean hasTag        = false; // whether a supported ID3v2 header is present
        boolean unsynchronise = false; // whether the tag is unsynchronised
        boolean isExtended    = false; // whether there are extended headers
        int v = 0;
        
        if (hdr[0] != 'I' || hdr[1] != 'D' || hdr[2] != '3')
        {
            // no ID3v2 header
            unsynchronise = false;
            isExtended    = false;
        }
        else
        {
            // ID3v2 header present
            
            // get version
            v = hdr[3] & 0xFF;
            // get flags
            if (v <= 4 && v >= 3 && (hdr[4] & 0xFF) != 255)
            {
                hasTag        = true;
                unsynchronise = (hdr[5] & 128) == 128; // B7 (B7654321): unsynchronize
                isExtended    = (hdr[5] &  64) ==  64; // B6 (B7654321): extended header
            }
            else
            {
                Application.logInfo("unsupported ID3 version: " + v);
                unsynchronise = false;
                isExtended    = false;
            }
        }
        
        // check whether there is an ID3v2 tag
        if (!hasTag)
        {
            // no ID3 header found
            
            if (!v1Enabled)
                return;
            
            // shows the size of an MP3 file
            long size = getLastModified(file);
            if (size == -1)
                return;
            
            // read footer (last 128 bytes of the audio file)
            int toSkip = (int) size - 128;
            if (toSkip < offset)
            {
                // the file is too short to hold a footer
                return;
            }
            skipBytes(in, toSkip - offset);
            
            // check if the footer has a V1 tag
            byte[] frm = readBytes(in, 3);
            if (frm[0] != 'T' || frm[1] != 'A' || frm[2] != 'G')
            {
                // no ID3 footer found
                return;
            }
            
            // read the IDv1 tag
            byte[] tag = readBytes(in, 125);
            
            // convert tag
            title  = readLatinString(tag, 0x00, 30);
            artist = readLatinString(tag, 0x1E, 30);
            album  = readLatinString(tag, 0x3C, 30);
            
            String s = readLatinString(tag, 0x5A, 4);
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(Calendar.YEAR        , Integer.parseInt(s));
            c.set(Calendar.MONTH       , 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY  ,0);
            c.set(Calendar.MINUTE       ,0);
            c.set(Calendar.SECOND       ,0);
            c.set(Calendar.MILLISECOND  ,0);
            date = c.getTime().getTime();
            
            if (tag[0x7A] == 0)
                track = "" + tag[0x7B]; // track number follows a null byte at the end of the comment
            
            genre = "(" + tag[0x7C] + ")";
            
            found = true;
            // after reading the footer, return and ignore audio data at the beginning
            return;
        }
        
        // get tag size excluding header size
        int size = readSyncsafeInt(hdr, 0x06, 4);
        
        // get end position of the tag
        int end = offset + size;
        
        // read extended header
        if (isExtended)
        {
            byte[] ext_hdr = readBytes(in, 6);
            offset += ext_hdr.length;
            
            int ext_size = readSyncsafeInt(ext_hdr, 0x00, v);
            if (v == 3)
                ext_size += 4; // in v2.3 the size excludes its own four bytes
            
            skipBytes(in, ext_size - ext_hdr.length);
            offset += ext_size - ext_hdr.length;
        }
        
        // pseudo constant
        int HEADER_SIZE = 10; // size of a frame header in bytes
        
        byte[] id;
        
        // read frames
        while (true)
        {
            // check there are <headerSize> bytes left in the ID3 tag
            if (offset + HEADER_SIZE > end)
                break;
            
            // read the frame header
            id = readBytes(in, HEADER_SIZE);
            offset += id.length;
            
            // check for padding or footer -> no more frames, stop parsing
            if (id[0] == 0 || (id[0] == '3' && id[1] == 'D' && id[2] == 'I'))
                break;
            
            // get the size of this frame
            size = readSyncsafeInt(id, 0x04, v);
            
            // end position of this frame
            int next = offset + size;
            
            // sanity check (if this is not a really bad sign, just end parsing)
            if (size < 1)
            {
                Application.logError(456234652,
                    "ID3: invalid frame size " + size);
                break;
            }
            if (next > end)
            {
                Application.logError(784275422,
                        "ID3: invalid frame size " + (next - end)
                        + "; last=" + offset
                        + " of " + end
                        + " " + ((char) id[0])
                        + ((char) id[1])
                        + ((char) id[2])
                        + ((char) id[3])
                        + " " + path);
                break;
            }
            
            // check flags
            boolean readFrame = true;
            
            // check if the frame should be discarded
            if ((id[0x09] & 8) == 8 || (id[0x09]&4) == 4)
            {
                readFrame = false;
            }
            
            // check for unsynchronization
            boolean frameUnsync = unsynchronise || (id[9] & 2) == 2;
            
            if (!readFrame)
            {
                // skip frames which are discarded due to flags
                skipBytes(in, next - offset);
                offset = next;
                continue;
            }
            
            // read text frame
            if (id[0] == 'T')
            {
                byte enc = readByte(in); // text encoding
                offset++;
                int size2 = size - 1;
                
                if (id[1] == 'L'    // length
                 && id[2] == 'E'
                 && id[3] == 'N')
                {
                    // read length (TLEN); a value that is not a number is ignored
                    String s = readFixedString(in, enc, size2, frameUnsync);
                    offset += size - 1;
                    try
                    {
                        Long.parseLong(s);
                    }
                    catch (NumberFormatException e)
                    {
                        // length is optional information
                    }
                }
                else if (id[1] == 'P'   // performer
                    && id[2] == 'E'
                    && id[3] == '1')
                {
                    // read artist (TPE1)
                    artist = readFixedString(in, enc, size2, frameUnsync);
                    offset += size2;
                }
                else if (id[1] == 'I'   // title
                    && id[2] == 'T'
                    && id[3] == '2')
                {
                    // read title (TIT2)
                    title = readFixedString(in, enc, size2, frameUnsync);
                    offset += size2;
                }
                else if (id[1] == 'A'   // album
                    && id[2] == 'L'
                    && id[3] == 'B')
                {
                    // read album (TALB)
                    album = readFixedString(in, enc, size2, frameUnsync);
                    offset += size2;
                }
                else if (id[1] == 'P'   // popularity
                    && id[2] == 'O'
                    && id[3] == 'S')
                {
                    // read popularity (TPOS)
                    popularity = readFixedString(in, enc, size2, frameUnsync);
                    offset += size2;
                }
                else if (id[1] == 'Y'   // year
                    && id[2] == 'E'
                    && id[3] == 'R')
                {
                    // read year (TYER), unless a date is already known
                    String s = readFixedString(in, enc, size2, frameUnsync);
                    if (date == -1)
                    {
                        date = parseTimestamp(s);
                    }
                    offset += size2;
                }
                else if (id[1] == 'D'   // date
                    && id[2] == 'O'
                    && id[3] == 'R')
                {
                    // read date (TDOR)
                    String s = readFixedString(in, enc, size2, frameUnsync);
                    date = parseTimestamp(s);
                    offset += size2;
                }
                else if (id[1] == 'C'   // genre
                    && id[2] == 'O'
                    && id[3] == 'N')
                {
                    // read genre (TCON)
                    genre = readFixedString(in, enc, size2, frameUnsync);
                    offset += size2;
                }
                else if (id[1] == 'R'   // track number
                    && id[2] == 'C'
                    && id[3] == 'K')
                {
                    // read track (TRCK)
                    track = readFixedString(in, enc, size2, frameUnsync);
                    offset += size2;
                }
            } // end of text frame
            else if (id[0] == 'A')
            {
                if (id[1] == 'P' && id[2] == 'I' && id[3] == 'C'
                    && syncType == 0 /*not already found a better cover*/
                    )
                {
                    // read cover
                    byte enc = readByte(in);
                    offset ++;
                    
                    // read MIME-type
                    int[] len = new int[1];
                    String mime = readTerminatedString(in, (byte) 0, frameUnsync, len);
                    offset += len[0];
                    
                    if (mime != null)
                    {
                        // read picture type
                        byte type = readByte(in);
                        offset ++;
                        
                        if ((type == 3 // cover (front)
                            || type == 0) // other
                            && !mime.equals("-->")) // dont parse external cover links
                        {
                            // read description
                            len = new int[1];
                            readTerminatedString(in, enc, frameUnsync, len);
                            offset += len[0];
                            
                            // remember the location of the image data
                            audioStart    = offset;
                            audioLength   = next - offset;
                            syncType      = type;
                            unsynchronized = frameUnsync;
                        }
                    }
                }
            }
            else if (id[0] == 'S')
            {
                if (id[1] == 'E' && id[2] == 'E' && id[3] == 'K')
                {
                    // read seek frame
                    if (size != 4)
                        throw new IOException("invalid seek frame");
                    
                    byte[] buf = readBytes(in, 4);
                    offset += 4;
                    
                    int seekSize = readSyncsafeInt(buf, 0x00, v);
                    skipBytes(in, seekSize);
                    offset += seekSize;
                    continue;
                }
            }
            
            // skip remaining frame (if any)
            skipBytes(in, next - offset);
            offset = next;
        }
        
        // everything succeeded
        found = true;
    }
    
    private static int readSyncsafeInt(byte[] buf, int off, int v)
    {
        if (v == 3)
        {
            return buf[off+3] & 255
            | (buf[off+2] & 255) << 8
            | (buf[off+1] & 255) << 16
            | (buf[off+0] & 255) << 24;
        }
        else
        {
            return buf[off+3] & 127
            | (buf[off+2] & 127) << 7
            | (buf[off+1] & 127) << 14
            | (buf[off+0] & 127) << 21;
        }
    }
    
    /**
     * Reads a single byte from the stream.
     * 
     * @return
     *      The byte read.
     * @throws IOException
     *      If the end of the stream has been reached.
     */
    private static byte readByte(InputStream in)
    throws IOException
    {
        int read;
        if ((read = in.read()) == -1)
            throw new IOException("end of stream");
        else
            return (byte) read;
    }
    
    /**
     * Reads a number of bytes from the stream.
     * This function blocks until all bytes were read.
     * 
     * @param n
     *      The number of bytes to read (>= 0).
     * @return
     *      The byte array.
     * @throws IOException
     *      If an error occured.
     */
    private static byte[] readBytes(InputStream in, int n)
    throws IOException
    {
        byte[] bytes = new byte[n];
        int remaining    = n;
        int off      = 0;
        int readBytes;
        while (remaining > 0)
        {
            if ((readBytes = in.read(bytes, off, remaining)) == -1)
                throw new IOException("EOF");
            off        += readBytes;
            remaining  -= readBytes;
        }
        return bytes;
    }
    
    /**
     * Skips the given number of bytes.
     * 
     * @throws IOException
     *      if the number of bytes is negative
     */
    private static void skipBytes(InputStream in, int n)
    throws IOException
    {
        if (n < 0)
            throw new IOException("negative skip");
        while (n > 0)
        {
            long skipped = in.skip(n);
            if (skipped <= 0)
            {
                readByte(in);
                skipped = 1;
            }
            n -= skipped;
        }
    }
    
    /**
     * Converts a number of bytes in a byte array to a string
     * using ISO-LATIN-1 encoding. Everything beyond the first null byte
     * is ignored. If the bytes only contain the null byte, the return value
     * if null.
     * 
     * @param buf   the source byte array
     * @param start the start index
     * @param len   the number of bytes from the start index
     * @return      the string or null, and never throws
     */
    private static String readLatinString(byte[] buf, int start, int len)
    {
        // find length till first null byte
        int i = 0;
        while (i < len && buf[start+i] != 0)
            i++;
        len = i;
        if (len == 0)
            return null;
        
        try
        {
            return new String(buf, start, len, "ISO-8859-1").trim();
        }
        catch (Exception e)
        {
            Application.logError(45423562, e);
            return null;
        }
    }
    
    /**
     * Parse a ISO 8601 timestamp.
     * 
     * @param s
     *      The time stamp.
     * @return
     *      The milliseconds since January 01 1970 (UTC) for the given time
     *      stamp or -1 if the function received a null string.
     * @throws Exception
     *      If the time stamp is invalid.
     */
    private static long parseTimestamp(String s) throws Exception
    {
        if (s == null)
        {
            return -1;
        }
        
        s = s.trim();
        
        int len = s.length();
        if (len < 4)
            throw new Exception("invalid time stamp: " + s);
        
        // year
        int year   = Integer.parseInt(s.substring(0, 4));
        int month  = 1;
        int day    = 1;
        int hour   = 0;
        int minute = 0;
        int second = 0;
        if (len >= 7) // year-month
        {
            month = Integer.parseInt(s.substring(5, 7));
            if (len >= 10) // year-month-day
            {
                day = Integer.parseInt(s.substring(8, 10));
                if (len >= 13) // year-month-day T hour
                {
                    hour = Integer.parseInt(s.substring(11, 13));
                    if (len >= 16) // year-month-day T hour : minute
                    {
                        minute = Integer.parseInt(s.substring(14, 16));
                        if (len >= 19)
                        {
                            second = Integer.parseInt(s.substring(17, 19));
                        }
                    }
                }
            }
        }
        
        // create a calendar integer for the desired date
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.YEAR        , year);
        c.set(Calendar.MONTH       , month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY , hour);
        c.set(Calendar.MINUTE      , minute);
        c.set(Calendar.SECOND      , second);
        c.set(Calendar.MILLISECOND , 0);
        
        // convert to milliseconds January 01 1970 (UTC)
        return c.getTime().getTime();
    }
    
    /**
     * Reads a null-terminated string.
     * 
     * @param enc
     *      The encoding of the input. If it is a UTF-16 encoding (1 or 2),
     *      the null char consists of two null bytes.
     * @param len
     *      Receives the number of bytes read in its first element.
     * @return
     *      The decoded string (without null termination).
     */
    private String readTerminatedString(InputStream in, byte enc,
        boolean unsynchronise, int[] len)
    throws IOException
    {
        // read array
        int buf = -1;  // "buffered" byte (only for unsynchronized text frames, else always -1)
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        len[0] = 0;
        while (true)
        {
            // get byte. if no buffered byte, take the next byte and increase pointer
            byte b;
            if (buf != -1)
            {
                b  = (byte)  buf;
                buf = -1;
            }
            else
            {
                b = readByte(in);
                len[0]++;
            }
            
            // check for unsynchronization
            if (unsynchronise && (b & 255) == 255)
            {
                byte following = readByte(in);
                len[0]++;
                if (following != 0)
                    buf = following & 255;
            }
            
            // stop at next null byte
            if (b == 0 && (s.size() % 2 == 0 || (enc != 1 && enc != 2)))
            {
                boolean terminated = true;
                if (enc == 1 || enc == 2)
                {
                    // UTF-16: the second byte must be null, too
                    if (buf != -1)
                    {
                        terminated = buf == 0;
                    }
                    else
                    {
                        buf = readByte(in) & 255;
                        len[0]++;
                        terminated = buf == 0;
                    }
                }
                if (terminated)
                    break;
            }
            
            // append byte
            s.write(b & 255);
        }
        
        // decode string
        String enc2 = null;
        switch(enc)
        {
            case 0: enc2 = "ISO-8859-1";  break; // latin 1
            case 1: enc2 = "UTF-16";      break; // with BOM
            case 2: enc2 = "UTF-16BE";    break; // without BOM, big endian
            case 3: enc2 = "UTF-8";       break; // UTF-8
            default:
        }
        
        if (enc2 == null)
            throw new IOException("unknown encoding");
        else
            return new String(s.toByteArray(), enc2);
            
    }
    
    private static String readFixedString(InputStream in, byte enc, int len,
        boolean allowUnsync)
    throws IOException
    {
        byte[] buf = readBytes(in, len);
        
        // deunsynchronize if necessary
        if (allowUnsync)
        {
            int i2 = 0;
            for (int i = 0; i < len; i++)
            {
                buf[i2] = buf[i];
                
                // check if 255 is followed by 0 (unsynchronization)
                if ((buf[i] & 255) == 255
                &&  i + 1 < len
                &&  buf[i+1] == 0)
                {
                    // skip next
                    i++;
                }
                
                i2++;
            }
            len = i2;
        }
        
        String enc2 = null;
        switch (enc)
        {
            case 0: // latin 1
                enc2 = "ISO-8859-1";
                
            case 3: // UTF-8
                if (enc2 == null)
                    enc2 = "UTF-8";
                // find end of string (null byte)
                for (int i = 0; i < len; i++)
                    if (buf[i] == 0)
                    {
                        len = i;
                        break;
                    }
                break;
                
            case 1: // UTF-16
                enc2 = "UTF-16";
            case 2: // UTF-16BE
                if (enc2 == null)
                    enc2 = "UTF-16BE";
                // find end of string (double null byte)
                for (int i = 0; i < len-1; i+= 2)
                    if (buf[i] == 0 && buf[i+1] == 0)
                    {
                        len = i;
                        break;
                    }
                break;
                
            default:
        }
        
        if (enc2 == null)
            throw new IOException("unknown encoding");
        
        try
        {
            String s = new String(buf, 0, len, enc2).trim();
            return s.length() == 0 ? null : s;
        }
        catch (Exception e)
        {
            throw new IOException("invalid encoding");
        }
    }
    
    /**
     * Gets the image at the given file position and with the given length
     * from the file.
     * If the data is unsynchronised, it is unsynchronised by this method.
     * If there is an error, null is returned.
     * 
     * @param nameKey
     *      The key used to cache this object, usually the MP3 filename
     * @param offset
     *      The position of the image data
     * @param dataLength
     *      The length of the image data
     * @param unsynchronise
     *      If the data should be unsynchronised after reading
     * @return
     *      the image
     */
    synchronized public static CachedImage load(
        String nameKey, int offset, int dataLength, boolean unsynchronise)
    {
        CachedImage image = CachedImage.findCached(nameKey);
        if (image != null)
            return image;
        
        InputStream in = null;
        try
        {
            // open file
            StorageConnection file
                    = Application.getInstance().openFile(nameKey);
            in  = file.openInput();
            
            // skip header
            skipBytes(in, offset);
            
            // read data length
            byte[] imgDataBuf = readBytes(in, dataLength);
            
            // deunsynchronise if necessary
            if (unsynchronise)
            {
                int i2 = 0;
                for (int i = 0; i < imgDataBuf.length; i++)
                {
                    imgDataBuf[i2] = imgDataBuf[i];
                    
                    // check if 255 is followed by 0 (unsynchronization)
                    if ((imgDataBuf[i] & 255) == 255
                    && i + 1 < imgDataBuf.length
                    && imgDataBuf[i+1] == 0)
                    {
                        // skip next
                        i++;
                    }
                    
                    i2++;
                }
                
                dataLength = i2;
            }
            
            // add image
            image = new CachedImage(nameKey, imgDataBuf, 0, dataLength);
        }
        catch (Throwable e)
        {
            /// note: cleans memory on low memory, too
            Application.logError(843741765,
                    e + " " + nameKey);
            
            // invoke GC when low on memory
            System.gc();
        }
        
        if (in != null)
        {
            try { in.close(); } catch (IOException e) {
                Application.logError(26788336, e);
            }
        }
        
        return image;
    }
    
}
