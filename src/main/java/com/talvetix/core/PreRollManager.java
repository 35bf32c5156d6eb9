/*
 * Decides from the frequency setting whether a pre-roll ad is due, downloads the station's ad XML
 * on a background task and parses it with a SAX handler that picks out an impression link, a 64
 * bitrate media file and a 300x250 companion iframe. The outcome reaches the listener as audio,
 * video or no pre-roll. confirm separately requests the impression link with the current time
 * appended. The only mutable state is the last-load timestamp that doPreRoll reads and writes.
 */
package com.talvetix.core;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.talvetix.util.StringLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PreRollManager {

	private static final String TAG = PreRollManager.class.getSimpleName();

	private static final String RUNSPOT_URL_FORMAT = "http://runspot4.tritondigital.com/RunSpotV4.svc/GetVastAd?&AdCategory=1&RecordImpressionOnCall=False&AdMaximumDuration=175&AdMinimumDuration=0&StationID=%1$s&MediaFormat=3&AdLevelPlacement=1&DMA=10000";
	
	public interface PreRollListener {
		void playAudioPreRoll(String audioLink, String companionLink, String impressionCallbackLink);
		void playVideoPreRoll(String videoLink, String impressionCallbackLink);
		void playNoPreRoll();
	}
	
	private final String _stationId;
	private final int _frequencySetting;
	private final PreRollListener _listener;
	/**
	 * Epoch milliseconds of the last started load, where 0 means none yet, which the -1 setting
	 * relies on.
	 */
	private long _lastPlayed = 0;

	public PreRollManager(String stationId, int frequencySetting, PreRollListener listener) {
		_stationId = stationId;
		_frequencySetting = frequencySetting;
		_listener = listener;
	}
	
	public void doPreRoll() {
		Log.d(TAG, "doPreRoll");
		
		// 0: every time, -1: only the first time, > 0: at most once per that many minutes
		if (_frequencySetting == 0 ||
				(_frequencySetting == -1 && _lastPlayed == 0) ||
				(_frequencySetting > 0 && System.currentTimeMillis() - _lastPlayed > _frequencySetting * 60000L)) {

			// Example: a setting of 30 needs more than 1,800,000 ms since the last load. The
			// timestamp is recorded when the load starts, so a failed load still counts.
			_lastPlayed = System.currentTimeMillis();
			new PreRollLoadTask().execute();
		}
		else if (_listener != null) {
			// Skipped loads still notify the listener, so the caller hears back on both paths.
			_listener.playNoPreRoll();
		}
			
	}
	
	/**
	 * @param link Impression callback link without a date.
	 */
	public void confirm(String link) {
		if (link != null) {
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					// params[0] is the link and params[1] the URL-encoded current time, joined
					// with nothing between them, so the link must already end where the date value
					// belongs.
					final String confirmation = StringLoader.loadString(new StringBuilder(params[0]).append(params[1]).toString());
					Log.d(TAG, "Impression Confirmation Response: " + confirmation);
					return confirmation;
				}
				
			}.execute(link, Uri.encode(DATE_FORMAT.format(new Date())));
		}
	}
	
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
	
	private class PreRollLoadTask extends AsyncTask<Void, Void, PreRollInfo> {

		@Override
		protected PreRollInfo doInBackground(Void... params) {
			
			PreRollInfo info = new PreRollInfo();
			final String url = String.format(Locale.US, RUNSPOT_URL_FORMAT, _stationId);
			
			InputStream in = null;
			try {
				in = new URL(url).openStream();
				XMLReader xmr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				try {
					// External entities are switched off before the downloaded feed is parsed,
					// when the parser supports those features.
					xmr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// parser does not support these features; it keeps its own defaults
				}
				xmr.setContentHandler(info);
				xmr.parse(new InputSource(in));
				// Reached only when the whole document parsed. Any exception below falls through
				// to return null, which onPostExecute reports as no pre-roll.
				return info;
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException in preroll feed: " + url);
			} catch (IOException e) {
				Log.e(TAG, "IOException loading preroll feed: " + e.getMessage(), e);
			} catch (SAXException e) {
				Log.e(TAG, "SAXException while parsing preroll feed: " + e.getMessage(), e);
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "ParserConfigurationException parsing preroll feed: " + e.getMessage(), e);
			} finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) {
						Log.e(TAG, "IOException closing input stream.", e);
					}
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(PreRollInfo result) {
			if (result != null && _listener != null) {
				// The getters turn empty strings into null, so an empty MediaFile element counts
				// as no ad.
				final String mediaLink = result.getMediaFileLink();
				if (mediaLink != null) {
					Log.d(TAG, "Got preroll: " + mediaLink);
					// A case-insensitive extension check: "AD.MP3" goes to audio along with the
					// companion link, and anything else goes to video, which takes no companion.
					if (mediaLink.toLowerCase(Locale.US).endsWith(".mp3")) {
						_listener.playAudioPreRoll(mediaLink, result.getCompanionLink(), result.getImpressionConfirmationLink());
					}
					else {
						_listener.playVideoPreRoll(mediaLink, result.getImpressionConfirmationLink());
					}
					return;
				}
			}
			Log.d(TAG, "No preroll");
			if (_listener != null) {
				_listener.playNoPreRoll();
			}
		}

	}
	
	/**
	 * A SAX handler run as a small state machine: _currentTag records which wanted element is open
	 * and _value collects its text.
	 */
	private static class PreRollInfo extends DefaultHandler {

		private String _impressionConfirmationLink;
		private String _mediaFileLink;
		private String _companionLink;
		
		public String getImpressionConfirmationLink() {
			return (_impressionConfirmationLink == null || _impressionConfirmationLink.length() == 0) ? null : _impressionConfirmationLink;
		}
		
		public String getMediaFileLink() {
			return (_mediaFileLink == null || _mediaFileLink.length() == 0) ? null : _mediaFileLink;
		}
		
		public String getCompanionLink() {
			return (_companionLink == null || _companionLink.length() == 0) ? null : _companionLink;
		}
		
		private enum Tag {
			NONE, IMPRESSION, MEDIAFILE, COMPANION, COMPANIONCONTENT
		}
		
		private Tag _currentTag = Tag.NONE;
		/**
		 * characters appends in every state, and the buffer is cleared only when a wanted text
		 * element starts, so its trimmed content is what gets stored.
		 */
		private StringBuilder _value = new StringBuilder();
		
		@Override
		public void startElement(final String uri, final String localName, final String qName, 
				final Attributes attributes) throws SAXException {
			if ("Impression".equals(localName) && 
					"ImpressionConfirmationURL".equals(attributes.getValue("id"))) {
				_currentTag = Tag.IMPRESSION;
				_value.setLength(0);
			}
			else if ("MediaFile".equals(localName) && 
					"64".equals(attributes.getValue("bitrate"))) {
				// Only the 64 bitrate media file is kept, and if several match, each overwrites
				// the last.
				_currentTag = Tag.MEDIAFILE;
				_value.setLength(0);
			}
			else if ("Companion".equals(localName) &&
					"300".equals(attributes.getValue("width")) &&
					"250".equals(attributes.getValue("height"))) {
				// Companion itself holds no text, so the buffer is left alone. This state only
				// arms the IFrameResource branch.
				_currentTag = Tag.COMPANION;
			}
			else if (_currentTag == Tag.COMPANION && "IFrameResource".equals(localName)) {
				_currentTag = Tag.COMPANIONCONTENT;
				_value.setLength(0);
			}
			else {
				// Any other start element, even one nested inside a wanted element, resets the
				// state. An IFrameResource must therefore follow its Companion with no other
				// element in between.
				_currentTag = Tag.NONE;
			}
		}
		
		@Override
		public void endElement(final String uri, final String localName, 
				final String qName) throws SAXException {
			switch (_currentTag) {
				case IMPRESSION:
					_impressionConfirmationLink = _value.toString().trim();
					_currentTag = Tag.NONE;
					break;
					
				case MEDIAFILE:
					_mediaFileLink = _value.toString().trim();
					_currentTag = Tag.NONE;
					break;
					
				case COMPANION:
					_currentTag = Tag.NONE;
					break;
					
				case COMPANIONCONTENT:
					_companionLink = _value.toString().trim();
					// Returns to COMPANION rather than NONE, so the Companion end tag that follows
					// closes the state.
					_currentTag = Tag.COMPANION;
					break;
					
				default:
					break;
			}
		}
		
		@Override
		public void characters(final char[] ch, final int start,
					final int length) throws SAXException {
			_value.append(ch, start, length);
		}
	}
	
}
