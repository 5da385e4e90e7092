/*
 * Bundles process-wide static services: a seeded random source, milliseconds since init with a
 * clamped per-frame time step, and playback of up to 32 preloaded audio clips through one shared
 * media Player. It also loads sections from packed "/<id>.v" resource files, builds images and
 * frame data from them, keeps a single record in a RecordStore, and folds device key codes into
 * packed game key values. init must run before the audio methods, because it allocates the clip
 * tables and the instance that receives player events. Resource reads go through readResource,
 * then openSection, then readBytes or a FrameData parse, and ensureReadBuffer must size the shared
 * read buffer before the first file is read. Raw file bytes, images and frame data are kept in
 * static caches.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Rng implements PlayerListener {

    /**
     * Created by init and registered as listener on each new Player, so play needs init to have
     * run first.
     */
    private static Rng instance;

    private static long startMillis;     // time of init()
    private static Random random = new Random(System.currentTimeMillis());

    private static final String[] mimeTypes = {
        "audio/midi", "audio/x-wav", "audio/mpeg", "audio/vnd.qcelp",
        "audio/amr", "", ""
    };

    private static boolean enabled;   // audio enable flag

    private static byte[][] clips;  // pre-loaded clip data
    private static int[] clipTypes;  // type index into mimeTypes
    private static Player player;

    /**
     * playState and currentClip together describe the one shared player. isPlaying needs both to
     * match.
     */
    private static int playState;    // 0 = stopped, 1 = playing
    private static int currentClip;  // index of active clip, -1 = none
    /**
     * Extra repeats still expected, -1 when looping forever. playerUpdate counts it down at each
     * end of media.
     */
    private static int loopsLeft;

    private static Hashtable imageCache = new Hashtable();  // resource id -> Image
    private static Hashtable frameCache = new Hashtable();  // resource id -> FrameData

    private static byte[] scratch = new byte[33];
    private static byte[] scratchBig = new byte[780];
    private static byte[] readBuffer;
    private static Hashtable resourceCache = new Hashtable();
    private static int lastSize;

    private static byte[] copyBuffer = new byte[1024];

    private static int elapsed;

    private static int delta;
    private static int lastTick;

    private static int[] keyLookup = new int[128];

    public Rng() {
    }

    public static void init() {
        instance = new Rng();
        startMillis = System.currentTimeMillis();
        clips = new byte[32][];
        clipTypes = new int[32];
        playState = 0;
        currentClip = -1;
        loopsLeft = 0;
        keyLookup = new int[128];
        int i = 0;
        while(i < 128) {
            keyLookup[i] = -1;
            i++;
        }
    }

    public static final void closeQuietly(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        }
        catch (Exception e) { }
    }

    public static final void closeQuietly(OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        }
        catch (Exception e) { }
    }

    /**
     * Swaps the two bytes, for example 0x1234 becomes 0x3412. The mask after the arithmetic shift
     * discards the sign bits of negative values.
     */
    public static final short swapBytes(short value) {
        return (short)(((value & 0xFF) << 8) | ((value >> 8) & 0xFF));
    }

  //从初始化到现在多少毫秒
  public static int elapsedMillis() {
        return (int)(System.currentTimeMillis() - startMillis);
    }

    public static int randomInt(int range) {
        if (range <= 0) {
            return 0;
        }
        int value = random.nextInt();
        // Negative draws are negated before taking the remainder, for example -17 with range 5
        // gives 2.
        if (value < 0) {
            return -value % range;
        }
        return value % range;
    }

    public static void seedRandom(int seed) {
        random.setSeed(seed);
    }

  //当Player播放结束后会调用：还有循环次数就减1，否则播放状态变0
    public final void playerUpdate(Player p, String event, Object data) {
        if (event == PlayerListener.END_OF_MEDIA) {
            // With loopsLeft at -1 neither branch runs, so an endlessly looping clip stays marked
            // as playing.
            if (loopsLeft == 0) {
                playState = 0; // stopped
            } else if (loopsLeft > 0) {
                loopsLeft--;
            }
        }
    }

    //当前是否正在播放这个片段
    public static boolean isPlaying(int slot) {
        return (playState == 1 && slot == currentClip);
    }

  //下面是读取声音文件
    public static boolean loadClip(int assetId, int slot, int type) {
        // Slots run from 0 to 31. A filled slot is kept and reported as false, so releaseAll must
        // clear it before a reload.
        if (slot < 0 || slot >= 32) {
            return false;
        }
        if (clips[slot] != null) {
            return false;
        }
        try {
            if (false) {
                // readBytes passes IOException through unchecked
                throw new IOException();
            }
            clips[slot] = readBytes(assetId);
            clipTypes[slot] = 0; // always use mimeType[0]
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void play(int clipId, int loops) {
        if (!enabled) {
            return;
        }
        if (clipId == -1) {
            return;
        }
        if (clips[clipId] == null) {
            return;
        }
        // A different clip needs a new Player built from its bytes. The same clip reuses the
        // realized player and only rewinds it.
        if (currentClip != clipId) {
            currentClip = -1;
            playState = 0;
            if (currentClip != clipId && playState == 0) {
                try {
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                }
                catch (Exception e) { }
                ByteArrayInputStream stream = null;
                try {
                    stream = new ByteArrayInputStream(clips[clipId]);
                    // The MIME type comes from the clip's type index, which loadClip sets.
                    player = Manager.createPlayer(stream, mimeTypes[clipTypes[clipId]]);
                    player.addPlayerListener(instance);
                    player.realize();
                    currentClip = clipId;
                } catch (Exception e) {
                    currentClip = -1;
                    playState = 0;
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                } finally {
                    closeQuietly(stream);
                }
            }
        } else {  //这部分会重置播放位置
            try {
                player.stop();
            } catch (Exception e) {
            }
            try {
                // Rewinds to the start so the clip plays again from the beginning. If time 0 is
                // refused, 1 microsecond is tried next.
                player.setMediaTime(0);
            } catch (Exception e) {
                try {
                    player.setMediaTime(1);
                }
                catch (Exception e2) { }
            }
        }

        try {
            // loops counts extra repeats, while setLoopCount takes the total number of plays. So 0
            // plays once, 2 plays three times, and -1 passes through unchanged as endless.
            loopsLeft = loops;
            if (loops != -1) {
                loops++;
            }
            player.setLoopCount(loops);
            player.start();
            playState = 1;
        }
        catch (Exception e) {
            // Any failure during start leaves the audio fully stopped with no player held, so the
            // next play builds a new one.
            currentClip = -1;
            playState = 0;
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }

    public static void stopAll() {
        stopPlayback();
    }

    public static void stopPlayback() {
        try {
            // The state fields are reset only when a player exists and stop does not throw.
            if (player != null) {
                player.stop();
                currentClip = -1;
                playState = 0;
            }
        } catch (Exception e) {
        }
    }

    public static void releaseAll() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception e) {
        } finally {
            // The finally block resets the state even when close throws. All 32 slots are then
            // emptied so loadClip can fill them again.
            currentClip = -1;
            playState = 0;
            player = null;
        }
        int i = 0;
        while (i < 32) {
            clips[i] = null;
            i++;
        }
    }

  //设置为假的时候 会stopPlayback
    public static void setEnabled(boolean flag) {
        if (!flag) {
            stopPlayback();
        }
        enabled = flag;
    }

  //按需要的大小分配读缓冲
    public static void ensureReadBuffer(int size) {
        // A new buffer is allocated only when the requested size differs from the current length.
        if (readBuffer != null && size == readBuffer.length) {
            return;
        }
        readBuffer = new byte[size];
    }

  //读取资源文件并缓存
    private static byte[] readResource(int resourceId) throws IOException {
        InputStream stream = null;
        // Builds the path from the id, for example 3 gives "/3.v".
        String resourcePath = new StringBuffer().append("/").append(resourceId).append(".v").toString();

        byte[] data = null;
        try {
            data = (byte[]) resourceCache.get(resourcePath);
            if (data == null) {
                // The resource is looked up through the String class, so the path is resolved from
                // the root of the application's resources.
                stream = resourcePath.getClass().getResourceAsStream(resourcePath);
                // Reads in readBuffer-sized steps up to the end of the file, so ensureReadBuffer
                // must already have run. Files stay cached by path, and this class never removes
                // them.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int bytesRead; (bytesRead = stream.read(readBuffer)) > 0; ) {
                    bytes.write(readBuffer, 0, bytesRead);
                }
                data = bytes.toByteArray();
                resourceCache.put(resourcePath, data);
            }
        } finally {
            closeQuietly(stream);
        }
        return data;
    }

    public static DataInputStream openSection(int resId) {
        try {
            ByteArrayInputStream byteStream = null;
            DataInputStream stream = null;
            // A packed id names both a file and a section. For example, 0x0305 means file 3,
            // section 5.
            int resourceIndex = resId >> 8;        // high byte = resource group
            int sectionIndex = resId & 0xFF;       // low byte = section within group
            try {
                byte[] data = readResource(resourceIndex);
                byteStream = new ByteArrayInputStream(data);
                stream = new DataInputStream(byteStream);

                // The file header is a section count, then an end value, then one int offset per
                // section, each measured from the start of the file.
                int numSections = stream.readInt();
                int targetOffset = sectionIndex;
                int headerSize = stream.readInt();
                int sectionOffset = 0;
                int sectionEnd = 0;

                for (int i = 0; i < numSections; i++) {
                    int pos = stream.readInt();
                    // The scan reads every offset so the stream ends up just past the table. It
                    // keeps the target's offset and the next offset as its end.
                    if (i == targetOffset) sectionOffset = pos;
                    else if (i == targetOffset + 1) sectionEnd = pos;
                }

                // The last section has no following offset, so the second header int serves as its
                // end.
                if (sectionEnd == 0) sectionEnd = headerSize;

                // lastSize is shared static state. readBytes uses it right after this call, so
                // another openSection in between would change the length it allocates.
                lastSize = sectionEnd - sectionOffset;

                int headerOverhead = 8 + numSections * 4;
                // Offsets count from the start of the file, so the bytes already read, 8 plus 4
                // per section, are subtracted. With 4 sections and an offset of 40, 40 - 24 = 16
                // bytes are skipped.
                int bytesToSkip = sectionOffset - headerOverhead;
                if (bytesToSkip > 0) {
                    stream.skipBytes(bytesToSkip);
                }
            } finally {
                closeQuietly(byteStream);
            }
            // Closing a ByteArrayInputStream has no effect, so the returned stream can still be
            // read after the finally block.
            return stream;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public static byte[] readBytes(int resId) {
        try {
            DataInputStream stream = null;
            byte[] data = null;
            try {
                stream = openSection(resId);
                // The section length recorded by openSection decides how many bytes are requested.
                data = new byte[lastSize];
                stream.read(data);
            } finally {
                closeQuietly(stream);
            }
            return data;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public static Sprite createSprite(int imageId, int unused, int frameId, boolean cache) {
        Image image = loadImage(imageId, cache);
        if (image != null) {
            // A frameId of -1 gives a sprite without frame data. Otherwise both parts must load,
            // or the result is null.
            if (frameId == -1) {
                return new Sprite(image, null);
            }
            FrameData frameData = loadFrames(frameId, cache);
            if (frameData != null) {
                return new Sprite(image, frameData);
            }
        }
        return null;
    }

    private static FrameData loadFrames(int groupId, boolean cache) {
        Integer key = null;
        FrameData result = null;
        // When cache is false the table is neither read nor written, so each call parses the
        // section again.
        if (cache) {
            key = new Integer(groupId);
            result = (FrameData) frameCache.get(key);
        }
        if (result == null) {
            DataInputStream stream = openSection(groupId);
            try {
                result = new FrameData(stream);
            } finally {
                closeQuietly(stream);
            }
            if (cache) {
                frameCache.put(key, result);
            }
        }
        return result;
    }

    public static Image loadImage(int resId, boolean cache) {
        Integer key = null;
        Image result = null;
        if (cache) {
            key = new Integer(resId);
            result = (Image) imageCache.get(key);
        }
        if (result == null) {
            byte[] data = readBytes(resId);
            result = Image.createImage(data, 0, data.length);
            // Images are stored only when caching is asked for, keyed by the boxed resource id.
            if (result != null && cache) {
                imageCache.put(key, result);
            }
        }
        return result;
    }

    public static byte[] readRecord(String rsName, int recordId) {
        byte[] data = null;
        RecordStore rs = null;
        try {
            // Opens the store without creating it, so a missing store gives null. Other store
            // errors also give null.
            rs = RecordStore.openRecordStore(rsName, false);
            data = rs.getRecord(1);
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) { }
        }
        return data;
    }

  //根据名字写存档（总是写第1条记录）
    public static int writeRecord(String rsName, int recordId, byte[] data) {
        int writtenId = -1;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            try {
                // Record 1 is overwritten when it exists. An InvalidRecordIDException means it
                // does not exist yet, so the data is appended instead.
                rs.setRecord(1, data, 0, data.length);
                writtenId = 1;
            } catch (InvalidRecordIDException e) {
                writtenId = rs.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) { }
        }
        // Returns the id written, or -1 when opening or writing the store failed.
        return writtenId;
    }

  //按键映射，高16位和低16位各是一个键号
    public static final int mapKey(int keyCode) {
        int mappedKey = 0;
        int keyType = 0;

        // Key code -10 maps straight to 0.
        if (keyCode == -10) {
            return 0;
        }

        try {
            // If this throws IllegalArgumentException, the switch is skipped and the packed result
            // is 0.
            MonopolyCanvas.instance.getGameAction(keyCode);

            // Each branch sets a game key number for the high half and a second code for the low
            // half. For example, the 5 key (53) gives (6 << 16) | 1 = 393217.
            switch (keyCode) {
                case -4:
                case Canvas.RIGHT:
                    mappedKey = 14;
                    keyType = 5;
                    break;
                case -3:
                case Canvas.LEFT:
                    mappedKey = 13;
                    keyType = 4;
                    break;
                case -2:
                case Canvas.DOWN:
                    mappedKey = 16;
                    keyType = 3;
                    break;
                case -1:
                case Canvas.UP:
                    mappedKey = 15;
                    keyType = 2;
                    break;
                case Canvas.KEY_POUND:
                case 74:
                case 106:
                    mappedKey = 12;
                    keyType = 11;
                    break;
                case Canvas.KEY_STAR:
                case 85:
                case 117:
                    mappedKey = 11;
                    keyType = 10;
                    break;
                case Canvas.KEY_NUM0:
                case 77:
                case 109:
                    mappedKey = 1;
                    keyType = 12;
                    break;
                case Canvas.KEY_NUM1:
                case 82:
                case 114:
                    mappedKey = 2;
                    keyType = 6;
                    break;
                case Canvas.KEY_NUM2:
                case 84:
                case 116:
                    mappedKey = 3;
                    keyType = 2;
                    break;
                case Canvas.KEY_NUM3:
                case 89:
                case 121:
                case 122:
                    mappedKey = 4;
                    keyType = 7;
                    break;
                case Canvas.KEY_NUM4:
                case 70:
                case 102:
                    mappedKey = 5;
                    keyType = 4;
                    break;
                case Canvas.KEY_NUM5:
                case 71:
                case 103:
                    mappedKey = 6;
                    keyType = 1;
                    break;
                case Canvas.KEY_NUM6:
                case 72:
                case 104:
                    mappedKey = 7;
                    keyType = 5;
                    break;
                case Canvas.KEY_NUM7:
                case 86:
                case 118:
                    mappedKey = 8;
                    keyType = 8;
                    break;
                case Canvas.KEY_NUM8:
                case 66:
                case 98:
                    mappedKey = 9;
                    keyType = 3;
                    break;
                case Canvas.KEY_NUM9:
                case 78:
                case 110:
                    mappedKey = 10;
                    keyType = 9;
                    break;
                default:
                    // Soft keys and other negative device codes are checked here. Unlisted codes
                    // stay 0 in both halves.
                    if (keyCode == -6) {
                        mappedKey = 17;
                        keyType = 17;
                    } else if (keyCode == -7) {
                        mappedKey = 18;
                        keyType = 18;
                    } else if (keyCode == -8) {
                        mappedKey = 21;
                        keyType = 13;
                    } else if (keyCode == -5) {
                        mappedKey = 20;
                        keyType = 14;
                    }
                    break;
            }
        } catch (IllegalArgumentException e) {
        }

        return (mappedKey << 16) | keyType;
    }

    /** The length of the last frame, as advanceTime measured it. */
    public static int frameTime() {
        return delta;
    }

    public static int getElapsed() {
        return elapsed;
    }

  //更新帧间隔（最多200毫秒）并累计时间
  public static void advanceTime() {
        int currentTime = elapsedMillis();
        // Elapsed time is measured against the last tick. If the clock has not moved forward,
        // lastTick is kept and the step is 0.
        int timeDelta = currentTime - lastTick;
        if (timeDelta > 0) {
            lastTick = currentTime;
        } else {
            timeDelta = 0;
        }
        // Long gaps are capped. For example, going from 1000 to 1450 ms yields 200, and elapsed
        // grows by 200 rather than 450.
        if (timeDelta > 200) {
            timeDelta = 200;
        }
        delta = timeDelta;
        elapsed += delta;
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it, since T is inferred as an
     * unchecked type at the call site. The RuntimeException return type lets callers write throw
     * rethrowUnchecked(t) to end a branch.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
