/*
 * Keeps a playback error's message and cause together with the network state captured when it
 * happened, and makes both types Parcelables so they can be carried in a bundle. Each
 * writeToParcel must be read back by its CREATOR in exactly the same order. For the error that
 * order is message, cause text, snapshot; for the snapshot it is type, connected, metered. A
 * restored error's cause is a plain Exception whose message is the original cause's toString, so
 * instanceof checks or stack traces of the cause no longer work after parceling.
 */
package com.quavaren.media.service;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * A playback error as the service publishes it in its playback state ("error" extra): the message,
 * the cause and the network state of the moment. Across a parcel the cause travels as its text.
 */
public class MediaServiceError extends Exception implements Parcelable {

	@Nullable
	private final NetworkSnapshot _networkSnapshot;

	public MediaServiceError(String message, @Nullable Throwable cause, @Nullable NetworkSnapshot networkSnapshot) {
		super(message, cause);
		_networkSnapshot = networkSnapshot;
	}

	@Override
	public String toString() {
		// The cause appears in parentheses only when there is one, but the snapshot is always
		// appended and prints as "null" when none was captured.
		return getMessage() + (getCause() != null ? " (" + getCause() + ")" : "") + " " + _networkSnapshot;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getMessage());
		// Null is written when there is no cause, so createFromParcel restores a null cause
		// instead of an Exception with a null message.
		dest.writeString(getCause() != null ? getCause().toString() : null);
		dest.writeParcelable(_networkSnapshot, flags);
	}

	public static final Creator<MediaServiceError> CREATOR = new Creator<MediaServiceError>() {
		@Override
		public MediaServiceError createFromParcel(Parcel in) {
			String message = in.readString();
			String cause = in.readString();
			// The snapshot is read last because it was written last; passing NetworkSnapshot's
			// class loader lets the nested Parcelable be found.
			return new MediaServiceError(message, cause != null ? new Exception(cause) : null,
					in.readParcelable(NetworkSnapshot.class.getClassLoader()));
		}

		@Override
		public MediaServiceError[] newArray(int size) {
			return new MediaServiceError[size];
		}
	};

	/**
	 * The active network when the snapshot was taken: its type, whether it was connected and
	 * whether it was metered.
	 */
	public static class NetworkSnapshot implements Parcelable {
		@Nullable
		private final String _type;
		private final boolean _isConnected;
		private final boolean _isMetered;

		/**
		 * Reads the active network once. With no active network the type is null and connected is
		 * false, while metered still comes from isActiveNetworkMetered.
		 */
		public NetworkSnapshot(ConnectivityManager connectivityManager) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			_type = info != null ? info.getTypeName() : null;
			_isConnected = info != null && info.isConnected();
			_isMetered = connectivityManager.isActiveNetworkMetered();
		}

		private NetworkSnapshot(Parcel in) {
			_type = in.readString();
			// Booleans travel as ints, 1 for true and 0 for false; on reading, any nonzero value
			// counts as true.
			_isConnected = in.readInt() != 0;
			_isMetered = in.readInt() != 0;
		}

		@Override
		public String toString() {
			return "NetworkSnapshot{type=" + _type + ", connected=" + _isConnected + ", metered=" + _isMetered + "}";
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(_type);
			dest.writeInt(_isConnected ? 1 : 0);
			dest.writeInt(_isMetered ? 1 : 0);
		}

		public static final Creator<NetworkSnapshot> CREATOR = new Creator<NetworkSnapshot>() {
			@Override
			public NetworkSnapshot createFromParcel(Parcel in) {
				return new NetworkSnapshot(in);
			}

			@Override
			public NetworkSnapshot[] newArray(int size) {
				return new NetworkSnapshot[size];
			}
		};
	}
}
