// Stand-in for parts of the phone that Robolectric's SDK 35 shadows give otherwise than a device gives an app of the
// manifest's targetSdkVersion (17): its LocationManager refuses the GpsStatus listener calls from SDK 31 on whatever
// the app targets (a device refuses them only to apps targeting 31+); its Geocoder answers only per instance; its
// BitmapFactory.decodeResource throws where a device's returns null (a null Resources), and its decodeFile gives a
// blank picture for a file that isn't there; its MediaPlayer knows the length of no mp3; its microphone hands back
// buffers at once. GpsStatusListeners and Bitmaps are registered in robolectric.properties, Mp3Lengths and Microphone
// by Host.setUp(), Addresses by a test's @Config.
package stubhost;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.AudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Phone {

	/** Keeps GpsStatus listeners; the host reports no satellite status, so none is called. */
	@Implements(LocationManager.class)
	public static class GpsStatusListeners extends ShadowLocationManager {
		private final List<GpsStatus.Listener> listeners = new ArrayList<>();

		@Implementation
		@Override
		protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// Listeners are only kept and never called, where a device calls them on GPS status
			// changes.
			return listeners.add(listener);
		}

		@Implementation
		@Override
		protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
			listeners.remove(listener);
		}
	}

	/** The addresses the phone's geocoding service names for any position; set by a test. */
	public static final List<Address> addresses = new ArrayList<>();

	/** Geocoder answering from {@link #addresses} for every instance. */
	@Implements(Geocoder.class)
	public static class Addresses {
		/**
		 * Latitude and longitude are ignored: every position gets the same first maxResults
		 * addresses, where a real Geocoder looks each one up.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
		}
	}

	/** decodeResource and decodeFile give null for what they cannot open, as a device's do. */
	@Implements(BitmapFactory.class)
	public static class Bitmaps extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
			return res == null ? null : ShadowBitmapFactory.decodeResource(res, id, options);
		}

		@Implementation
		protected static Bitmap decodeFile(String pathName) {
			return decodeFile(pathName, null);
		}

		@Implementation
		protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
			return new File(pathName).exists() ? ShadowBitmapFactory.decodeFile(pathName, options) : null;
		}
	}

	private static final int[] MPEG1_KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MPEG2_KBPS = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	private static final int[] MPEG1_RATES = { 44100, 48000, 32000 };

	/**
	 * The length the media player gives a file path or an http URL (fetched through the proxy settings, as the app
	 * fetches): the play time of its mp3 frames. A source that isn't there or holds no mp3 gets none, and
	 * setDataSource then throws the IOException a device's throws.
	 */
	public static class Mp3Lengths implements ShadowMediaPlayer.MediaInfoProvider {
		@Override
		public ShadowMediaPlayer.MediaInfo get(DataSource source) {
			String name = ReflectionHelpers.getField(source, "dataSource");
			try (InputStream in = name.startsWith("http") ? new URL(name).openStream() : new FileInputStream(name)) {
				int ms = playTime(in.readAllBytes());
				if (ms == 0)
					throw new IOException("no mp3 frames in " + name);
				return new ShadowMediaPlayer.MediaInfo(ms, 0);
			} catch (IOException e) {
				return Phone.<RuntimeException>raise(e);
			}
		}

		/** Milliseconds of MPEG audio layer III frames in the data, after any ID3v2 tag. */
		static int playTime(byte[] b) {
			int i = b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3'
					? 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | b[9] & 0x7f) : 0;
			long samples = 0;
			int rate = 0;
			while (i + 4 <= b.length) {
				int h = (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff;
				int version = h >> 19 & 3, kbps = h >> 12 & 15, rateIndex = h >> 10 & 3;
				if (h >>> 21 != 0x7ff || version == 1 || (h >> 17 & 3) != 1 || kbps == 0 || kbps == 15 || rateIndex == 3) {
					i++;
					continue;
				}
				boolean mpeg1 = version == 3;
				int perFrame = mpeg1 ? 1152 : 576;
				rate = MPEG1_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
				samples += perFrame;
				i += perFrame / 8 * (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[kbps] * 1000 / rate + (h >> 9 & 1);
			}
			return rate == 0 ? 0 : (int) (samples * 1000 / rate);
		}
	}

	/** Throws a checked exception where the shadow's interface declares none (setDataSource itself declares it). */
	@SuppressWarnings("unchecked")
	private static <T extends Exception> ShadowMediaPlayer.MediaInfo raise(Exception e) throws T {
		throw (T) e;
	}

	/** A microphone hearing silence, delivered at the sample rate and channel count the app opened it with. */
	public static class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
		@Override
		public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
					// The blocking flag is ignored: every read sleeps its full length and returns
					// size, where a device's non-blocking read may return fewer.
					long ns = size * 1000000000L / record.getSampleRate() / record.getChannelCount();
					try {
						Thread.sleep(ns / 1000000, (int) (ns % 1000000));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					Arrays.fill(buf, offset, offset + size, (short) 0);
					return size;
				}
			};
		}
	}
}
