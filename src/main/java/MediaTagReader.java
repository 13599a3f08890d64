/*
 * Reads descriptive tags (artist, title, album, disc, track, genre, release date, star ratings and
 * the location of an embedded picture) from a media file opened through AppBase storage. The path
 * constructor opens the stream and hands it to parseStream, which sniffs the first bytes. An "ID3"
 * header of major version 3 or 4 goes to the frame loop, bytes matching headerGuid go to
 * readLyrics3 when enabled, an "ftyp" marker at offset 4 goes to readMp4 when enabled, and
 * anything else tries the 128-byte trailer when id3v1Enabled is set. Every parser writes the
 * public fields directly and sets parsed only when it reaches its end. Picture bytes are not
 * loaded; their file offset, length and unsynchronization state are recorded for a later
 * loadCached call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

public final class MediaTagReader {
 /**
  * Gates the 128-byte trailer fallback; like the two flags below it is static, so a change affects
  * every later instance.
  */
 private static boolean id3v1Enabled=false;
 private static boolean mp4Enabled=true;
 private static boolean lyrics3Enabled=true;
 
 /**
  * Stays false when a parser throws, meets unsupported input or its format is disabled, so callers
  * check it before trusting the fields.
  */
 public boolean parsed=false;
 /**
  * Set once readLyrics3 starts; it switches readPictureFrame to the layout with the type byte
  * first and UTF-16LE strings.
  */
 private boolean lyrics3Found=false;
 
 public String artist;
 public String title;
 public String album;
 public String disc;
 /**
  * Milliseconds since the epoch in GMT, or -1 when unknown; year-only sources fill it only while
  * it is still -1, so a full date is kept whichever order the two arrive in.
  */
 public long releaseDate=-1;
 public String genre;
 public String track;
 /**
  * Star ratings 0 to 5, where 0 means unset; the ASF and POPM paths keep the first non-zero value
  * they find.
  */
 private byte providerRating;
 private byte rating;
 /**
  * File offset of the picture bytes, -1 when none; pictureLength counts raw bytes in the file,
  * before any unsynchronization zero bytes are removed.
  */
 public int pictureOffset=-1;
 public int pictureLength=0;
 /**
  * 0 until a picture is stored; the stored value can be 0 itself, so a type-0 picture can still be
  * replaced by a later APIC frame.
  */
 private int pictureType=0;
 /**
  * Tells loadCached whether the stored picture bytes still contain the zero bytes inserted by
  * unsynchronization.
  */
 public boolean unsynchronized=false;
 
 /**
  * Failures are logged with the path instead of thrown, so the object exists even for unreadable
  * files; the stream is closed after both success and failure.
  */
 public MediaTagReader(String path) {
  FileStore lcb;
  InputStream is=null;
  try {
   is=(lcb=AppBase.getInstance().openStorage(path)).openInput();
   parseStream(lcb,is,path);
  }
  catch (Exception e) {
   AppBase.logError(7000, e, path);
  }
  if (is!=null) try {
   is.close();
  }
  catch (IOException e) {
   AppBase.logError(7001,e);
  }
 }
 
 /**
  * Leaves every field at its default: parsed false, no release date, no picture.
  */
 public MediaTagReader() {
 }
 
 public static void setMp4Enabled(boolean v) {
  mp4Enabled=v;
 }
 
 public static void setLyrics3Enabled(boolean v) {
  lyrics3Enabled=v;
 }

 /**
  * Only a FileStore reports a size; any other source gives -1, which disables the trailer lookup
  * and the frame-versus-file length check.
  */
 private static long getStreamLength(Object o) throws Exception {
  if (o instanceof FileStore) return ((FileStore)o).getSize();
  else return -1;
 }
 
 /**
  * headerLen counts bytes consumed from the start of the stream, so it doubles as the current file
  * offset used for picture positions.
  */
 private void parseStream(Object sc, InputStream is, String path) throws Exception {
  int headerLen=0,tagLen=0;
  byte[] b;
  
  // read ID3v2 header
  b=readFully(is,10);
  // readFully throws when fewer than 10 bytes exist, so very short files end in the constructor's
  // catch with parsed false.
  headerLen+=b.length;
  boolean id3v2=false;
  int ver=0;
  if (b[0]=='I' && b[1]=='D' && b[2]=='3') {
   ver=b[3]&0xff;
   // Accepts major versions 3 and 4 only; a revision byte of 0xff is also rejected, and rejected
   // tags then go through the other format checks.
   if (ver>4 || ver<3 || (b[4]&0xff)==0xff) {
    AppBase.logInfo("unsupported ID3 version: "+ver);
   }
   else id3v2=true;
  }
  
  // detect ASF encoding (e.g. WMA)
  if (!id3v2) {
   boolean asf=true;
   // b holds 10 bytes, so j is 10: the first 10 identifier bytes are compared here and the
   // remaining 6 (16-10) are read and compared against headerGuid[10..15] below.
   int j=Math.min(b.length,16);
   for (int i=0; i<j; i++) if (b[i]!=headerGuid[i]) {
    asf=false;
    break;
   }
   if (asf) {
    if ((j=16-j)>0) {
     b=readFully(is,j);
     for (int i=0; i<j; i++) if (b[i]!=headerGuid[16-j+i]) {
      asf=false;
      break;
     }
    }
    if (asf) {
      // Returns even when readLyrics3 is disabled, leaving parsed false.
      if (lyrics3Enabled) readLyrics3(is);
     return;
    }
   }

   // The marker sits after a 4-byte box size; all 10 header bytes are passed on so readMp4 can
   // replay them as the start of the first box.
   if (b[4]=='f' && b[5]=='t' && b[6]=='y' && b[7]=='p') {
    if (mp4Enabled) readMp4((FileStore)sc,is,b);
    return;
   }
  }
  
  if (!id3v2) {
   if (!id3v1Enabled) return;
   
    long idx=getStreamLength(sc); // get file length
   if (idx==-1) return;

   // ID3v1 tag is stored in the last 128 bytes
   idx-=128;
   if (idx<(headerLen+tagLen)) return;

   // read ID3v1 tag
   skipFully(is,(int)idx-(headerLen+tagLen));
   b=readFully(is,3);
   if (b[0]=='T' && b[1]=='A' && b[2]=='G') {
    // 125 bytes follow the marker: title, artist and album of 30 bytes each, a 4-byte year, a
    // 30-byte comment and one genre byte at index 124.
    b=readFully(is,30+30+30+4+30+1);
    title=readLatin1String(b, 0, 30);
    artist=readLatin1String(b, 30, 30);
    album=readLatin1String(b, 60, 30);
    String y=readLatin1String(b, 90, 4);
    if (y!=null) {
     Calendar c;
     (c=Calendar.getInstance(TimeZone.getTimeZone("GMT"))).set(Calendar.YEAR,Integer.parseInt(y));
     c.set(Calendar.MONTH,Calendar.JANUARY);
     c.set(Calendar.DATE,1);
     c.set(Calendar.HOUR_OF_DAY,0);
     c.set(Calendar.MINUTE,0);
     c.set(Calendar.SECOND,0);
     c.set(Calendar.MILLISECOND,0);
     releaseDate=c.getTime().getTime();
    }
    // A zero at index 122 means the comment's last byte, index 123, holds a track number; as a
    // signed byte, values above 127 print negative.
    if (b[122]==0) {
     // ID3v1.1
     track=""+b[123]; 
    }
    // Only genre bytes 0 to 127 pass the signed check; they are stored in parentheses, e.g. 17
    // becomes "(17)".
    if (b[124]>=0) genre="("+b[124]+")";
    parsed=true;
   }
   return;
  }
  
  // load footer and extended header
  boolean fu=((b[5]&0x80)==0x80);
  boolean hasExt=((b[5]&0x40)==0x40);
  // The tag size is syncsafe, e.g. bytes 00 00 02 01 give (2<<7)|1=257, so maxLen=267 is the file
  // offset where the tag ends.
  tagLen=decodeSize(b,6,true);
  int maxLen=headerLen+tagLen;
  long streamLen=getStreamLength(sc);
  if (hasExt) {
   b=readFully(is, 6);
   headerLen+=b.length;
   // A version 4 size includes its own 6 bytes, so they are subtracted; a version 3 size excludes
   // the 4-byte size field, so 4 is added back, e.g. size 6 gives 6-6+4=4 bytes still to skip.
   int elen=decodeSize(b,0,ver==4)-b.length+(ver==4?0:4);
   skipFully(is, elen);
   headerLen+=elen;
  }
  
  // read frames
  String val;
  // Runs while a complete 10-byte frame header still fits inside the tag.
  while ((headerLen+10)<=maxLen) {
   b=readFully(is, 10);
   headerLen+=b.length;
   
   // check frame begin (padding)
   if (b[0]==0 || (b[0]=='3' && b[1]=='D' && b[2]=='I')) break; 

   // frame length
   int lngth=decodeSize(b,4,ver==4);
   // idx2 is the file offset where this frame ends; after the frame is handled headerLen is reset
   // to it, so readers that consume only part of a frame keep the loop aligned.
   int idx2=headerLen+lngth;
   if (lngth<1) {
    AppBase.logError(7002, "ID3: invalid frame size "+lngth); 
    break;
   }
   // A frame running past the tag end stops the loop but keeps fields already read, and parsed is
   // still set.
   if (lngth>maxLen-headerLen || idx2>maxLen) {
    AppBase.logError(7003, "ID3: invalid frame size "+(idx2-maxLen)+"; last="+headerLen+" of "+maxLen+" "+(char)b[0]+(char)b[1]+(char)b[2]+(char)b[3]+" "+path); 
    break;
   }
   // A frame that would end beyond the file also stops the loop.
   if (streamLen!=-1 && idx2>streamLen) {
    AppBase.logError(7003, "ID3: invalid frame size "+(idx2-streamLen)+"; last="+headerLen+" of "+streamLen+" "+(char)b[0]+(char)b[1]+(char)b[2]+(char)b[3]+" "+path); 
    break;
   }
   boolean encoded=true,
           unsync=(b[9]&2)==2;
   if ((b[9]&8)==8) encoded=false; // compression
   if ((b[9]&4)==4) encoded=false; // encryption
   if (fu) unsync=true;
   
   if (!encoded) {
    skipFully(is, lngth);
    headerLen+=lngth;
    continue;
   }

   // read frame data
   int enc;
   if (b[0]=='T') {     // text frame
    // A text frame starts with one encoding byte; ll is the remaining payload length passed to
    // readTextFrame.
    enc=readByte(is);
    headerLen++;
    int ll=lngth-1;
    
    if (b[1]=='L' && b[2]=='E' && b[3]=='N') {
     // song duration
     val=readTextFrame(is, (byte)enc, ll, unsync);
     headerLen+=ll;
     try {
      // The duration is only parsed for validity and then dropped; reading it keeps the offset
      // right.
      Long.parseLong(val);
     }
     catch (NumberFormatException ex) {
      // length is optional information
     }
    }
    else if (b[1]=='P' && b[2]=='E' && b[3]=='1') {
     // artist
     this.artist=readTextFrame(is, (byte)enc, ll, unsync);
     headerLen+=ll;
    }
    else if (b[1]=='I' && b[2]=='T' && b[3]=='2') {
     // title
     this.title=readTextFrame(is, (byte)enc, ll, unsync);
     headerLen+=ll;
    }
    else if (b[1]=='A' && b[2]=='L' && b[3]=='B') {
     // album
     album=readTextFrame(is, (byte)enc, ll, unsync);
     headerLen+=ll;
    }
    else if (b[1]=='P' && b[2]=='O' && b[3]=='S') {
     // disc
     disc=readTextFrame(is, (byte)enc, ll, unsync);
     headerLen+=ll;
    }
    else if (b[1]=='Y' && b[2]=='E' && b[3]=='R') {
     // year
     val=readTextFrame(is, (byte)enc, ll, unsync);
     // A year only fills an empty date, while the release date frame below always overwrites.
     if (releaseDate==-1) {
      releaseDate=parseTimestamp(val);
     }
     headerLen+=ll;
    }
    else if (b[1]=='D' && b[2]=='O' && b[3]=='R') {
     // release date
     val=readTextFrame(is, (byte)enc, ll, unsync);
     releaseDate=parseTimestamp(val);
     headerLen+=ll;
    }
    else if (b[1]=='C' && b[2]=='O' && b[3]=='N') {
     // genre
     genre=readTextFrame(is, (byte)enc, ll, unsync);
     headerLen+=ll;
    }
    else if (b[1]=='R' && b[2]=='C' && b[3]=='K') {
     // track number
     track=readTextFrame(is, (byte)enc, ll, unsync);
     headerLen+=ll;
    }
   }
   else if (b[0]=='A') {
    // Only taken while no picture is stored; idx2-headerLen tells the reader how many frame bytes
    // remain after the frame header.
    if (b[1]=='P' && b[2]=='I' && b[3]=='C' && pictureType==0) {
     // picture
     headerLen=readPictureFrame(is,headerLen,unsync,idx2-headerLen);
    }
   }
   else if (b[0]=='P' && b[1]=='O' && b[2]=='P' && b[3]=='M') {
    // popularimeter
    headerLen=readPopmFrame(is,headerLen,unsync);
   }
   else if (b[0]=='S' && b[1]=='E' && b[2]=='E' && b[3]=='K') {
    // The frame must hold exactly a 4-byte syncsafe offset; the bytes it names are skipped and
    // continue bypasses the realignment to idx2.
    if (lngth!=4) throw new IOException("invalid seek frame"); 
    // seek
    b=readFully(is, 4);
    headerLen+=b.length;
    int no=decodeSize(b,0,true);
    skipFully(is, no);
    headerLen+=no;
    continue;
   }
   // Skips whatever the handler left unread, the whole payload for unhandled frames; skipFully
   // throws if a handler read past the frame end.
   skipFully(is, idx2-headerLen);
   headerLen=idx2;
  }
  
  parsed=true;
 }
 
 /**
  * These 16-byte identifiers are compared byte by byte: headerGuid against the stream start in
  * parseStream, the other two against object headers in readLyrics3.
  */
 private static final byte[] headerGuid={
  (byte)0x30,(byte)0x26,(byte)0xB2,(byte)0x75,(byte)0x8E,(byte)0x66,(byte)0xCF,(byte)0x11,(byte)0xA6,(byte)0xD9,(byte)0x00,(byte)0xAA,(byte)0x00,(byte)0x62,(byte)0xCE,(byte)0x6C
 }; 
 private static final byte[] contentDescriptionGuid={
  (byte)0x33,(byte)0x26,(byte)0xB2,(byte)0x75,(byte)0x8E,(byte)0x66,(byte)0xCF,(byte)0x11,(byte)0xA6,(byte)0xD9,(byte)0x00,(byte)0xAA,(byte)0x00,(byte)0x62,(byte)0xCE,(byte)0x6C
 }; 
 private static final byte[] extendedContentGuid={
  (byte)0x40,(byte)0xA4,(byte)0xD0,(byte)0xD2,(byte)0x07,(byte)0xE3,(byte)0xD2,(byte)0x11,(byte)0x97,(byte)0xF0,(byte)0x00,(byte)0xA0,(byte)0xC9,(byte)0x5E,(byte)0xA8,(byte)0x50 
 };

 /**
  * Maps 0..255 onto 0..5 stars in bands of 51: 0 gives 0, 1-51 give 1, 52-102 give 2, and 205-255
  * give 5 since (255-1)/51+1=5.
  */
 private static byte toStarRating(byte value) {
  int v=value&0xff;
  if (v==0) return 0;
  if ((v=((v-1)/51)+1)>5) v=5;
  return (byte)v;
 }
 
 /**
  * Maps a percentage: 0 or less gives 0, 1-24 give 1, 25-49 give 2, 50-74 give 3, 75-98 give 4, 99
  * and above give 5.
  */
 private static byte percentToStarRating(int value) {
  if (value<=0) return 0;
  else if (value>=1 && value<=24) return 1;
  else if (value>=25 && value<=49) return 2;
  else if (value>=50 && value<=74) return 3;
  else if (value>=75 && value<=98) return 4;
  return 5;
 }
 
 /**
  * Used for the MP4 rating byte: 1-21 give 1, 22-41 give 2, 42-61 give 3, 62-81 give 4, 82 and
  * above give 5.
  */
 private static byte popmToStarRating(int value) {
  if (value<=0) return 0;
  else if (value>=1 && value<=21) return 1;
  else if (value>=22 && value<=41) return 2;
  else if (value>=42 && value<=61) return 3;
  else if (value>=62 && value<=81) return 4;
  return 5;
 }
 
 /**
  * Called after the 16 identifier bytes were consumed, so clen starts at 16 as a file offset and
  * reaches 30 after the 8-byte size, 4-byte count and 2 reserved bytes.
  */
 private void readLyrics3(InputStream is) throws Exception {
  lyrics3Found=true;
  int clen=16;
  long len=readInt64(is); // header object size
  int no=readInt32(is); // number of header objects
  skipFully(is, 2); // reserved
  clen+=14;
  byte[] b;
  
  // frames
  for (int i=0,j; ((long)clen)<((long)len) && i<no; i++) {
   b=readFully(is, 16);
   long flen=readInt64(is);
   // Each child object starts with a 16-byte identifier and an 8-byte size, 24 bytes that flen
   // includes.
   if (equalsGuid(b,contentDescriptionGuid)) {
    // content description
    int l1,l2,l3,l4,ratingLen;
    // Five 16-bit little-endian byte lengths follow, the fifth for the rating string, then the
    // strings in that order.
    l1=readUInt16(is);
    l2=readUInt16(is);
    l3=readUInt16(is);
    l4=readUInt16(is);
    ratingLen=readUInt16(is);
    String x;
    // Empty strings come back null and do not overwrite a field.
    if ((x=readUtf16String(is,l1))!=null) title=x;
    if ((x=readUtf16String(is,l2))!=null) artist=x;
    skipFully(is,l3+l4); // copyright, description
    if ((x=readUtf16String(is,ratingLen))!=null) {
     // player rating
     try {
      rating=percentToStarRating(Integer.parseInt(x));
     }
     catch (Exception ex) {
      AppBase.logError(7004, ex);
     }
    }
    // Skips the object's remainder: for flen 100 and lengths 20, 10, 0, 0 and 2 that is
    // 100-24-10-32=34 bytes.
    skipFully(is, (int)flen-24-10-l1-l2-l3-l4-ratingLen);
    // Advances by the whole object size rather than summing the bytes read.
    clen=(int)(clen+flen);
   }
   else if (equalsGuid(b,extendedContentGuid)) {
    // extended content
    clen+=24;
    int tagCount=readUInt16(is);
    clen+=2;
    for (int k=0; k<tagCount; k++) {
     int l1,dataType,l3;
     String x,value;
     l1=readUInt16(is);
     x=readUtf16String(is,l1);
     dataType=readUInt16(is);
     l3=readUInt16(is);
     // Counts the name and its three 16-bit fields; the value length is added once the value is
     // handled.
     clen+=l1+6;
     boolean skip=true;
     // Type 0 values are UTF-16 strings; most fields fill only when still empty, so title and
     // artist from the content description win over these copies.
     if (dataType==0) {
      skip=false;
      value=readUtf16String(is,l3);
      if (x.equals("WM/AlbumTitle") || x.equals("ID3/TALB")) {
       if (album==null) album=value;
      }
      else if (x.equals("Author") || x.equals("ID3/TPE1")) {
       if (artist==null) artist=value;
      }
      else if (x.equals("Title") || x.equals("ID3/TIT2")) {
       if (title==null) title=value;
      }
      else if (x.equals("WM/PartOfSet") || x.equals("ID3/TPOS")) {
       if (disc==null) disc=value;
      }
      else if (x.equals("WM/TrackNumber") || x.equals("ID3/TRCK")) {
       if (track==null) track=value;
      }
      else if (x.equals("ReleaseDate") || x.equals("ID3/TDOR")) {
       releaseDate=parseTimestamp(value);
      }
      else if (x.equals("WM/Year") || x.equals("ID3/TYER")) {
       if (releaseDate==-1) releaseDate=parseTimestamp(value);
      }
      else if (x.equals("WM/GenreID") || x.equals("ID3/TCON")) {
       genre=value;
      }
      else if (x.equals("WM/Genre")) {
       if (genre==null) genre=value;
      }
      else if (x.equals("Rating")) {
       // wmp rating
       try {
        // Parse failures are logged and the remaining descriptors are still read.
        if (rating==0) rating=percentToStarRating(Integer.parseInt(value));
       }
       catch (Exception ex) {
        AppBase.logError(7005, ex);
       }
      }
      else if (x.equals("WM/ProviderRating")) {
       // wmp provider rating
       try {
        if (providerRating==0) providerRating=percentToStarRating(Integer.parseInt(value));
       }
       catch (Exception ex) {
        AppBase.logError(7006, ex);
       }
      }
     }
     else if (dataType==1) {
      // j saves the offset at the value start; when a picture or POPM reader consumed bytes, the
      // rest of the value is skipped and clen reset to j, so the full value length is added later.
      // For l3=5000 with 40 bytes consumed, 4960 bytes are skipped.
      j=clen;
      if (x.equals("WM/Picture") || x.equals("ID3/APIC")) {
       clen=readPictureFrame(is,clen,false,l3);
      }
      else if (x.equals("ID3/POPM")) {
       // rating
       clen=readPopmFrame(is,clen,false);
      }
      if (clen!=j) {
       skipFully(is, j+l3-clen); // skip unused data
       clen=j;
       skip=false;
      }
     }
     else if (dataType==3) {
      skip=false;
      // Type 3 is a 32-bit little-endian value, e.g. a track number of 7 becomes "7".
      int v=readInt32(is);
      if (x.equals("WM/TrackNumber")) {
       if (track==null) track=""+v;
      }
      else if (x.equals("WM/SharedUserRating")) {
       // player provider rating
       if (providerRating==0) providerRating=percentToStarRating(v);
      }
     }
     else if (dataType==4) {
      skip=false;
      readInt64(is); // 64 bit value is not used
     }
     
     // Unrecognised data types and type 1 values no reader touched are skipped whole.
     if (skip) skipFully(is, l3);
     clen+=l3;
    }
   }
   else {
    // Unknown objects are skipped; flen includes the 24 header bytes already read.
    skipFully(is, (int)flen-24);
    clen=(int)(clen+flen);
   }
  }
  
  parsed=true;
 }
 
 /**
  * Reads the zero-terminated text, then the rating byte only when no rating exists yet; clen grows
  * by the bytes consumed and the caller skips the rest.
  */
 private int readPopmFrame(InputStream is, int clen, boolean unsync) throws IOException {
  int txtLen[]=new int[1];
  readTerminatedString(is,(byte)0,unsync,txtLen);
  clen+=txtLen[0];
  if (rating==0) {
   rating=toStarRating(readByte(is));
   clen++;
  }
  return clen;
 }
 
 /**
  * read is the current file offset and maxskip the bytes of frame or value left from there; the
  * picture data is what remains after the header fields. With start 200, maxskip 5000 and 30 bytes
  * of fields, the picture sits at 230 with length 4970.
  */
 private int readPictureFrame(InputStream is, int read, boolean unsync, int maxskip) throws IOException {
  final int start=read;
  int t;
  String mimeType;
  int consumed[]=new int[1];

  // After readLyrics3 the layout is type, 32-bit size, then UTF-16LE MIME and description;
  // otherwise it is encoding, Latin-1 MIME, type and a description in the frame's encoding.
  if (lyrics3Found) {
   // picture type
   t=readByte(is);
   read++;
   readInt32(is); // image size
   read+=4;
   // MIME type
   mimeType=readTerminatedString(is,(byte)100,unsync,consumed);
   read+=consumed[0];
   if (mimeType==null) return read;
   // description
   readTerminatedString(is,(byte)100,unsync,consumed);
   read+=consumed[0];
  }
  else {
   // text encoding
   int enc=readByte(is);
   read++;
   // MIME type
   mimeType=readTerminatedString(is,(byte)0,unsync,consumed);
   read+=consumed[0];
   if (mimeType==null) return read; 
   t=readByte(is); // picture type
   read++;
   // description
   readTerminatedString(is,(byte)enc,unsync,consumed);
   read+=consumed[0];
  }
  // Only type 3 (front cover) and type 0 are stored; the MIME value "-->" is excluded because in
  // ID3 it marks a link rather than embedded image data.
  if ((t==3 || t==0) && !mimeType.equals("-->")) { // cover, etc
   pictureOffset=read;
   pictureLength=start+maxskip-read;
   pictureType=t;
   this.unsynchronized=unsync;
  }

  return read;
 }
 
 /**
  * Descends moov, udta, meta, ilst in order, skipping sibling boxes; count is the file offset
  * because the replayed header bytes start at offset 0.
  */
 private void readMp4(FileStore sc, InputStream is, byte[] b) throws Exception {
  // b holds the header of the first box (ftyp)

  int i,j,k,v;
  int count=0, totalLen=(int)getStreamLength(sc);
  InputStream[] iss={
   new ByteArrayInputStream(b),
   is
  };
  ConcatInputStream cis=new ConcatInputStream(iss,false);
  
  final String[] boxTypes={"moov","udta","meta","ilst"};
  final int[] boxSizes={-1,-1,-1,-1}; // end offsets of the entered boxes
  int boxIndex=0;
  boolean lastbox=false;
  
  while (true) {
   b=readFully(cis, 8);
   count+=8;
   // box size
   if ((i=decodeSize(b,0,false))==1) return; // unsupported
   else if (i==0) i=totalLen-count; // end of stream
   if (i<8) throw new IOException("invalid box size");
   
   if (boxIndex!=boxTypes.length) {
    boolean match=true;
    for (k=0; k<4; k++) if (b[k+4]!=boxTypes[boxIndex].charAt(k)) {
     match=false;
     break;
    }
    if (!match) {
     // skip box
     skipFully(cis, k=i-8);
     count+=k;
    }
    else {
     // Records the end offset of the entered box, e.g. moov at offset 32 with size 4000 gives
     // 40-8+4000=4032.
     boxSizes[boxIndex]=count-8+i;
     // Once moov is entered, finishing any entered box ends the parse with parsed set, so only the
     // first ilst found is read.
     if (++boxIndex==1) lastbox=true;
     else if (boxIndex==3) {
      // skip version and flags of "meta"
      skipFully(cis, 4);
      count+=4;
     }
    }
   }
   else {
    // Inside ilst each item box holds a data box: 8-byte header, version byte, 3-byte type and 4
    // reserved bytes, then the payload, so items of 24 bytes or less carry no payload.
    j=count;
    // Latin-1 maps each byte to one char, so names beginning with byte 0xA9 (octal escape \251 in
    // the literals) compare correctly.
    String boxType=new String(b,4,4,"ISO-8859-1");
    if (i>24) {
     b=readFully(cis,8);
     count+=8;
     // child box size
     if ((v=decodeSize(b,0,false))<8) throw new IOException("invalid box size");
     readByte(cis); // version
     k=readUInt24(cis); // data type
     count+=4;
     skipFully(cis,4); // skip empty field
     count+=4;
     // v is the payload length; it must fit both inside the item, which ends at j-8+i, and inside
     // the file.
     v-=8+8; // data length
     if (v>j-8+i-count || (totalLen>=0 && v>totalLen-count)) throw new IOException("invalid box size");

     // load child box data
     if (k==1) {
      // utf-8 string
      b=readFully(cis,v);
      count+=v;
      String value=new String(b,"UTF-8");
      if (boxType.equals("\251alb")) album=value;
      else if (boxType.equals("\251ART")) artist=value;
      else if (boxType.equals("\251day")) releaseDate=parseTimestamp(value);
      else if (boxType.equals("\251nam")) title=value;
      else if (boxType.equals("\251gen")) {
       // Text genres are appended while numeric ones are prepended, so either order yields
       // "(n)text".
       if (genre==null) genre=value;
       else genre+=value;
      }
     }
     else if (k==0) {
      // type 0: binary data (gnre, disk, trkn)
      if (boxType.equals("gnre")) {
       if (v==2) {
        b=readFully(cis,2);
        count+=2;
        // Big-endian 16-bit value minus one, e.g. bytes 00 12 give 18-1=17 and "(17)".
        if ((v=((b[1]&0xff)|((b[0]&0xff)<<8))-1)>=0) {
         String value="("+v+")";
         if (genre!=null) genre=value+genre;
         else genre=value;
        }
       }
      }
      else if (boxType.equals("trkn")) {
       if (v==8) {
        b=readFully(cis,8);
        count+=8;
        // Bytes 2-3 hold the number and 4-5 the total, e.g. 00 00 00 03 00 0C 00 00 gives "3/12";
        // the total is kept only when not below the number.
        int trackNo=(b[3]&0xff)|((b[2]&0xff)<<8);
        int trackTotal=(b[5]&0xff)|((b[4]&0xff)<<8);
        if (trackNo>0) {
         track=""+trackNo;
         if (trackTotal>=trackNo) track+="/"+trackTotal;
        }
       }
      }
      else if (boxType.equals("disk")) {
       if (v>=6) {
        b=readFully(cis,6);
        count+=6;
        int discNo=(b[3]&0xff)|((b[2]&0xff)<<8);
        int discTotal=(b[5]&0xff)|((b[4]&0xff)<<8);
        if (discNo>0) {
         disc=""+discNo;
         if (discTotal>=discNo) disc+="/"+discTotal;
        }
       }
      }
     }
     else if (k==21) {
      // type 21: 8bit integer
      if (boxType.equals("rtng")) {
       if (v>=1) {
        b=readFully(cis,1);
        count++;
        rating=popmToStarRating(b[0]&0xff);
       }
      }
     }
     else if (k==13 || k==14) {
      // jpeg or png
      if (v>0) {
       // The picture is only located here, at the payload start; unsynchronized stays false for
       // this format.
       pictureOffset=count;
       pictureLength=v;
       pictureType=k;
      }
     }
    }

    // skip unused data
    k=j-8+i-count;
    skipFully(cis, k);
    count+=k;
   }
   
   // remove hierarchy level if necessary
   while (boxIndex>0 && boxSizes[boxIndex-1]!=-1 && count>=boxSizes[boxIndex-1]) {
    // done:
    if (lastbox) {
     parsed=true;
     return;
    }
    boxSizes[--boxIndex]=-1;
   }
  }
 }
 
 /**
  * Big-endian 32-bit value; syncsafe mode keeps 7 bits per byte, so bytes 00 00 01 7F give 255
  * instead of 383.
  */
 private static int decodeSize(byte[] b, int pos, boolean id3v2) {
  if (id3v2) return (b[pos+3]&0x7f)|((b[pos+2]&0x7f)<<7)|((b[pos+1]&0x7f)<<14)|((b[pos+0]&0x7f)<<21);
  else return (b[pos+3]&0xff)|((b[pos+2]&0xff)<<8)|((b[pos+1]&0xff)<<16)|((b[pos+0]&0xff)<<24);
 }
 
 private static int readUInt24(InputStream is) throws IOException {
  byte[] b=readFully(is, 3);
  return (b[2]&0xff)|((b[1]&0xff)<<8)|((b[0]&0xff)<<16); 
 }
 
 private static byte readByte(InputStream is) throws IOException {
  int b;
  // Throws instead of returning -1 so a truncated file surfaces as an exception.
  if ((b=is.read())==-1) throw new IOException("end of stream");
  return (byte)b;
 }
 
 private static int readUInt16(InputStream is) throws IOException {
  byte[] b=readFully(is, 2);
  // Little-endian, unlike decodeSize.
  return (b[0]&0xff)|((b[1]&0xff)<<8);
 }
 
 private static int readInt32(InputStream is) throws IOException {
  byte[] b=readFully(is, 4);
  return (b[0]&0xff)|((b[1]&0xff)<<8)|((b[2]&0xff)<<16)|((b[3]&0xff)<<24);
 }
 
 private static long readInt64(InputStream is) throws IOException {
  byte[] b=readFully(is, 8);
  return (b[0]&0xff)|((b[1]&0xff)<<8)|((b[2]&0xff)<<16)|((b[3]&0xff)<<24)|
         ((b[4]&0xff)<<32)|((b[5]&0xff)<<40)|((b[6]&0xff)<<48)|((b[7]&0xff)<<56);
 }
 
 /**
  * Consumes exactly len bytes even when the string is cut short, keeping the stream aligned; an
  * empty result gives null, otherwise little-endian decoding unless a byte-order mark says
  * otherwise.
  */
 private String readUtf16String(InputStream is, int len) throws Exception {
  // cut at the first 16 bit null character
  byte[] b=readFully(is, len);
  int j;
  for (j=0; j<len; j+=2) if (b[j]==0 && b[j+1]==0) {
   len=j;
   break;
  }
  if (len==0) return null;
  return decodeUtf16(b,0,len,false);
 }
 
 private static boolean equalsGuid(byte[] g1, byte[] g2) {
  for (int i=0; i<16; i++) if (g1[i]!=g2[i]) return false;
  return true;
 }
 
 /**
  * Loops because read may deliver fewer bytes than asked; early end throws.
  */
 private static byte[] readFully(InputStream is, int size) throws IOException {
  int c;
  byte[] b=new byte[size];
  int o=0;
  while (size>0) {
   if ((c=is.read(b,o,size))==-1) throw new IOException("EOF");
   size-=c;
   o+=c;
  }
  return b;
 }
 
 /**
  * skip may move less than asked, so it loops; a zero or negative result is treated as end of
  * stream and a negative size is rejected.
  */
 private static void skipFully(InputStream is, int size) throws IOException {
  if (size==0) return;
  if (size<0) throw new IOException("negative skip");
  long c;
  while (size>0) {
   if ((c=is.skip(size))<=0) throw new IOException("skip EOS");
   size-=c;
  }
 }
 
 /**
  * Stops at the first zero in the field; an empty field gives null, while a field of spaces trims
  * to "".
  */
 private static String readLatin1String(byte b[], int off, int size) {
  int i=0;
  while (i<size && b[off+i]!=0) i++;
  if (i==0) return null; // empty
  try {
   return new String(b,off,i,"ISO-8859-1").trim();
  }
  catch (Exception e) {
   AppBase.logError(7007, e);
  }
  return null;
 }
 
 /**
  * Reads fixed positions of yyyy-MM-ddTHH:mm:ss without checking separators, e.g. "2004-07-15"
  * gives midnight GMT on 15 July 2004; "2004-0" yields only the year, and non-digits throw
  * NumberFormatException.
  */
 private static long parseTimestamp(String sr) throws Exception {
  int i;
  if (sr==null) return -1;
  sr=sr.trim();
  if (sr.length()==0) return -1;
  int year,month=1,day=1,hour=0,minute=0,second=0;
  String s;
  if ((i=(s=sr.trim()).length())<4) throw new Exception("invalid time stamp: "+s);
  year=Integer.parseInt(s.substring(0, 4));
  if (i>=7) {
   month=Integer.parseInt(s.substring(5, 7));
   if (i>=10) {
    day=Integer.parseInt(s.substring(8, 10));
    if (i>=13) {
     hour=Integer.parseInt(s.substring(11, 13));
     if (i>=16) {
      minute=Integer.parseInt(s.substring(14, 16));
      if (i>=19) second=Integer.parseInt(s.substring(17, 19));
     }
    }
   }
  }
  Calendar c;
  (c=Calendar.getInstance(TimeZone.getTimeZone("GMT"))).set(Calendar.YEAR,year);
  // Calendar months are zero-based.
  c.set(Calendar.MONTH,month-1);
  c.set(Calendar.DATE,day);
  c.set(Calendar.HOUR_OF_DAY,hour);
  c.set(Calendar.MINUTE,minute);
  c.set(Calendar.SECOND,second);
  c.set(Calendar.MILLISECOND,0);
  return c.getTime().getTime();
 }

 /**
  * Reads byte by byte up to the terminator; byteCount[0] receives all raw bytes consumed,
  * including the terminator and dropped zeros, so callers can advance their offsets.
  */
 private String readTerminatedString(final InputStream is, final byte enc, final boolean deUnsync, final int[] byteCount) throws IOException {
  int next=-1,x;
  byte b;
  ByteArrayOutputStream baos=new ByteArrayOutputStream();
  byteCount[0]=0;
  while (true) {
   if (next!=-1) {
    b=(byte)next;
    next=-1;
   }
   else {
    b=readByte(is);
    byteCount[0]++;
   }
   // After 0xff an inserted zero byte is dropped; any other byte is held in next and handled on
   // the following pass.
   if (deUnsync && (b&0xff)==0xff) {
    // drop the 0 byte inserted by 'unsynchronization'
    x=readByte(is);
    byteCount[0]++;
    if (x!=0) next=x&0xff;
   }
   if (b==0) {
    if (enc==1 || enc==2 || enc==100) {
     // check unicode terminator
     if ((baos.size()&1)==0) {
      if (next==-1) {
       x=readByte(is);
       byteCount[0]++;
       if (x!=0) {
        next=x&0xff;
       }
       else break; // terminator
      }
      else if (next==0) break; // terminator
     }
    }
    else break;
   }
   baos.write(b&0xff);
  }
  byte[] bs=baos.toByteArray();
  String charset;
  charset=null;
  // Encoding 0 is Latin-1, 1 and 2 are UTF-16 big-endian unless a byte-order mark overrides, 3 is
  // UTF-8 and 100 is UTF-16LE; other values throw after the string was consumed.
  switch (enc) {
   case 0:
    charset="ISO-8859-1";
    break;
   case 1:
   case 2:
    return decodeUtf16(bs,0,bs.length,true); // UTF-16
   case 3:
    charset="UTF-8";
    break;
   case 100:
    return decodeUtf16(bs,0,bs.length,false); // UTF-16 little endian
   default:
    break;
  }
  if (charset!=null) return new String(bs,charset); 
  else throw new IOException("unknown encoding");
 }
 
 private String readTextFrame(InputStream is, byte enc, int size, boolean deUnsync) throws IOException {
  // Reads exactly size bytes and compacts unsynchronization in place, e.g. ff 00 41 becomes ff 41
  // and size drops from 3 to 2.
  byte[] b=readFully(is, size);
  if (deUnsync) {
   // decode 'unsynchronization'
   int j=0;
   for (int i=0; i<size; i++) {
    b[j]=b[i];
    if ((b[i]&0xff)==0xff && (i+1)<size && b[i+1]==0) i++; 
    j++;
   }
   size=j;
  }
  int i;
  String charset;
  charset=null;
  switch (enc) {
   // Latin-1 falls through into the UTF-8 branch with its charset already set; the text is cut at
   // the first zero, trimmed, and returned as null when empty.
   case 0: charset="ISO-8859-1";
   case 3: if (charset==null) charset="UTF-8"; // UTF-8
    for (i=0; i<size; i++) if (b[i]==0) {
     size=i;
     break;
    }
    try {
     if ((charset=new String(b, 0, size, charset).trim()).length()!=0) return charset;
     else return null; // empty value    
    }
    catch (Exception e) {
     throw new IOException("invalid encoding");
    }
   case 1: // UTF-16
   case 2: // UTF-16 be
   case 100: // UTF-16 le
    // Cuts at the first zero pair on an even position; 1 and 2 decode big-endian and 100
    // little-endian.
    for (i=0; i+1<size; i+=2) if (b[i]==0 && b[i+1]==0) {
     size=i;
     break;
    }
    return decodeUtf16(b, 0, size, enc!=100); 
  }
  throw new IOException("unknown encoding");   
 }
 
 private static String decodeUtf16(byte[] data, int offset, int size, boolean bigEndian) {
  // A leading byte-order mark overrides bigEndian and is left out of the result.
  if (data.length>=2) {
   // byte order mark overrides the given endianness
   if ((data[offset]&0xff)==0xff && (data[offset+1]&0xff)==0xfe) { bigEndian=false; offset+=2; size-=2; } // le
   else if ((data[offset]&0xff)==0xfe && (data[offset+1]&0xff)==0xff) { bigEndian=true; offset+=2; size-=2; } // be
  }
  char str[]=new char[size/2];
  int j=0,x;
  for (int i=offset; i<offset+size; i+=2) {
   if (bigEndian) {
    // Combines each pair into one char, e.g. 00 41 big-endian gives 'A'.
    x=(data[i+1]&0xff)+((data[i]&0xff)<<8);
   }
   else {
    x=(data[i]&0xff)+((data[i+1]&0xff)<<8);
   }
   str[j++]=(char)x;
  }
  return new String(str);
 }
 
 /**
  * Synchronized on the class, so only one load runs at a time; offset, len and unSync take the
  * values recorded in pictureOffset, pictureLength and unsynchronized. Failures, including errors
  * such as running out of memory, are logged, a collection is requested and null is returned.
  */
 public static synchronized Artwork loadCached(String path, int offset, int len, boolean unSync) {
  FileStore sc;
  Artwork artwork;
  if ((artwork=Artwork.getCached(path))!=null) return artwork; // has been decoded already
  
  byte[] b;
  InputStream is=null;
  
  try {
   // load picture data
   skipFully((is=(sc=AppBase.getInstance().openStorage(path)).openInput()),offset);
   b=readFully(is,len);
   int i,j;
   j=b.length;
   if (unSync) {
    // wipe 'unsynchronization'
    j=0;
    for (i=0; i<b.length; i++) {
     b[j]=b[i];
     if ((b[i]&0xff)==0xff && (i+1)<b.length && b[i+1]==0) i++; 
     j++;
    }
   }
   artwork=new Artwork(path,b,0,j);
  }
  catch (Throwable t) {
   AppBase.logError(7008,t+" "+path);
   System.gc();
  }
  
  if (is!=null) try {
   is.close();
  }
  catch (IOException e) {
   AppBase.logError(7009,e);
  }
  
  return artwork;
 }
}
