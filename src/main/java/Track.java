/*
 * Holds one media entry's path, type, tags, license state and embedded cover position. An entry is
 * built from a file path, from parsed TrackMetadata, from explicit values or from a serialized
 * stream. Paths ending in .sdc are read through TrackMetadata from storage. Other extensions are
 * mapped to a MIME type by the codec registry, with artist and title taken from the file name and
 * then replaced by embedded tags when tag reading is on. writeTo and readFields share one field
 * order, and genre strings are parsed lazily into Genre objects named from a localized table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Track
{
  /**
   * When set, the path constructor rejects .wav files.
   */
  private static boolean wavBlocked = false;
  /**
   * Controls whether parseFileNameTags also reads embedded tags.
   */
  private static boolean readTags = true;
  public String path;
  public String mimeType;
  public String title;
  public String artist;
  public String album;
  /**
   * Text such as "1/2"; getDiscNumber and getDiscTotal parse it.
   */
  public String albumNumber;
  /**
   * -1 means no date is known.
   */
  public long releaseDate;
  private String genreCodes;
  /**
   * Text such as "3/12"; getTrackNumber and getTrackTotal parse it.
   */
  public String trackNumber;
  /**
   * Position and length of the embedded cover data; an offset of -1 means there is none.
   */
  private int sourceOffset;
  private int sourceLength;
  /**
   * The genres string that genreTable was built from, compared by reference to detect a change.
   */
  private static String genresText;
  private static String[] genreTable;
  /**
   * Once filled by getGenres or setGenre, this array is returned as it is without parsing again.
   */
  private Genre[] genreEntries;
  // low byte holds the license type, higher bits are state flags
  private int flags;
  /**
   * Set from the metadata's duration in seconds, and to zero for entries named from file names.
   */
  public int counter;
  public int playLimit;
  /**
   * -2 means not yet queried, and -1 means the size is unknown or its lookup failed.
   */
  private int fileSize;
  public long serverDate;
  public int rating;

  /**
   * Chooses the loader by the lowercased extension; a dot at index 0 is ignored, so a name like
   * ".sdc" has no extension. Throws when the extension maps to no MIME type.
   */
  public Track(String path) throws Exception {
    this.title = "";
    this.artist = "";
    this.releaseDate = -1L;
    this.sourceOffset = -1;
    this.counter = 0;
    this.playLimit = -1;
    this.fileSize = -2;
    this.serverDate = 0L;
    this.rating = 0;
    this.path = path;
    boolean found = false;
    String extension = "";
    int dotPos;
    if ((dotPos = path.lastIndexOf('.')) > 0) {
      extension = path.substring(dotPos, path.length()).toLowerCase();
    }
    if (extension.equals(".sdc"))
    {
      loadFromSdc();
      found = true;
    }
    else {
      if (wavBlocked && (extension.equals(".wav"))) {
        throw new Exception(new StringBuffer().append("no wav ").append(path).toString());
      }

      this.mimeType = CodecRegistry.getInstance().getMimeType(extension);

      if (this.mimeType != null) {
        parseFileNameTags();
        found = true;
      }
    }

    if (!found) {
      throw new Exception("unsupported format");
    }
    // Bit 262144 marks the entry as available; isAvailable reads it.
    setFlag(262144, true);
  }

  /**
   * The size comes from the metadata's total length rather than from storage, so no file is opened
   * for it.
   */
  public Track(String path, TrackMetadata data) throws Exception {
    this.title = "";
    this.artist = "";
    this.releaseDate = -1L;
    this.sourceOffset = -1;
    this.counter = 0;
    this.playLimit = -1;
    this.fileSize = -2;
    this.serverDate = 0L;
    this.rating = 0;

    this.path = path;
    this.fileSize = data.getTotalLength();
    applyMetadata(data, false);
    setFlag(262144, true);
  }

  /**
   * Builds an entry without file access and with no flags set.
   */
  public Track(String path, String mimeType, String title, String artist) {
    this.title = "";
    this.artist = "";
    this.releaseDate = -1L;
    this.sourceOffset = -1;
    this.counter = 0;
    this.playLimit = -1;
    this.fileSize = -2;
    this.serverDate = 0L;
    this.rating = 0;
    this.path = path;
    this.mimeType = mimeType;
    this.title = title;
    this.artist = artist;
  }

  /**
   * Restores an entry written by writeTo.
   */
  public Track(DataInputStream in) throws IOException
  {
    this.title = "";
    this.artist = "";
    this.releaseDate = -1L;
    this.sourceOffset = -1;
    this.counter = 0;
    this.playLimit = -1;
    this.fileSize = -2;
    this.serverDate = 0L;
    this.rating = 0;
    readFields(in);
  }

  private void setFlag(int bit, boolean on) {
    if (on)
    {
      this.flags |= bit;
    } else {
      // bit ^ 0xFFFFFFFF equals ~bit, so exactly the given bits are cleared.
      this.flags &= (bit ^ 0xFFFFFFFF);
    }
  }

  private boolean hasFlag(int bit)
  {
    // True only when every bit of the mask is set, which matters for the multi-bit masks 3 and 5
    // used below.
    if ((this.flags & bit) == bit) {
      return true;
    }

    return false;
  }

  private void readFields(DataInputStream in) throws IOException {
    this.path = in.readUTF();
    this.fileSize = in.readInt();
    this.mimeType = in.readUTF();
    this.title = in.readUTF();
    this.artist = in.readUTF();
    this.album = in.readUTF();
    this.albumNumber = in.readUTF();
    this.releaseDate = in.readLong();
    this.genreCodes = in.readUTF();
    this.trackNumber = in.readUTF();
    this.sourceOffset = in.readInt();
    this.sourceLength = in.readInt();
    // bits 16-23 are runtime state and are not restored
    this.flags = (in.readInt() & 0xFF00FFFF);

    this.counter = in.readInt();
    this.playLimit = in.readInt();
    this.serverDate = in.readLong();
  }

  public final void markCoverChecked()
  {
    setFlag(131072, true);
  }

  public final boolean isUnplayable()
  {
    return hasFlag(131072);
  }

  public final boolean hasLicenseType() {
    if ((this.flags & 0xFF) != 0) {
      return true;
    }

    return false;
  }

  public final boolean isSubscriptionPlayback()
  {
    // Tests the low-byte license type as a mask, not by equality: type 3 (bits 0 and 1) matches,
    // type 4 does not.
    return hasFlag(3);
  }

  public final boolean isCounterLimited()
  {
    // Type 4 has bit 2 and matches, while types 1 to 3 do not.
    return hasFlag(4);
  }

  public final boolean hasExtendedLicense() {
    // Mask 5 needs both bit 0 and bit 2; e.g. type 4 lacks bit 0 and type 1 lacks bit 2.
    return hasFlag(5);
  }

  public final boolean isVideo() {
    if ((this.mimeType != null) && (this.mimeType.startsWith("video")))
    {
      return true;
    }return false;
  }

  /**
   * Strips the extension and the folder, checking backslash first and forward slash only when
   * there is none. E.g. "C:\music\Band - Song.mp3" gives artist "Band" and title "Song".
   */
  private void parseFileNameTags()
  {
    // Bit 512 is what isMetadataLoaded reports.
    setFlag(512, true);
    String name = this.path;

    int dotIdx = name.lastIndexOf('.');
    if (dotIdx != -1) {
      name = name.substring(0, dotIdx);
    }
    int sepIdx;
    if ((sepIdx = name.lastIndexOf('\\')) == -1) {
      sepIdx = name.lastIndexOf('/');
    }
    if (sepIdx != -1) {
      name = name.substring(sepIdx + 1, name.length());
    }

    int dashIdx;
    // Splits at the first dash, so "A - B - C" gives artist "A" and title "B - C".
    if ((dashIdx = name.indexOf('-')) != -1)
    {
      this.artist = name.substring(0, dashIdx).trim();
      this.title = name.substring(dashIdx + 1, name.length()).trim();
    }
    else
    {
      this.title = name.trim();
      this.artist = "";
    }

    this.counter = 0;

    MediaTagReader tags;
    // Tag artist and title replace the file-name values only when they are non-null; the other tag
    // fields are copied even when null.
    if ((readTags) && ((tags = new MediaTagReader(this.path)).parsed))
    {
      String tagArtist = tags.artist;
      if (tagArtist != null) {
        this.artist = tagArtist;
      }
      String tagTitle;
      if ((tagTitle = tags.title) != null) {
        this.title = tagTitle;
      }
      this.album = tags.album;
      this.albumNumber = tags.disc;
      this.releaseDate = tags.releaseDate;
      this.genreCodes = tags.genre;
      this.trackNumber = tags.track;
      this.sourceOffset = tags.pictureOffset;
      this.sourceLength = tags.pictureLength;

      // Bit 256 records tag unsynchronization and is passed to the cover loader in createTrack.
      setFlag(256, tags.unsynchronized);
    }
  }

  public final void setArtistFirst(boolean artistFirst) {
    setFlag(65536, artistFirst);
  }

  public final String getDisplayName() {
    return formatDisplayName(hasFlag(65536));
  }

  public final String formatDisplayName(boolean artistFirst) {
    String result = null;

    // An empty title gives the artist alone and an empty artist gives the title alone; otherwise
    // both are joined with " - " in the chosen order.
    if (this.title.length() == 0)
    {
      result = this.artist;
    }
    else if (this.artist.length() == 0)
    {
      result = this.title;
    }
    else if (artistFirst)
    {
      result = new StringBuffer().append(this.artist).append(" - ").append(this.title).toString();
    }
    else
    {
      result = new StringBuffer().append(this.title).append(" - ").append(this.artist).toString();
    }
    return result;
  }

  private void loadFromSdc() throws Exception
  {
    TrackMetadata metadata = readSdcMetadata();
    applyMetadata(metadata, true);
  }

  /**
   * TrackMetadata parses the header and may return a wrapping stream; that returned stream is the
   * one closed.
   */
  private TrackMetadata readSdcMetadata() throws Exception {
    InputStream in = null;
    try {
      in = AppBase.getInstance().openStorage(this.path).openInput();
      TrackMetadata metadata = new TrackMetadata();
      in = metadata.parseHeader(in, WrappedInputStream.isSkipEnabled());
      return metadata;
    }
    finally
    {
      if (in != null)
        in.close();
    }
  }

  /**
   * Opens and parses the file header again on every call.
   */
  public final String getLicenseUrl()
    throws Exception
  {
    TrackMetadata metadata = readSdcMetadata();
    return (String)metadata.properties.get("shop.getLicense.url");
  }

  private void applyMetadata(TrackMetadata metadata, boolean fetchFileSize) throws Exception
  {
    this.artist = metadata.getArtist();
    this.title = metadata.getTitle();
    this.mimeType = metadata.getMime();
    this.counter = metadata.getDurationSeconds();
    this.playLimit = metadata.getPlainLength();

    if (fetchFileSize)
    {
      this.fileSize = ((int)AppBase.getInstance().openStorage(this.path).getSize());
    }

    // Sizes under 4000 bytes are rejected unless the size is unknown: 3999 throws, while -1
    // passes.
    if ((this.fileSize < 4000) && (this.fileSize != -1)) {
      throw new Exception(new StringBuffer().append(this.path).append(" ").append(this.fileSize).toString());
    }
    String licenseType;
    // A missing or unrecognized license.type leaves type 1.
    int type = 1;
    if ((licenseType = (String)metadata.properties.get("license.type")) != null)
    {
      if (licenseType.equals("unlimitedPlayback"))
      {
        type = 2;
      }
      else if (licenseType.equals("subscriptionPlayback"))
      {
        type = 3;
      }
      else if ((licenseType.equals("counterLimitedPlayback")) || (licenseType.equals("timeLimitedPlayback")))
      {
        type = 4;
      }

    }

    // Replaces only the low byte and keeps the state bits, e.g. flags 0x40000 with type 3 gives
    // 0x40003.
    this.flags = (this.flags & 0xFFFFFF00 | type);

    Hashtable props = metadata.properties;
    this.album = ((String)props.get("track.album.name"));
    this.albumNumber = ((String)props.get("track.album.number"));
    this.genreCodes = ((String)props.get("track.genre"));
    this.trackNumber = ((String)props.get("track.number"));
    String releaseDate;
    if ((releaseDate = (String)props.get("track.date")) != null) {
      this.releaseDate = Long.parseLong(releaseDate);
    }

    this.sourceOffset = metadata.getDataOffset();
    this.sourceLength = metadata.getCoverLength();
    // A zero cover length means no cover, so the offset is reset to -1 and hasDuration is false.
    if (this.sourceLength == 0) {
      this.sourceOffset = -1;
    }
    setFlag(256, false);
    // Bit 512 is set only when the declared total length matches the real size, or when the size
    // is unknown.
    if (this.fileSize != -1)
    {
      setFlag(512, metadata.getTotalLength() == this.fileSize);
    } else {
      setFlag(512, true);
    }
    String serverDate;
    if ((serverDate = (String)props.get("server.date")) != null)
      this.serverDate = Long.parseLong(serverDate);
  }

  public final int getFileSize()
  {
    // Storage is queried only on the first call; a failure stores -1, so later calls do not retry.
    if (this.fileSize == -2)
      try {
        this.fileSize = ((int)AppBase.getInstance().openStorage(this.path).getSize());
        setFlag(262144, true);
      }
      catch (Exception e) {
        this.fileSize = -1;
        AppBase.logError(870, e);
      }
    return this.fileSize;
  }

  public final boolean isMetadataLoaded()
  {
    return hasFlag(512);
  }

  private static void writeString(DataOutputStream out, String value) throws IOException
  {
    // A null value is written as "", so it reads back as an empty string and not as null.
    if (value == null) {
      value = "";
    }
    out.writeUTF(value);
  }

  /**
   * Field order must match readFields exactly, because the stream carries no field names.
   */
  public final void writeTo(DataOutputStream out) throws IOException {
    writeString(out, this.path);
    out.writeInt(this.fileSize);
    writeString(out, this.mimeType);
    writeString(out, this.title);
    writeString(out, this.artist);
    writeString(out, this.album);
    writeString(out, this.albumNumber);
    out.writeLong(this.releaseDate);
    writeString(out, this.genreCodes);
    writeString(out, this.trackNumber);
    out.writeInt(this.sourceOffset);
    out.writeInt(this.sourceLength);
    out.writeInt(this.flags);
    out.writeInt(this.counter);
    out.writeInt(this.playLimit);
    out.writeLong(this.serverDate);
  }

  public final void setFileSizeKnown(boolean known)
  {
    setFlag(262144, known);
  }

  public final boolean isAvailable()
  {
    return hasFlag(262144);
  }

  /**
   * Loads a fresh Track from the same path and copies its fields into this object by serializing
   * and reading them back, so this object keeps its identity. Flag bits 16 to 23 are dropped by
   * readFields, and any cached genreEntries stays in place.
   */
  public final void roundTrip() throws Exception
  {
    Track t = new Track(this.path);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    t.writeTo(dos);
    byte[] data = bos.toByteArray();
    dos.close();

    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    readFields(dis);
    dis.close();
  }

  public final boolean hasDuration()
  {
    // True only when a cover position with a positive length has been recorded.
    if ((this.sourceOffset != -1) && (this.sourceLength > 0)) {
      return true;
    }
    return false;
  }

  /**
   * Returns null when no cover position is recorded.
   */
  public final Artwork createTrack()
  {
    if (hasDuration())
    {
      return MediaTagReader.loadCached(this.path, this.sourceOffset, this.sourceLength, hasFlag(256));
    }

    return null;
  }

  public final String getReleaseDateString()
  {
    return StreamUtil.formatDate(this.releaseDate, "GMT", true, false);
  }

  private static String lookupGenre(int code)
  {
    String result = null;
    switch (code) {
    // Codes -2 and -1 map to the localized cover and remix words, or to null when those strings
    // are absent.
    case -2:
      if (AppBase.hasString("genre.cover")) {
        return AppBase.getString("genre.cover");
      }
      return null;
    case -1:
      if (AppBase.hasString("genre.remix")) {
        return AppBase.getString("genre.remix");
      }
      return null;
    }

    // Uses reference comparison, so the table is rebuilt whenever getString returns a different
    // String object, even one with the same text.
    if ((genreTable != null) && 
      (AppBase.hasString("genres")) && (AppBase.getString("genres") != genresText))
    {
      genresText = null;
      genreTable = null;
    }

    if ((genreTable == null) && (AppBase.hasString("genres")))
    {
      genresText = AppBase.getString("genres");
      // E.g. "Blues;Rock" gives code 0 "Blues" and code 1 "Rock".
      Tokenizer tok = new Tokenizer(genresText, ';');
      Vector names = new Vector();
      try
      {
        while (tok.hasMore())
        {
          Object obj = tok.nextToken();
          names.addElement(obj);
        }
      }
      catch (Exception e)
      {
        // Tokens read before a failure are still kept in the table.
        AppBase.logError(66236326, e);
      }
      genreTable = new String[names.size()];
      names.copyInto(genreTable);
    }
    // Codes outside the table, or with no table at all, give null.
    if ((genreTable != null) && (code >= 0) && (code < genreTable.length))
    {
      result = genreTable[code];
    }

    return result;
  }

  public final void setGenre(Genre entry)
  {
    this.genreEntries = new Genre[1];
    this.genreEntries[0] = entry;
  }

  /**
   * Parses codes such as "(17)Metal" into one Genre with code 17 and text "Metal", and "Pop(RX)"
   * into a text genre "Pop" followed by the remix code. The result is cached in genreEntries.
   */
  public final Genre[] getGenres()
  {
    if (this.genreEntries != null) {
      return this.genreEntries;
    }

    if ((this.genreCodes == null) || (this.genreCodes.length() == 0)) {
      return null;
    }

    int pos = 0;

    Vector genres = new Vector();

    StringBuffer tokenBuf = new StringBuffer();
    Genre current = null;

    int openIdx = 0;
    int closeIdx = 0;
    int len = this.genreCodes.length();
    while (pos < len)
    {
      if ((openIdx = this.genreCodes.indexOf('(', pos)) == -1) {
        tokenBuf.append(this.genreCodes.substring(pos));
        break;
      }
      // "((" is an escaped literal parenthesis
      if ((openIdx + 1 < len) && (this.genreCodes.charAt(openIdx + 1) == '('))
      {
        // Keeps one "(" of the pair as literal text and resumes after both.
        tokenBuf.append(this.genreCodes.substring(pos, openIdx + 1));
        pos = openIdx + 2;
      }
      else {
        tokenBuf.append(this.genreCodes.substring(pos, openIdx));
        String text = tokenBuf.toString().trim();
        tokenBuf.setLength(0);

        // Text before the first code becomes its own entry, and text after a code becomes that
        // code's fallback name.
        if (text.length() > 0) {
          if (current != null) {
            current.text = text;
          } else {
            genres.addElement(new Genre(text));
          }
        }
        // Parsing stops at a missing ")" or a bad number, but entries found up to that point are
        // kept.
        if ((closeIdx = this.genreCodes.indexOf(')', openIdx + 1)) == -1) {
          AppBase.logInfo("invalid genre number, missing ')'");
          break;
        }

        String tagVal = this.genreCodes.substring(openIdx + 1, closeIdx).trim();
        int code;
        if (tagVal.equals("RX"))
        {
          code = -1;
        } else if (tagVal.equals("CR"))
        {
          code = -2;
        }
        else
        {
          try {
            code = Integer.parseInt(tagVal);
          }
          catch (Exception ign) {
            AppBase.logInfo(new StringBuffer().append("invalid genre number: ").append(tagVal).toString());
            break;
          }
        }
        Genre entry = new Genre(code);

        genres.addElement(entry);
        pos = closeIdx + 1;
        current = entry;
      }
    }
    // The trailing text is not trimmed, unlike the text found between codes.
    String trailing = tokenBuf.toString();
    if (trailing.length() > 0) {
      if (current != null) {
        current.text = trailing;
      } else {
        genres.addElement(new Genre(trailing));
      }
    }
    this.genreEntries = new Genre[genres.size()];
    genres.copyInto(this.genreEntries);

    return this.genreEntries;
  }

  /**
   * "3/12" gives 3 and "7" gives 7; null, empty or non-numeric text gives -1.
   */
  private static int parseNumerator(String text)
  {
    if ((text == null) || (text.length() == 0)) {
      return -1;
    }
    String numberStr = text;
    int slash;
    if ((slash = text.indexOf('/')) != -1)
    {
      numberStr = numberStr.substring(0, slash);
    }
    try
    {
      return Integer.parseInt(numberStr);
    }
    catch (Exception e)
    {
      AppBase.logError(63624638, e);
    }
    return -1;
  }

  /**
   * "3/12" gives 12; text without a slash gives -1.
   */
  private static int parseDenominator(String text)
  {
    if ((text == null) || (text.length() == 0)) {
      return -1;
    }
    int slash;
    if ((slash = text.indexOf('/')) == -1) {
      return -1;
    }
    try
    {
      return Integer.parseInt(text.substring(slash + 1));
    }
    catch (Exception e)
    {
      AppBase.logError(5853722, e);
    }
    return -1;
  }

  public final int getTrackNumber()
  {
    return parseNumerator(this.trackNumber);
  }

  public final int getTrackTotal() {
    return parseDenominator(this.trackNumber);
  }

  public final int getDiscNumber() {
    return parseNumerator(this.albumNumber);
  }

  public final int getDiscTotal() {
    return parseDenominator(this.albumNumber);
  }

  public static String lookupGenreName(int code) {
    return lookupGenre(code);
  }

  /**
   * Equality and hash use the resolved display name, ignoring case, so a coded genre and a text
   * genre with the same name are equal.
   */
  public static class Genre
  {
    private int code;
    public String text;

    public Genre(int c)
    {
      this.code = -1;

      this.code = c;
    }

    public Genre(String text)
    {
      // Integer.MIN_VALUE marks a text-only genre, so resolveName skips the table lookup.
      this.code = Integer.MIN_VALUE;

      this.text = text;
    }

    /**
     * Resolves in order: the table name, then this genre's own text, then the localized unknown
     * word, then "Unknown".
     */
    private String resolveName() {
      String name = this.code == Integer.MIN_VALUE ? null : Track.lookupGenreName(this.code);
      if (name == null) {
        name = this.text;
      }
      if ((name == null) && (AppBase.hasString("genre.unknown"))) {
        name = AppBase.getString("genre.unknown");
      }
      if (name == null) {
        name = "Unknown";
      }
      return name;
    }

    public final int hashCode() {
      return resolveName().toLowerCase().hashCode();
    }

    public final boolean equals(Object obj) {
      if ((obj instanceof Genre)) {
        String otherName = ((Genre)obj).resolveName().toLowerCase();
        return resolveName().toLowerCase().equals(otherName);
      }
      return false;
    }

    public final String toString() {
      return resolveName();
    }
  }
}
