/*
 * Reads picked images, saves downloaded ones to external storage, and manages the folder they are
 * stored in. A picked image goes from its content Uri through parseUriToFilename, which supplies
 * the path for EXIF orientation, and through shrinkBitmap, which calls the options-taking
 * readBitmap twice: once for bounds only and once for a subsampled decode. readBitmapAndRotate
 * then rotates the result. A download goes through createFolders to pick the base directory, is
 * written under a per-user subfolder, and is passed to scanPhoto so the media store indexes it.
 * pathImageToSave builds the same path that saveImageInSDCard writes to, so the two must change
 * together.
 */
package com.syvador.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.syvador.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileSystemUtil {

	private static final String TAG = FileSystemUtil.class.getName();

	/**
	 * Resolves a content Uri to a filesystem path by reading the media DATA column of the first
	 * row. managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
	 */
	public static String parseUriToFilename(Activity activity, Uri selectedImage) {
		String filemanagerPath = selectedImage.getPath();
		String[] projection = { MediaStore.Images.Media.DATA };
		String selectedImagePath = null;
		Cursor cursor = activity.managedQuery(selectedImage, projection, null, null, null);
		if (cursor != null) {
			// If the provider has no DATA column, this throws instead of reaching the fallback
			// below.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				selectedImagePath = cursor.getString(column_index);
		}
		// A null DATA value, an empty cursor or no cursor at all falls back to the raw Uri path.
		if (selectedImagePath == null) {
			if (filemanagerPath != null) {
				selectedImagePath = filemanagerPath;
			} else {
				selectedImagePath = null;
			}
		}
		return selectedImagePath;
	}

	/**
	 * Decodes the whole image at full size, with inSampleSize 1. It returns null if the Uri cannot
	 * be opened or the bytes do not decode, and it closes the descriptor in every case.
	 */
	public static Bitmap readBitmap(Context context, Uri selectedImage) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = context.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
			// Decoding has to finish here, before the finally block closes the descriptor it reads
			// from.
			bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
		} catch (FileNotFoundException e) {
			LogUtil.e(TAG, e.getMessage(), e);
		} finally {
			if (fileDescriptor != null) {
				try {
					fileDescriptor.close();
				} catch (IOException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				}
			}
		}
		return bm;
	}

	/**
	 * Same as the method above, but the caller supplies the options. With inJustDecodeBounds set,
	 * it returns null and only fills outWidth and outHeight, which is how shrinkBitmap uses its
	 * first call.
	 */
	public static Bitmap readBitmap(Context context, Uri selectedImage, Options options) {
		Bitmap bm = null;
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = context.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
			bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
		} catch (FileNotFoundException e) {
			LogUtil.e(TAG, e.getMessage(), e);
		} finally {
			if (fileDescriptor != null) {
				try {
					fileDescriptor.close();
				} catch (IOException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				}
			}
		}
		return bm;
	}

	/**
	 * Decodes the image subsampled so that it roughly fits maxDimension x maxWidth, with the bounds swapped for portrait
	 * images.
	 */
	public static Bitmap shrinkBitmap(Context context, Uri selectedImage, int maxDimension, int maxWidth) {
		BitmapFactory.Options bmpFactoryOptions = new Options();
		// Bounds-only pass: no pixel memory is allocated and only outWidth and outHeight are
		// filled.
		bmpFactoryOptions.inJustDecodeBounds = true;
		readBitmap(context, selectedImage, bmpFactoryOptions);

		int heightRatio = 0, widthRatio = 0;
		final int originalHeight = bmpFactoryOptions.outHeight;
		final int originalWidth = bmpFactoryOptions.outWidth;

		// Portrait images are limited to maxDimension in height and maxWidth in width; landscape
		// and square images swap the two. Example: a 3000 wide by 4000 high image with 1024 and
		// 768 gives heightRatio ceil(4000/1024)=4 and widthRatio ceil(3000/768)=4.
		if (originalHeight > originalWidth) {
			heightRatio = (int) Math.ceil((float) originalHeight / (float) maxDimension);
			widthRatio = (int) Math.ceil((float) originalWidth / (float) maxWidth);

		} else {
			heightRatio = (int) Math.ceil((float) originalHeight / (float) maxWidth);
			widthRatio = (int) Math.ceil((float) originalWidth / (float) maxDimension);
		}

		// The smaller ratio wins, so the decoded image can still exceed one bound. For example,
		// ratios 4 and 2 give 2. BitmapFactory also rounds the sample size down to a power of two.
		int inSampleSize = Math.min(heightRatio, widthRatio);

		// A ratio of 1 or less leaves the default sample size, so an image already within bounds
		// is decoded at full size.
		if (inSampleSize > 1) {
			bmpFactoryOptions.inSampleSize = inSampleSize;
		}

		// This must be reset, or the second read would again return only bounds and no bitmap.
		bmpFactoryOptions.inJustDecodeBounds = false;

		return readBitmap(context, selectedImage, bmpFactoryOptions);
	}

	/**
	 * Leggi il bitmap e se è necessario applica la rotazione in base ai dati Exif (Exchangeable image file)
	 */
	public static Bitmap readBitmapAndRotate(Activity activity, Uri selectedImage) throws Exception {
		// ExifInterface here reads from a file path, so the Uri is resolved to one first.
		String imagePath = parseUriToFilename(activity, selectedImage);
		ExifInterface exif = new ExifInterface(imagePath);
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		int rotate = 0;
		// Any other orientation, including the NORMAL default and the flipped values, leaves
		// rotate at 0.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotate = 270;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotate = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		}

		// Rotation is applied after subsampling, so the matrix works on the smaller bitmap. For 90
		// and 270 degrees the result has its width and height swapped.
		Bitmap bm = shrinkBitmap(activity, selectedImage, Constants.MAX_IMAGE_SIZE_1, Constants.MAX_IMAGE_SIZE_2);
		if (rotate != 0 && bm != null) {
			Matrix m = new Matrix();
			m.setRotate(rotate);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);
		}
		return bm;
	}

	/**
	 * Downloads urlImage into folder/idUser/nameImage.jpg and asks for a media scan. It returns
	 * true only when the copy finished and both streams closed without error. Any exception while
	 * opening or copying is logged and yields false.
	 */
	public static boolean saveImageInSDCard(Context context, String urlImage, String idUser, String nameImage) {
		boolean isCompleted = false;
		String path = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(urlImage);
			input = url.openStream();

			File folder = createFolders(context);
			File userDir = new File(folder + "/" + idUser + "/");
			// If the folder cannot be created, the FileOutputStream below throws and the method
			// returns false.
			userDir.mkdirs();
			path = folder + "/" + idUser + "/" + nameImage + ".jpg";
			output = new FileOutputStream(path);

			byte[] buffer = new byte[2048];
			int size = 0;
			// read returns -1 at end of stream, which ends the loop. A zero-length read just
			// writes nothing.
			while ((size = input.read(buffer, 0, buffer.length)) >= 0) {
				output.write(buffer, 0, size);
			}

			// scanPhoto only starts a connection; the scan itself finishes later on a callback.
			scanPhoto(context, path);
			isCompleted = true;
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		} finally {
			// the save only counts as completed when both streams close cleanly
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage(), e);
					isCompleted = false;
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage(), e);
					isCompleted = false;
				}
			}
		}
		return isCompleted;
	}

	/**
	 * Builds the same path that saveImageInSDCard writes to, but does not create the user folder
	 * or check that the file exists.
	 */
	public static String pathImageToSave(Context context, String urlImage, String idUser, String nameImage) {
		File folder = createFolders(context);
		return folder + "/" + idUser + "/" + nameImage + ".jpg";
	}

	/**
	 * Scans one file once the connection is up and disconnects when the scan completes. Each scan
	 * has its own connection, which its callbacks reach through msConn.
	 */
	public static void scanPhoto(Context context, final String imageFileName) {
		// A one-element array lets the anonymous client refer to the connection, which does not
		// exist yet while the client is being built.
		final MediaScannerConnection[] msConn = new MediaScannerConnection[1];
		msConn[0] = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				// A null MIME type makes the scanner infer the type from the file extension.
				msConn[0].scanFile(imageFileName, null);
				LogUtil.i("msClient obj  in Photo Utility", "connection established");
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				msConn[0].disconnect();
				LogUtil.i("msClient obj in Photo Utility", "scan completed");
			}
		});
		msConn[0].connect();
	}

	/**
	 * Get the next file name where storing the new photo
	 */
	public static File getNextFileName(Context context) {
		File galleryFolder = createFolders(context);
		return (galleryFolder != null && galleryFolder.exists()) ? new File(galleryFolder,
				context.getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".jpg") : null;
	}

	/**
	 * Try to create the images folder, on the external storage, if available
	 */
	public static File createFolders(Context context) {
		File folder = null;

		File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (picturesFolder == null) {
			folder = Environment.getExternalStorageDirectory();
		} else {
			folder = new File(picturesFolder, context.getString(R.string.path_images_local));
			if (!folder.exists()) {
				boolean result = folder.mkdirs();
				if (!result) {
					folder = Environment.getExternalStorageDirectory();
				}
			}
		}
		return folder;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only mounted storage is reported as unavailable.
	 */
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Delete a file and tries to catch the possible {@link Exception} thrown
	 */
	public static boolean deleteFileNoThrow(String path) {
		boolean result = false;
		try {
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					result = file.delete();
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

}
