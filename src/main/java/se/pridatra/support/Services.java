package se.pridatra.support;

/**
 * Static registry of the platform services used across the app. Every field stays null until
 * install runs, so callers such as DataReader.close check for null first.
 */
public final class Services {
   public static Playback player;
   public static Repository ByteCodec;
   public static Logger2 logger;
   public static MathUtil mathUtil;
   public static NetworkClient ReaderFactory;
   public static FileStore fileStore;
   public static StringTable stringTable;
   public static FrameSink frameSink;
   public static RouteFinder routeFinder;
   public static RecordStore Times;

   /**
    * Replaces all ten services at once. Passing null for any argument clears that service.
    */
   public static void install(Playback playback, Repository repository2, Logger2 logger2,
         MathUtil mathUtil2, NetworkClient networkClient2, FileStore fileStore2,
         StringTable stringTable2, FrameSink frameSink2, RouteFinder routeFinder2, RecordStore recordStore2) {
      Services.player = playback;
      Services.ByteCodec = repository2;
      Services.logger = logger2;
      Services.mathUtil = mathUtil2;
      Services.ReaderFactory = networkClient2;
      Services.fileStore = fileStore2;
      Services.stringTable = stringTable2;
      Services.frameSink = frameSink2;
      Services.routeFinder = routeFinder2;
      Services.Times = recordStore2;
   }
}
