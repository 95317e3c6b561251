/*
 * Launch activity that fills shared static settings in PapyrusConst (asset manager, analytics key,
 * device id, version string) and then hands work to a background AsyncTask. That task runs two
 * migrations on downloaded books, each guarded by a preference flag so it runs once: it rewrites
 * an inline image in each book's monoctrl.css, then moves book folders into the encrypted layout.
 * On every launch it also loads encryption values into shared preferences and sets up encryption.
 * Only when the task is done does the activity open BookStoreActivity, if the BookShelf asset
 * exists, and then finish itself.
 */
package com.dradato;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;

import com.dradato.baselibrary.EncryptDecryptUtils;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.bookshelf.BookStoreActivity;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.FileUtils;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PapyrusLogin extends PapyrusBaseLibraryActivity {
	private Context mContext;
	private Resources mResourse;
	/**
	 * The same key is used to read the incoming launch intent and to write the store intent, so a
	 * shortcut's target class passes through unchanged.
	 */
	private String SHORTCUT_EXTRA_NAME = "targetClass";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResourse = this.getResources();
		mContext = this;
		setConfigProperties(this, this.getClass()
				.getCanonicalName());
		setScreenDimensions();

		// Stored statically, so any code reading PapyrusConst.assetManager shares this activity's
		// AssetManager.
		PapyrusConst.assetManager = getAssets();

		PapyrusConst.FLURRY_KEY = Utils.storeFlurryKey(this,
				mContext.getResources().getString(R.string.flurry_id));

		DisplayUtils.setScreenConfiguration(this);

		setCurrentBuildVersion();
		setDefaultImages(mContext);

		PapyrusConst.DEVICE_UNITQUE_ID = DisplayUtils
				.getDeviceUniqueId(mContext);
		PapyrusConst.BOOKSHELF_RCS_VERSION = getResources().getString(
				R.string.rcs_version);
		// Runs before updateDownloadedBooks, whose task builds every book path from
		// PapyrusConst.PAPYRUS_BASE_DIRECTORY.
		createBaseDirectory(mContext);

		// No screen change happens here; navigation waits for the task's onPostExecute.
		updateDownloadedBooks();

	}

	private void updateDownloadedBooks() {
		// Utils.doExecuteOnExecutor picks the path: THREAD_POOL_EXECUTOR runs the task beside
		// other AsyncTasks instead of queuing it behind them on the default serial executor.
		if (Utils.doExecuteOnExecutor()) {
			new SetupDownloadedBooks().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new SetupDownloadedBooks().execute();
		}
	}

	private class SetupDownloadedBooks extends
			AsyncTask<Void, Void, Void> {
		EncryptDecryptUtils encrypt;
		Boolean encryptionTransferCompleted = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Built on the main thread in onPreExecute, so the instance exists before
			// doInBackground calls syncFilesToOldFolder and setUpConceal on it.
			encrypt = new EncryptDecryptUtils(mContext);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The list may be null; both migrations check for null before looping over it.
			List<Books> downloadedBooks = booksViewModel.getBooksByStatus(2);
			// The CSS rewrite runs first, so each book's files are patched before the encryption
			// sync below touches that book's folder.
			changePageFlipLogo(downloadedBooks);
			encryptionTransferCompleted = MBlurbUtils
					.getEncryptionStatusPref(mContext);
			// One-time sync: the flag is set to true after the loop, so later launches skip
			// straight to the steps that follow the if.
			if (!encryptionTransferCompleted) {
				if (downloadedBooks != null) {
					for (Books localBook : downloadedBooks) {
						String path = PapyrusConst.PAPYRUS_BASE_DIRECTORY
								+ File.separator + localBook.getBookID();
						File archivedFolder = new File(path);
						encrypt.syncFilesToOldFolder(archivedFolder, localBook.getBookID(), true);
					}
				}
				MBlurbUtils.updateEncryptionStatusPref(mContext, true);
			}
			// These two calls run on every launch, whatever the flag says; the first uses a new
			// instance made with the no-argument constructor.
			new EncryptDecryptUtils().readToSharedPreferences(mContext);
			encrypt.setUpConceal();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (!encryptionTransferCompleted) {
				encryptionTransferCompleted = MBlurbUtils
						.getEncryptionStatusPref(mContext);
			}
			// onPostExecute runs on the main thread, so the store opens only after both migrations
			// and the encryption setup have returned.
			startActivity();

		}

		/**
		 * Patches each book's CSS at most once across launches. For bookID 42 and checksum abc it
		 * opens base/42/abc/content/thirdparty/monoctrl.css; books without that file are skipped.
		 */
		private void changePageFlipLogo(List<Books> downloadedBooks) {
			boolean isChangeDone = MBlurbUtils.getReaderLogoChangeStatusPref(mContext);
			if (!isChangeDone && downloadedBooks != null) {
				for (Books localBook : downloadedBooks) {
					String path = PapyrusConst.PAPYRUS_BASE_DIRECTORY
							+ File.separator + localBook.getBookID() + File.separator + localBook.getDownloadedChecksum();
					File logoPath = new File(path + "/content/thirdparty/monoctrl.css");
					if (logoPath.exists()) {
						String fileValue = TextUtils.getStringData(logoPath.getAbsolutePath());
						// Any inline base64 image inside parentheses in monoctrl.css is swapped
						// for the embedded PNG; the pattern stops at the first closing parenthesis
						// or double quote, so the match cannot run past the image.
						fileValue = fileValue.replaceAll("\\(data:image\\/[^;]+;base64[^\")]+\\)"
								, "(data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA3VpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDYuMC1jMDAyIDc5LjE2NDQ2MCwgMjAyMC8wNS8xMi0xNjowNDoxNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDoyMTU4YzI3Ny00MjJiLTQ1OTMtOWU5Yy1mZDM1ZDJlZDFkYmEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6RDg0QzdEQUVCRDI0MTFFQTlFMDdGRUJCNThGRTlCQjMiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6RDg0QzdEQURCRDI0MTFFQTlFMDdGRUJCNThGRTlCQjMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIDIxLjIgKE1hY2ludG9zaCkiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDoyMTU4YzI3Ny00MjJiLTQ1OTMtOWU5Yy1mZDM1ZDJlZDFkYmEiIHN0UmVmOmRvY3VtZW50SUQ9InhtcC5kaWQ6MjE1OGMyNzctNDIyYi00NTkzLTllOWMtZmQzNWQyZWQxZGJhIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+wFrwKAAABZVJREFUeNrsW2mMFEUUruGUY2ERlWsZYFEJirpRiASWSORegzEBj8ToD8MaTcRojLr+cgP8gB8mQAA3siqCBgLKlRAkXAHRqAkehEUCrCKn6OK5y8qxO7yX+dp9Nt093UzXTO92fcmXqp6uPuabeq/eq6pJpFIpZeCOdkYCI5ARyAhkBDICGYGMQEYgAyd0CNI4kUj0EKIOIb5C7EvcTFzZir73X0RfKUQiSKpBAh2nYlAb6Bi9iH8aE8u1iQmwSU0idiE2EdsTLxIr/P4yecC9xNmBr2IT80vCcdjuuyiZzxKvoP5OhDvDI+KdC3WPYkNRNhDfJy7H8TPEEWaYV6oY5W7iZWIlsR6mtsAIpFQRyu0ozwlhyogT4i5QAuUO8dlbwkE/HfdRjHGKeEgcs3kVoD6AuJhYSzxGPAoHfylOAu2wHZdCJMYoBzNrJp4gfk3cRdyK4zYlkGy/3XZuPMrz6F33OJjzYPAxfMa96ytiDcT6lXia+Avx90goFDAOqhOxxC22W32Jzz/GcRKB2V5xTRCeQbw1Kp9xUFCBGvCAs7bbdBfB4gsOj7mVuBChgBSBfdhB+CYvsT4S/i3SAjXhAbW220wVD/cKFLnXVYu2nFXfj3M3E+9ACsPR+Qri36Itx1wdoy7QP+Ih5eI28/HZbyIE8MJM4gUhUolH1r1SPPPNqAv0s3hII/EuF//jBw8L0+IQ4EaPWG23eGYyygJZyar1xQ5jwszL/3jhcfHSVR7tbhPPrGoNAm20OVo//scNbwvRizzaVYl2yagLVAknKkcav/7HjiQSXr7H3AztLqLdilwJlE0kzeY0mjgMx3uUz3leGzhAXI/gsRziN7m0W0Z8CbneEeIWOPkGiNyMka8rsZNteqbUNnnGbW8g9oZgRQhieaT847/UKYsepOCkG6/T/0hMEL9umUe73pg5SOWI32YrEGNWFv5HjlQncZ/VGdqyw/5cszCc8kzM1sQsVEOcmizu0Yxo+XXidJWe6250acszA2NhNrcTO9tmEjpgVLXQBXEWB6Q3Ebtl8EHz/mfmIfSgsHCf+AVnhHTPPvArJZhB8Oo12+DIk2GNYjpQi/uvydJcC8ETLmJwj/2X+B4EHOIaOkRMICtlqYdpXA8G+/Ax/XRPuerCOpTsJx4KeO04TMbtczj3AfE1cdyYizhIB/ZjEo2nR54MkNtNQkxkz/YXIB36Dj0rp1OuuvAhTLgMo06dzyjZEucnCHISEfdhYXraZxR1+yBGMZxoymYWXpgm/EtxmKlGFDcv/Igh10pnOvm45oio9w/zZaK6u2MRyoEqvZydCVd0uY2oCvSpSq92KJhzrwzte4p6fRwEUsL/9BE9yg0DRP10XATaizyP8RTxeY+2w0R8cy4uAjFeJv6A+hKMRE64Uzjr5jgJVA9R6vCuaxFE2mEtLn4f9gu0hj2K3Cu+Qf0sAkGJAtWyuvJFHAXiOZ/JqC9V107HThbfY18cBSoXDrja4fyjKDmHq4mbQO2RtCokrvYdH51F1r9GxwtEXaAHxdzNKofzY1R64wRjUxwFekI4510O50eivCAceWwESgjz+QTmxlMafUUba8g/FHb8oyWxCxklSDMUvjwvGPK62H7EQwxrHlnbVr4o96Cpov4i8QHiq8jw+Yd9Q0xtnNH1ElHuQdNsx9aKKy8Rz0eEbZnbqbgJVIgRygkz1bW7QLRt+DT/F2sDkXReEdTE5hB75OC9KpHB817s51R6X9BnChsKHLAUqYZf+F4XC7qqkQvcTdyg0nt3OBFNId2YgvpO1bL6eh718dreJoICDVUtf2lgh2z9WXg48YBKr5VZu9Eq4iiQRKnItbqKyJl32/bEubo4C+SG6aJeoVOgoMN8FAcaXlgsgD/Kr0BxhImDjEBGICNQPnFVgAEAhYU8KlgB8/QAAAAASUVORK5CYII=)");
						try {
							// On an IOException the trace is printed and the loop moves on to the
							// next book; the flag is still set afterwards.
							FileUtils.writeTextToFile(fileValue,logoPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Set to true even when the list was null or no file was changed, so a book downloaded
			// later is not patched by this method.
			MBlurbUtils.updateReaderLogoChangeStatusPref(mContext, true);
		}
	}

	private void startActivity() {
		// When the BookShelf asset is missing, no activity is started and this screen simply
		// finishes.
		if (isBookShelf()) {
			Intent intent = getIntent();
			// The Uri may be null; it is forwarded as the NAVIGATION_URL extra either way.
			Uri data = intent.getData();
			String classStr = intent.getStringExtra(SHORTCUT_EXTRA_NAME);
			Intent bookStoreIntent = new Intent(mContext, BookStoreActivity.class);
			bookStoreIntent.putExtra(PapyrusConst.NAVIGATION_URL, data);
			bookStoreIntent.putExtra(SHORTCUT_EXTRA_NAME, classStr);
			startActivity(bookStoreIntent);
		}
		// Finishing keeps this launch screen off the back stack, so Back from the store does not
		// return here.
		finish();
	}

	private boolean isBookShelf() {
		boolean isBookShelf = false;
		// Any exception from the asset lookup counts as "not a bookshelf" and leads to a plain
		// finish.
		try {
			isBookShelf = FileUtils.fileExistsInAsset(mContext, "BookShelf",
					"BookShelf.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isBookShelf;
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Settings item, group 0 and id 0, is added only when the isDebugMode resource is
		// true.
		if (mResourse.getBoolean(R.bool.isDebugMode)) {
			// Create and add new menu items.
			menu.add(0, 0, 0, "Settings");
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns the text before the first colon: "reader:token" gives "reader", and a string with no
	 * colon is returned whole.
	 */
	private String getUserName(String accountInfo) {
		return accountInfo.split(":")[0].toString();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			/* Checks the orientation of the screen */
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
}
