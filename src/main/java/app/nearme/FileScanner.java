/*
 * Asks the platform media scanner to index one file: the constructor stores the path and connects,
 * the connected callback scans that path, and completion disconnects, so each instance handles one
 * scan.
 */
package app.nearme;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class FileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection scanner;
	private String filePath;

	public FileScanner(Context context, String filePath) {

		this.filePath = filePath;
		
		scanner = new MediaScannerConnection(context, this);

		scanner.connect();
	}

	public void onMediaScannerConnected() {
		scanner.scanFile(filePath, null);
	}

	public void onScanCompleted(String path, Uri uri) {
		scanner.disconnect();
	}

}
