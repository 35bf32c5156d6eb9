/*
 * Downloads episode audio files on a background worker and reports progress to bound listeners.
 * onStartCommand runs on the main thread as each intent arrives and registers the file name in the
 * progress and cancel tables, so a queued download is already visible and cancellable.
 * onHandleIntent then handles queued intents one at a time, streams the response into a ".tmp"
 * file beside the target, and on success renames it to the final name. Every listener callback is
 * posted through a Handler rather than called from the worker, and both tables lose the entry once
 * the intent is finished.
 */
package com.quavaren.wallaby;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadService extends IntentService {

	private final static String TAG = DownloadService.class.getSimpleName();

	private final LocalBinder _binder = new LocalBinder();
	private ArrayList<DownloadServiceListener> _listeners = new ArrayList<>(1);
	/**
	 * Holds -1 while a download is queued or its size is unknown, then the last whole percent
	 * reached; a key is present only while the download is queued or running.
	 */
	private Hashtable<String, Integer> _percents = new Hashtable<>(1);
	/**
	 * Cancel flag per file name, set false when the intent arrives and read by onHandleIntent
	 * before the request and after each read.
	 */
	private Hashtable<String, Boolean> _canceled = new Hashtable<>(1);
	private OkHttpClient _okHttpClient = new OkHttpClient();
	/**
	 * Bound to the looper of the thread that constructs the service, which for an Android service
	 * is the main thread, so listeners are called there and not on the worker.
	 */
	private Handler _handler = new Handler();

	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	public interface DownloadServiceListener {
		void onFileProgressUpdate(String filename, int percent);
		void onFileDownloadStarted(String filename);
		void onFileDownloadComplete(String filename);
		void onFileDownloadCanceled(String filename);
	}

	public DownloadService() {
		super(TAG);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keys use only the file name from the SaveAs path, so two targets with the same name in
		// different directories would share one entry.
		if (intent != null && intent.hasExtra("com.quavaren.wallaby.SaveAs")) {
			String filenamePath = intent.getStringExtra("com.quavaren.wallaby.SaveAs");
			File file = new File(filenamePath);
			String filename = file.getName();
			_percents.put(filename, -1);
			_canceled.put(filename, false);
			sendDownloadStartedToListeners(filename);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	public void addDownloadServiceListener(DownloadServiceListener listener) {
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	public void removeDownloadServiceListener(DownloadServiceListener listener) {
		_listeners.remove(listener);
	}

	public List<String> getActiveDownloads() {
		// Returns a copy so callers can iterate while the worker removes finished entries.
		return new ArrayList<>(_percents.keySet());
	}

	public int getPercentForDownload(String filename) {
		Integer percent = _percents.get(filename);
		if (percent == null) {
			// -2 means the service does not know the file at all, unlike -1 for a known download
			// without progress.
			return -2;
		} else {
			return percent;
		}
	}

	public boolean cancelDownload(String filename) {
        // Only names still in the table can be canceled; finished or unknown names return false.
        if (_canceled.containsKey(filename)) {
            _canceled.put(filename, true);
            return true;
        }
        return false;
	}

	private void sendProgressUpdateToListeners(final String filename, final int percent) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileProgressUpdate(filename, percent);
                }
            }
        });
    }

    private void sendDownloadStartedToListeners(final String filename) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileDownloadStarted(filename);
                }
            }
        });
	}

    private void sendDownloadCompleteToListeners(final String filename) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileDownloadComplete(filename);
                }
            }
        });
	}

    private void sendDownloadCanceledToListeners(final String filename) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadServiceListener listener : _listeners) {
                    listener.onFileDownloadCanceled(filename);
                }
            }
        });
	}

    private void removeDownloadFromList(String filename) {
        _percents.remove(filename);
        _canceled.remove(filename);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

	    String filenamePath;
	    if (intent.hasExtra("com.quavaren.wallaby.SaveAs")) {
	        filenamePath = intent.getStringExtra("com.quavaren.wallaby.SaveAs");
        } else {
	        return;
        }

		boolean fail;
	    File file = new File(filenamePath);
		File tempFile = new File(filenamePath + ".tmp");
		String filename = file.getName();

		// Intents that onStartCommand did not register are skipped.
		if (!_canceled.containsKey(filename)) {
			return;
		}

	    // A download canceled while it was queued ends here without making a request.
	    if (_canceled.get(filename)) {
			sendDownloadCanceledToListeners(filename);
	        removeDownloadFromList(filename);
	        return;
		}

		OutputStream outputStream = null;
		InputStream inputStream = null;

		try {

            Request request = new Request.Builder()
                    .url(intent.getDataString())
                    .get()
                    .build();
            Response response = _okHttpClient.newCall(request).execute();

			if (response.code() == 200) {

				int percent = 0;
				// OkHttp reports -1 when the length is unknown, in which case no percentages are
				// computed or sent.
				final long fileSize = response.body().contentLength();

				if (fileSize <= 0) {
					percent = -1;
				}

				if (percent >= 0) {
					sendProgressUpdateToListeners(filename, percent);
				}

				inputStream = response.body().byteStream();
				outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				int previousPercent = percent;

				fail = false;
				while ((count = inputStream.read(data, 0, 1024)) >= 0) {

					// Checked after each read of at most 1024 bytes, so a cancel takes effect
					// within one chunk.
					if (_canceled.get(filename)) {
						fail = true;
						break;
					}

					total += count;

					if (fileSize > 0) {
						// For example, 512000 bytes of a 1024000-byte file gives 50; listeners
						// hear only when the whole percent changes, so at most once per percent.
						long totalPercent = (total * 100) / fileSize;
						percent = (int) totalPercent;

						if (previousPercent != percent) {
							_percents.put(filename, percent);
	                        sendProgressUpdateToListeners(filename, percent);
							previousPercent = percent;
						}
					}

					outputStream.write(data, 0, count);
				}

			} else {
				Log.e(TAG, "Unexpected response while downloading: " + response.code() + " " + response.message());
				response.close();
				fail = true;
			}

		} catch (IOException e) {
			Log.e(TAG, "IOException downloading file: " + intent.getDataString() + " to " + filenamePath, e);
			fail = true;
		} finally {

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException closing output stream", e);
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException closing input stream", e);
				}
			}

		}

		if (fail) {
			// A failed download leaves no partial file; on success any existing file is deleted
			// first so the temp file can take its name.
			tempFile.delete();
		} else {
			file.delete();

			if (!tempFile.renameTo(file)) {
				fail = true;
			}
		}

		// HTTP errors, IO errors, cancellation and a failed rename are all reported to listeners
		// as a cancel.
		if (fail) {
			sendDownloadCanceledToListeners(filename);
		} else {
			sendDownloadCompleteToListeners(filename);
		}
        removeDownloadFromList(filename);
    }

}
