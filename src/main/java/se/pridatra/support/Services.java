/*
 * Static registry of the platform services; install sets all ten fields in one call. Other classes
 * read the fields directly, e.g. Services.logger, so install has to run before them.
 * DataReader.close checks logger for null, while Favourites and Message2 call it without a check.
 */
package se.pridatra.support;

public final class Services {
   public static Playback player;
   public static Repository imageFactory;
   public static Logger2 logger;
   public static MathUtil mathUtil;
   public static NetworkClient network;
   public static FileStore fileStore;
   public static StringTable stringTable;
   public static FrameSink frameSink;
   public static RouteFinder routeFinder;
   public static RecordStore clock;

   public static void install(Playback playback, Repository imageFactory, Logger2 logger,
         MathUtil mathUtil, NetworkClient network, FileStore fileStore,
         StringTable stringTable, FrameSink frameSink, RouteFinder routeFinder, RecordStore clock) {
      Services.player = playback;
      Services.imageFactory = imageFactory;
      Services.logger = logger;
      Services.mathUtil = mathUtil;
      Services.network = network;
      Services.fileStore = fileStore;
      Services.stringTable = stringTable;
      Services.frameSink = frameSink;
      Services.routeFinder = routeFinder;
      Services.clock = clock;
   }
}
